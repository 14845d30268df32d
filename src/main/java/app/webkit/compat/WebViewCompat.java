package app.webkit.compat;

import android.net.Uri;
import android.webkit.WebView;

import java.util.WeakHashMap;

import l3.l_2;
import l3.m_2;
import l3.n_2;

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

  public static n_2 getOrCreateWebView(WebView webView) {
    n_2 weakReference;
    // When either check fails, every call builds a new adapter and nothing is cached.
    if ((!l_2.e.b()) || !SUPPORTED) {
      return new n_2(m_2.a.createWebView(webView));
    }
    WeakHashMap weakHashMap = wrapperCache;
    weakReference = (n_2) weakHashMap.get(webView);
    if (weakReference == null) {
      weakReference = new n_2(m_2.a.createWebView(webView));
      weakHashMap.put(webView, weakReference);
    }
    return weakReference;
  }
}
