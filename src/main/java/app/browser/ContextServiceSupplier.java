package app.browser;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixnomex.dipitous.MainActivity;

import kotlin.jvm.functions.Function0;

/** Returns the shared preference store and network state service for MainActivity. */
public final class ContextServiceSupplier implements Function0 {
  public final int type;
  public final MainActivity activity;

  public ContextServiceSupplier(MainActivity mainActivity, int i) {
    this.type = i;
    this.activity = mainActivity;
  }

  @Override
  public final Object invoke() {
    // Type 0 returns the "web" SharedPreferences opened in private mode. Any other type
    // returns the ConnectivityManager.
    switch (this.type) {
      case 0:
        return this.activity.getSharedPreferences("web", Context.MODE_PRIVATE);
      default:
        return this.activity.getSystemService(ConnectivityManager.class);
    }
  }
}
