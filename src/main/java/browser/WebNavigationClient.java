/*
 * Routes WebView callbacks to the owning MainActivity. Page start, commit and finish events drive
 * the error panel, loading curtain, refresh spinner and saved last location. Main-frame load
 * errors switch in an offline or generic error panel. shouldOverrideUrlLoading sorts each
 * main-frame URL by scheme and host into a target object, then either lets the WebView load it or
 * opens it elsewhere and cancels the WebView load. SSL errors cancel the load, and a lost renderer
 * recreates the activity. Every callback casts callbacks.owner to MainActivity.
 */
package browser;

import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixnomex.dipitous.MainActivity;
import com.ixnomex.dipitous.R;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import host.ActivityHost;
import app.browser.SiteUrls;

/** Handles WebView page events and decides where each main-frame navigation is opened. */
public final class WebNavigationClient extends WebViewClient {
    /**
     * Holds the activity host; each callback reads its owner as the MainActivity to update.
     */
    public final ActivityHost callbacks;

    public WebNavigationClient(ActivityHost callbacks) {
        super();
        this.callbacks = callbacks;
    }

    public void onPageCommitVisible(WebView view, String url) {
        MainActivity activity = (MainActivity) this.callbacks.owner;
        View errorView = activity.binding.error;
        // While the error panel is showing, a committed page neither marks itself shown nor
        // dismisses the curtain, so a failed load keeps its error screen.
        if (errorView.getVisibility() == View.VISIBLE) {
            return;
        }
        activity.setPageShown(true);
        activity.curtain.dismiss();
    }

