package app.browser;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.ixnomex.dipitous.MainActivity;
import com.ixnomex.dipitous.R;

import curtain.LoadingCurtain;

import databinding.MainBinding;

import kotlin.Lazy;

import helpers.BannerToast;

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
        LoadingCurtain curtain = this.activity.curtain;
        curtain.dismiss();
        return;
      }
      case 1: {
        // Retry when the error view is showing and retrying is allowed.
        MainActivity mainActivity = this.activity;
        MainBinding binding = mainActivity.binding;
        View error = binding.error;
        // 0 is View.VISIBLE.
        if (error.getVisibility() == 0 && mainActivity.offline) {
          mainActivity.retryLoad();
        }
        return;
      }
      default: {
        // Show the offline banner when the active network has no internet capability (12).
        MainActivity mainActivity = this.activity;
        if (mainActivity.getPageShown()) {
          MainBinding binding = mainActivity.binding;
          // The offline banner is not shown while the error view is visible.
          if (binding.error.getVisibility() != 0) {
            Lazy connectivity = mainActivity.getConnectivity();
            NetworkCapabilities networkCapabilities = ((ConnectivityManager) connectivity.getValue())
                .getNetworkCapabilities(((ConnectivityManager) connectivity.getValue()).getActiveNetwork());
            // Having no active network, or no capabilities for it, also counts as offline.
            if (networkCapabilities == null ? true : !networkCapabilities.hasCapability(12)) {
              BannerToast banner = mainActivity.banner;
              String string = mainActivity.getString(R.string.offline_banner);
              banner.show(string);
            }
          }
        }
        return;
      }
    }
  }
}
