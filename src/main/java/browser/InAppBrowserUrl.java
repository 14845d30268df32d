/*
 * Immutable wrapper around one URL string, compared by value, so two instances with equal url
 * fields are equal.
 */
package browser;

import java.util.Objects;

/**
 * An external web link that opens in a Custom Tab.
 */
public final class InAppBrowserUrl {
    public final String url;

    public InAppBrowserUrl(String url) {
        this.url = url;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof InAppBrowserUrl)) {
            return false;
        }
        InAppBrowserUrl inAppBrowserUrl = (InAppBrowserUrl)object;
        if (!Objects.equals(this.url, inAppBrowserUrl.url)) return false;
        return true;
    }

    public int hashCode() {
        // Uses the url's own hash, so it agrees with equals for non-null urls.
        return this.url.hashCode();
    }

    public String toString() {
        return "InAppBrowser(url=" + this.url + ")";
    }
}
