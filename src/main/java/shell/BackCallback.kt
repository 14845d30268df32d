package shell

import androidx.activity.OnBackPressedCallback
import com.ixnomex.dipitous.MainActivity

/** Back leaves full-screen video first, else goes back in the WebView; enabled by updateNavigationState. */
class BackCallback(private val activity: MainActivity) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        val web = activity.binding.web
        if (activity.customView != null) {
            web.webChromeClient?.onHideCustomView()
        } else if (web.canGoBack()) {
            web.goBack()
        }
        activity.updateNavigationState()
    }
}
