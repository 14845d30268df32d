package app.browser;

import android.webkit.WebView;

import com.ixnomex.dipitous.MainActivity;

/** Holds a WebView together with its owning activity. */
public final class WebViewActivityPair
    implements e3.i,
        e3.j {
  public final WebView webView;

  public final MainActivity activity;

  /**
   * Both the WebView and its activity stay strongly referenced for as long as this pair is
   * reachable.
   */
  public WebViewActivityPair(WebView webView, MainActivity mainActivity) {
    this.webView = webView;
    this.activity = mainActivity;
  }
}
