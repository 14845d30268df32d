package browser;

import java.util.Objects;

/**
 * A link that must leave the WebView immediately, such as Play Store or deep-link URLs.
 */
public final class SystemUrl {
    public final String url;

    public SystemUrl(String url) {
        this.url = url;
    }

    /**
     * Equality compares the URL strings, so two separate instances of the same URL match.
     */
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof SystemUrl)) {
            return false;
        }
        SystemUrl systemUrl = (SystemUrl)object;
        if (!Objects.equals(this.url, systemUrl.url)) return false;
        return true;
    }

    /**
     * Equal URLs give equal hashes, in line with equals.
     */
    public int hashCode() {
        return this.url.hashCode();
    }

    public String toString() {
        return "System(url=" + this.url + ")";
    }
}
