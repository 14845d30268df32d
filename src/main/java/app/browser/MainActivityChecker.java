package app.browser;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.ixnomex.dipitous.MainActivity;
import com.ixnomex.dipitous.R;

import kotlin.Lazy;

/** Runs the curtain, retry and offline checks for MainActivity. */
public final class MainActivityChecker implements Runnable {
  public final int type;

  public final MainActivity activity;

  public MainActivityChecker(MainActivity mainActivity, int i) {
    this.type = i;
    this.activity = mainActivity;
  }

  @Override
  public final void run() {
    switch (this.type) {
      case 0: {
        this.activity.curtain.dismiss();
        return;
      }
      case 1: {
        // Retry when the error view is showing and retrying is allowed.
        MainActivity mainActivity = this.activity;
        if (mainActivity.binding.error.getVisibility() == View.VISIBLE && mainActivity.offline) {
          mainActivity.retryLoad();
        }
        return;
      }
      default: {
        // Show the offline banner when the active network has no internet capability.
        MainActivity mainActivity = this.activity;
        if (mainActivity.getPageShown()) {
          // The offline banner is not shown while the error view is visible.
          if (mainActivity.binding.error.getVisibility() != View.VISIBLE) {
            Lazy connectivity = mainActivity.getConnectivity();
            NetworkCapabilities networkCapabilities = ((ConnectivityManager) connectivity.getValue())
                .getNetworkCapabilities(((ConnectivityManager) connectivity.getValue()).getActiveNetwork());
            // Having no active network, or no capabilities for it, also counts as offline.
            if (networkCapabilities == null ? true : !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
              mainActivity.banner.show(mainActivity.getString(R.string.offline_banner));
            }
          }
        }
        return;
      }
    }
  }
}
