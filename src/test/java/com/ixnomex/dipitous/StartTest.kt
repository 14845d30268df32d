package com.ixnomex.dipitous

import android.view.View
import android.webkit.CookieManager
import app.browser.SiteUrls
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithoutSessionOnSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SiteUrls.baseUrl + "/session/new", shadowOf(activity.binding.web).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.binding.curtain.visibility)
    }
}
