package app.webkit.compat;

import android.net.Uri;
import android.webkit.WebView;

import java.util.WeakHashMap;

import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderAdapter;

/** Creates WebView provider adapters, caching one per WebView when the feature is supported. */
public abstract class WebViewCompat {
  public static final boolean SUPPORTED;

  /** Maps each WebView instance to its provider adapter. */
  public static final WeakHashMap wrapperCache;

  static {
    Uri.parse("*");
    Uri.parse("");
    SUPPORTED = true;
    // Weak keys let a WebView that is no longer referenced be collected together with its cached
    // adapter.
    wrapperCache = new WeakHashMap<>();
  }

  public static WebViewProviderAdapter getOrCreateWebView(WebView webView) {
    WebViewProviderAdapter weakReference;
    // When either check fails, every call builds a new adapter and nothing is cached.
    if ((!WebViewFeatureInternal.MULTI_PROFILE.isSupportedByWebView()) || !SUPPORTED) {
      return new WebViewProviderAdapter(WebViewGlueCommunicator.getFactory().createWebView(webView));
    }
    WeakHashMap weakHashMap = wrapperCache;
    weakReference = (WebViewProviderAdapter) weakHashMap.get(webView);
    if (weakReference == null) {
      weakReference = new WebViewProviderAdapter(WebViewGlueCommunicator.getFactory().createWebView(webView));
      weakHashMap.put(webView, weakReference);
    }
    return weakReference;
  }
}