    public void onPageFinished(WebView view, String url) {
        MainActivity activity = (MainActivity) this.callbacks.owner;
        // Every finished load stops the pull-to-refresh spinner, whatever the host.
        activity.binding.refresh.setRefreshing(false);
        // Only allowed hosts change the saved last_location, so other sites never become the
        // stored location.
        if (SiteUrls.isAllowedHost(url)) {
            String path;
            try {
                path = Uri.parse(url).getPath();
            } catch (Throwable throwable) {
                // A parse failure leaves path null instead of aborting the callback.
                path = null;
            }
            SharedPreferences preferences = (SharedPreferences) activity.getPreferencesLazy().getValue();
            SharedPreferences.Editor editor = preferences.edit();
            // Pages on these paths are not restored on the next launch.
            if (MainActivity.NEW_SESSION_PATHS.contains(path)) {
                editor.remove("last_location");
            } else {
                editor.putString("last_location", url);
            }
            // apply writes asynchronously, so the callback does not wait on storage.
            editor.apply();
        }
        activity.updateNavigationState();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MainActivity activity = (MainActivity) this.callbacks.owner;
        View errorView = activity.binding.error;
        // The panel is hidden only when a different URL starts; reloading the failed pendingUrl
        // keeps it visible.
        if (errorView.getVisibility() == View.VISIBLE && !url.equals(activity.getPendingUrl())) {
            activity.hideErrorView();
        }
        activity.updateNavigationState();
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures change the screen; failed subresources such as images are
        // ignored.
        if (request.isForMainFrame()) {
            CharSequence description = error.getDescription();
            // Descriptions containing ERR_ABORTED are skipped, while a null description still
            // shows the error panel.
            if (description == null || !description.toString().contains("ERR_ABORTED")) {
                String failedUrl = request.getUrl().toString();
                MainActivity activity = (MainActivity) this.callbacks.owner;
                // Remembering the failed URL lets onPageStarted tell a reload of it from a new
                // navigation.
                activity.setPendingUrl(failedUrl);
                // No capabilities for the active network counts as offline; otherwise the INTERNET
                // capability decides.
                NetworkCapabilities networkCapabilities = ((ConnectivityManager) activity.getConnectivity().getValue())
                        .getNetworkCapabilities(((ConnectivityManager) activity.getConnectivity().getValue()).getActiveNetwork());
                boolean connected;
                if (networkCapabilities == null) {
                    connected = false;
                } else {
                    connected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                }
                // The offline flag picks icon, title, message and settings-button visibility; for
                // example, no INTERNET capability gives the wifi-off icon and a visible settings
                // button.
                activity.offline = !connected;
                activity.binding.errorIcon.setImageResource(!connected ? R.drawable.ic_wifi_off : R.drawable.ic_warning);
                activity.binding.errorTitle.setText(activity.offline ? R.string.no_connection : R.string.something_sideways);
                activity.binding.errorMessage.setText(activity.offline ? R.string.offline_message : R.string.couldnt_reach);
                activity.binding.settings.setVisibility(activity.offline ? View.VISIBLE : View.GONE);
                // Resetting alpha to 0 makes the 180 ms fade-in start from transparent every time.
                activity.binding.error.setAlpha(0.0f);
                activity.binding.error.setVisibility(View.VISIBLE);
                activity.binding.error.animate().alpha(1.0f).setDuration(180L).start();
                // Spinner, progress bar and curtain are cleared so only the error panel remains.
                activity.binding.refresh.setRefreshing(false);
                activity.binding.progressBar.setVisibility(View.GONE);
                activity.curtain.dismiss();
                activity.updateNavigationState();
            }
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error cancels the request instead of proceeding, so the page does not load.
        handler.cancel();
    }

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        ((MainActivity) this.callbacks.owner).recreate();
        // Returning true tells WebView the app handled the renderer loss so the app process keeps
        // running; recreate builds a new WebView.
        return true;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe navigations are never intercepted and load normally.
        if (!request.isForMainFrame()) {
            return false;
        }
        String url = request.getUrl().toString();
        Set internalHosts = SiteUrls.allowedHosts;

        // A scheme counts only if it is non-empty and made of letters, digits, '+', '-' or '.'.
        String scheme = null;
        int colon = url.indexOf(':', 0);
        if (colon > 0) {
            String candidate = url.substring(0, colon).toLowerCase(Locale.ROOT);
            boolean valid = true;
            for (int i = 0; i < candidate.length(); i++) {
                char c = candidate.charAt(i);
                // isLetterOrDigit accepts Unicode letters and digits, not only ASCII.
                if (!Character.isLetterOrDigit(c) && "+-.".indexOf(c) < 0) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                scheme = candidate;
            }
        }

        Object target;
        // Rules are tried in order and the first match wins: the app's own scheme, app-settings,
        // external schemes, about or blob, then http(s) host rules; any other scheme is blocked.
        if (scheme == null) {
            target = BlockedTarget.instance;
        } else if (scheme.equals("dipitous")) {
            target = new CustomSchemeUrl(url);
        } else if (scheme.equals("app-settings")) {
            target = AppSettingsTarget.instance;
        } else if (UrlSchemeRules.externalSchemes.contains(scheme)) {
            target = new SystemUrl(url);
        } else if (scheme.equals("about") || scheme.equals("blob")) {
            target = WebViewTarget.instance;
        } else if (!scheme.equals("http") && !scheme.equals("https")) {
            target = BlockedTarget.instance;
        } else {
            String host;
            try {
                // A URL that java.net.URI rejects, or one without a host, falls through to
                // blocked.
                host = new URI(url).getHost();
            } catch (Throwable throwable) {
                host = null;
            }
            String lowerHost = null;
            if (host != null) {
                lowerHost = host.toLowerCase(Locale.ROOT);
            }
            if (lowerHost == null) {
                target = BlockedTarget.instance;
            } else if (internalHosts.contains(lowerHost)) {
                target = WebViewTarget.instance;
            } else if (UrlSchemeRules.playStoreHosts.contains(lowerHost)) {
                target = new SystemUrl(url);
            } else {
                target = new InAppBrowserUrl(url);
            }
        }

        // Returning false lets the WebView load the URL itself.
        if (target.equals(WebViewTarget.instance)) {
            return false;
        }
        MainActivity activity = (MainActivity) this.callbacks.owner;
        // All other targets reach the final return true, which cancels the WebView load; blocked
        // URLs are thus dropped silently.
        if (target instanceof InAppBrowserUrl) {
            String browserUrl = ((InAppBrowserUrl) target).url;
            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .build();
                customTabsIntent.launchUrl(activity, Uri.parse(browserUrl));
            } catch (ActivityNotFoundException e) {
                // When no app can handle the Custom Tab intent, launchUrl throws and the link goes
                // to openExternal instead.
                activity.openExternal(browserUrl);
            }
        } else if (target instanceof SystemUrl) {
            activity.openExternal(((SystemUrl) target).url);
        } else if (target instanceof CustomSchemeUrl) {
            String resolved = SiteUrls.translateSchemeUrl(((CustomSchemeUrl) target).url);
            // A custom-scheme URL that translateSchemeUrl cannot resolve is dropped, with the
            // WebView load still cancelled.
            if (resolved != null) {
                activity.loadUrl(resolved);
            }
        } else if (target.equals(AppSettingsTarget.instance)) {
            activity.openAppSettings();
        }
        return true;
    }
}
