/*
 * Watches touches on the view it is set on and resets the activity's pull-to-refresh flag when a
 * gesture begins.
 */
package shell

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.ixnomex.dipitous.MainActivity

/** A new touch on the WebView clears the page's last pull-to-refresh answer until the page answers again. */
class TouchListener(private val activity: MainActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // actionMasked drops the pointer index, so only the first finger going down resets the
        // flag.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) activity.pullToRefreshAllowed = false
        // Returning false leaves the event unconsumed, so the WebView still handles it.
        return false
    }
}
