/*
 * Inflates the splash layout into the window's decor view on construction, and lets a caller take
 * it off again through remove.
 */
package splash

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.ixnomex.dipitous.R

/** Holds the splash screen view, laid over the activity's window until [remove] takes it away. */
class SplashViewProvider(activity: Activity) {
    val impl = ViewImpl(activity)

    /** Takes the splash view off the window. */
    fun remove() {
        // The parent is null once the view is already off the window, so a second remove does
        // nothing.
        val view = impl.splashView()
        (view.parent as ViewGroup?)?.removeView(view)
    }

    /** Inflates the splash view and adds it over the window's decor view. */
    class ViewImpl(activity: Activity) {
        private val view: ViewGroup

        init {
            val decorView = activity.window.decorView as ViewGroup
            // Inflating against the decor view gives the root its layout params, while
            // attachToRoot false leaves the adding to the next line.
            view = LayoutInflater.from(activity).inflate(R.layout.splash_screen_view, decorView, false) as ViewGroup
            // Added last, the splash draws over the decor view's existing content.
            decorView.addView(view)
        }

        fun splashView(): ViewGroup = view
    }
}
