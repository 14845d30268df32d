package client

import android.Manifest
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.ixnomex.dipitous.MainActivity
import com.ixnomex.dipitous.MainActivity.Companion.handleFileChooser
import host.ActivityHost
import kotlinx.coroutines.launch

/** The WebChromeClient: file chooser, full-screen video, page progress and geolocation prompts. */
class ShellChromeClient(private val host: ActivityHost) : WebChromeClient() {
    private val activity get() = host.owner as MainActivity

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>?>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        val activity = activity
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        activity.lifecycleScope.launch { activity.handleFileChooser(fileChooserParams) }
        return true
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        val activity = activity
        if (activity.customView != null) {
            callback.onCustomViewHidden()
            return
        }
        activity.customView = view
        activity.customViewCallback = callback
        activity.binding.customView.addView(view)
        activity.binding.customView.visibility = View.VISIBLE
        activity.updateNavigationState()
    }

    override fun onHideCustomView() {
        val activity = activity
        val view = activity.customView ?: return
        activity.binding.customView.removeView(view)
        activity.binding.customView.visibility = View.GONE
        activity.customView = null
        activity.customViewCallback?.onCustomViewHidden()
        activity.customViewCallback = null
        activity.updateNavigationState()
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        val progress = activity.binding.progressBar
        progress.progress = newProgress
        progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        val activity = activity
        activity.lifecycleScope.launch {
            // From Android 12 the fine location is asked for with the approximate one, and the user
            // may grant the approximate one alone.
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            callback.invoke(origin, activity.awaitPermissions(permissions).values.any { it }, false)
        }
    }
}
