package app.browser;

import com.ixnomex.dipitous.MainActivity;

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
        this.activity.banner.show(this.message);
        return;
      default:
        // The script is skipped once the activity is destroyed, because this can run after
        // teardown.
        if (!this.activity.isDestroyed()) {
          this.activity.binding.web.evaluateJavascript(this.message, null);
        }
        return;
    }
  }
}
