package app.browser;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.ixnomex.dipitous.MainActivity;

import kotlin.ResultKt;

/** Handles click callbacks for MainActivity-owned UI controls. */
public final class MainActivityClickListener implements View.OnClickListener {
  public final int type;

  public final MainActivity activity;

  public MainActivityClickListener(MainActivity mainActivity, int i) {
    this.type = i;
    this.activity = mainActivity;
  }

  @Override
  public final void onClick(View view) {
    // Type 0 retries the page load. Any other type opens connectivity settings.
    switch (this.type) {
      case 0:
        this.activity.retryLoad();
        return;
      default:
        // The internet connectivity panel is used from API 29; older releases open wireless
        // settings instead.
        String action =
            Build.VERSION.SDK_INT >= 29
                ? "android.settings.panel.action.INTERNET_CONNECTIVITY"
                : "android.settings.WIRELESS_SETTINGS";
        // If no activity handles the intent, the failure is caught and the click does nothing.
        try {
          this.activity.startActivity(new Intent(action));
        } catch (Throwable th) {
          ResultKt.createFailure(th);
        }
        return;
    }
  }
}
