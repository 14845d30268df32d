package databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** The views of activity_main that MainActivity looks up, held together. */
public final class MainBinding {
  public final TextView banner;
  public final FrameLayout curtain;
  public final View curtainGlow;
  public final ProgressBar curtainSpinner;
  public final FrameLayout customView;
  public final LinearLayout error;
  public final ImageView errorIcon;
  public final TextView errorMessage;
  public final TextView errorTitle;
  public final ProgressBar progressBar;
  public final SwipeRefreshLayout refresh;
  public final TextView retry;
  public final FrameLayout root;
  public final TextView settings;
  public final WebView web;

  public MainBinding(TextView banner, FrameLayout curtain, View curtainGlow, ProgressBar curtainSpinner,
      FrameLayout customView, LinearLayout error, ImageView errorIcon, TextView errorMessage, TextView errorTitle,
      ProgressBar progressBar, SwipeRefreshLayout refresh, TextView retry, FrameLayout root, TextView settings,
      WebView web) {
    this.banner = banner;
    this.curtain = curtain;
    this.curtainGlow = curtainGlow;
    this.curtainSpinner = curtainSpinner;
    this.customView = customView;
    this.error = error;
    this.errorIcon = errorIcon;
    this.errorMessage = errorMessage;
    this.errorTitle = errorTitle;
    this.progressBar = progressBar;
    this.refresh = refresh;
    this.retry = retry;
    this.root = root;
    this.settings = settings;
    this.web = web;
  }
}
