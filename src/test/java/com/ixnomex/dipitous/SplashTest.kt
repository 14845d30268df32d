/*
 * Robolectric tests for the splash screen. After startup the activity has left the splash and uses
 * the post-splash theme. A splash view's background comes from a resource first, then a colour,
 * then the window's own background.
 */
package com.ixnomex.dipitous

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import photos.PhotoPickerBridge

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // MainActivity schedules the background photo sync.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Shows a splash with the given theme background and returns the background its view got. */
    private fun background(res: Int?, color: Int?): Any? {
        // A fresh bridge per call, so each case sets its own theme values.
        val bridge = PhotoPickerBridge(activity)
        bridge.splashBackgroundRes = res
        bridge.splashBackgroundColor = color
        var shown: View? = null
        // The exit lambda captures the laid-out view and then removes it; idling lets layout and
        // the callback run.
        bridge.showSplashView { shown = it.impl.splashView(); it.remove() }
        shadowOf(Looper.getMainLooper()).idle()
        return shown!!.background
    }

    @Test
    fun startsWithThePostSplashThemeAndTheSplashTakenAway() {
        shadowOf(Looper.getMainLooper()).idle()
        val accent = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.colorAccent, accent, true)
        assertEquals(R.color.accent, accent.resourceId)
        // Once startup has run, the splash icon view is gone from the decor view.
        assertNull(activity.window.decorView.findViewById<View>(R.id.splashscreen_icon_view))
    }

    @Test
    fun splashBackgroundIsTheResourceElseTheColourElseTheWindows() {
        // A resource wins over a colour. A resource id of 0 counts as none, so the colour is used.
        // With neither, the view shares the window's own background drawable.
        assertEquals(activity.getColor(R.color.paper), (background(R.color.paper, 1) as ColorDrawable).color)
        assertEquals(0xFF00FF00.toInt(), (background(0, 0xFF00FF00.toInt()) as ColorDrawable).color)
        assertSame(activity.window.decorView.background, background(null, null))
    }
}
