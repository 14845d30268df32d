package photos

import android.view.View
import splash.SplashViewProvider

/** Waits for the splash view's first layout, then hands the splash to the bridge's exit listener. */
class SplashLayoutListener(
    private val bridge: PhotoPickerBridge,
    private val provider: SplashViewProvider,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Only the first layout counts.
        view.removeOnLayoutChangeListener(this)
        bridge.exitListener?.onSplashScreenExit(provider)
    }
}
