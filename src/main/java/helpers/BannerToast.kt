package helpers

import android.view.View
import android.widget.TextView

/** A short message shown on the banner view for a few seconds. */
class BannerToast(private val view: TextView) {
    private val hide = Runnable { view.visibility = View.GONE }

    fun show(text: String) {
        view.text = text
        view.visibility = View.VISIBLE
        view.removeCallbacks(hide)
        view.postDelayed(hide, 3500L)
    }
}
