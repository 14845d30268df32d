package browser;

import java.util.Objects;

/**
 * A URL in the app's own scheme; it is resolved to a page that the app loads itself.
 */
public final class CustomSchemeUrl {
    public final String url;

    public CustomSchemeUrl(String url) {
        this.url = url;
    }

    /**
     * Equality compares the URL strings, so two separate instances of the same URL match.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CustomSchemeUrl)) {
            return false;
        }
        CustomSchemeUrl customSchemeUrl = (CustomSchemeUrl)object;
        if (!Objects.equals(this.url, customSchemeUrl.url)) return false;
        return true;
    }

    /**
     * Equal URLs give equal hashes, in line with equals.
     */
    public int hashCode() {
        return this.url.hashCode();
    }

    public String toString() {
        return "CustomScheme(url=" + this.url + ")";
    }
}
