package app.browser;

import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixnomex.dipitous.MainActivity;

/** Pull-to-refresh for the WebView: when a pull may start, and what it does. */
public final class PullRefreshHandler
    implements SwipeRefreshLayout.OnChildScrollUpCallback,
        SwipeRefreshLayout.OnRefreshListener {
  public final WebView webView;

  public final MainActivity activity;

  /**
   * Both the WebView and its activity stay strongly referenced for as long as this handler is
   * reachable.
   */
  public PullRefreshHandler(WebView webView, MainActivity mainActivity) {
    this.webView = webView;
    this.activity = mainActivity;
  }

  /** The refresh layout may pull only while the WebView is at the top and the page allowed it. */
  @Override
  public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
    return webView.getScrollY() > 0 || !activity.getPullToRefreshAllowed();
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
