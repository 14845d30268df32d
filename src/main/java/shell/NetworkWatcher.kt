/*
 * Relays connectivity callbacks to MainActivityChecker on the UI thread, with one code for a
 * network becoming available and another for one being lost.
 */
package shell

import android.net.ConnectivityManager
import android.net.Network
import app.browser.MainActivityChecker
import com.ixnomex.dipitous.MainActivity

/** A network coming back retries an offline failure; a network lost may show the offline banner. */
class NetworkWatcher(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Connectivity callbacks arrive off the main thread, so the checker is run through
        // runOnUiThread.
        activity.runOnUiThread(MainActivityChecker(activity, 1))
    }

    override fun onLost(network: Network) {
        activity.runOnUiThread(MainActivityChecker(activity, 2))
    }
}
