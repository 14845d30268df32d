package app.browser;

import com.ixnomex.dipitous.MainActivity;

import databinding.MainBinding;

import helpers.BannerToast;

/** Shows a banner message or evaluates a script in the activity's WebView. */
public final class MainActivityTask implements Runnable {
  public final int type;

  public final MainActivity activity;

  public final String message;

  public MainActivityTask(MainActivity mainActivity, String str, int i) {
    this.type = i;
    this.activity = mainActivity;
    this.message = str;
  }

  @Override
  public final void run() {
    // Type 0 treats message as banner text. Any other type treats it as JavaScript.
    switch (this.type) {
      case 0:
        BannerToast banner = this.activity.banner;
        banner.show(this.message);
        return;
      default:
        // The script is skipped once the activity is destroyed, because this can run after
        // teardown.
        if (!this.activity.isDestroyed()) {
          MainBinding binding = this.activity.binding;
          binding.web.evaluateJavascript(this.message, null);
        }
        return;
    }
  }
}
