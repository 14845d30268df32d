package curtain

import android.animation.ObjectAnimator
import android.view.View
import databinding.MainBinding

/**
 * The loading curtain over the first page load: its glow pulses, [reveal] shows the spinner when the
 * load is slow, and [dismiss] fades the curtain away once.
 */
class LoadingCurtain(private val binding: MainBinding) {
    var pulse: ObjectAnimator? = null

    val reveal = Runnable { binding.curtainSpinner.visibility = View.VISIBLE }

    fun dismiss() {
        val curtain = binding.curtain
        curtain.removeCallbacks(reveal)
        if (curtain.visibility != View.VISIBLE) return
        pulse?.cancel()
        curtain.animate().alpha(0f).setDuration(220L).withEndAction { curtain.visibility = View.GONE }.start()
    }
}
