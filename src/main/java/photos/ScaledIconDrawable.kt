package photos

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

/** Draws [drawable] at [size] px square, centred in this drawable's bounds. */
class ScaledIconDrawable(private val drawable: Drawable, private val size: Float) : Drawable() {

    override fun onBoundsChange(bounds: Rect) {
        val half = size / 2
        drawable.setBounds(
            (bounds.exactCenterX() - half).roundToInt(),
            (bounds.exactCenterY() - half).roundToInt(),
            (bounds.exactCenterX() + half).roundToInt(),
            (bounds.exactCenterY() + half).roundToInt(),
        )
    }

    override fun draw(canvas: Canvas) {
        drawable.draw(canvas)
    }

    // The ImageView wraps its content, so the scaled size is what it measures.
    override fun getIntrinsicWidth(): Int = size.roundToInt()

    override fun getIntrinsicHeight(): Int = size.roundToInt()

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = drawable.opacity
}
