package app.browser;

import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixnomex.dipitous.MainActivity;

/** Holds a WebView together with its owning activity. */
public final class WebViewActivityPair
    implements SwipeRefreshLayout.OnChildScrollUpCallback,
        SwipeRefreshLayout.OnRefreshListener {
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

  /** The refresh layout may pull only while the WebView is at the top and the page allowed it. */
  @Override
  public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
    return webView.getScrollY() > 0 || !activity.getUnusedFlag();
  }

  /** A pull retries when the error screen shows, and reloads the page otherwise. */
  @Override
  public void onRefresh() {
    if (activity.binding.error.getVisibility() == View.VISIBLE) {
      activity.retryLoad();
    } else {
      webView.reload();
    }
  }
}
