/*
 * Singleton marker meaning a navigation stays in the WebView; any WebViewTarget counts as equal by
 * type, and all share one fixed hash.
 */
package browser;

/**
 * A URL that stays inside the WebView.
 */
public final class WebViewTarget {
    public static final WebViewTarget instance;

    static {
        WebViewTarget webViewTarget;
        instance = webViewTarget = new WebViewTarget();
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return object instanceof WebViewTarget;
    }

    public int hashCode() {
        return 1980000373;
    }

    public String toString() {
        return "WebView";
    }
}
