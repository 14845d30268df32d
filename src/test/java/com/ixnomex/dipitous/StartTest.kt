/*
 * Robolectric tests for how MainActivity starts. They check which URL it loads with and without a
 * session cookie or saved location, and how launch intents map to site URLs. They also cover the
 * user agent suffix, the loading curtain's timing, and what counts as a session cookie. Each start
 * builds a fresh activity, while preferences and cookies carry over between starts within a test.
 */
package com.ixnomex.dipitous

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import app.browser.SiteUrls
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val base = SiteUrls.baseUrl

    /**
     * setup takes the activity through create, start and resume, so the first load has already
     * happened.
     */
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun loaded(activity: MainActivity) = shadowOf(activity.binding.web).lastLoadedUrl

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /**
     * The path extra may be null, which the mapping tests rely on.
     */
    private fun openPath(path: String?) = Intent("com.ixnomex.dipitous.OPEN_PATH").putExtra("path", path)

    @Test
    fun startsWithoutSessionOnSignInBehindTheCurtain() {
        val activity = start().get()
        val binding = activity.binding
        assertEquals("$base/session/new", loaded(activity))
        // The WebView's user agent ends with the app's marker.
        assertTrue(binding.web.settings.userAgentString.endsWith(" Dipitous-Android/1.0"))
        // At 1.2 seconds the curtain and its spinner still cover the sign-in load; 11 seconds
        // later the curtain is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals(View.VISIBLE, binding.curtain.visibility)
        assertEquals(View.VISIBLE, binding.curtainSpinner.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(View.GONE, binding.curtain.visibility)
    }

    @Test
    fun launchIntentsMapOntoSiteUrls() {
        // Custom-scheme and site links map to site URLs, and other hosts give null. Open-path
        // extras are trimmed and made absolute, and an absolute site URL is kept. An off-site or
        // missing path falls back to notifications, and a plain main intent yields null.
        assertEquals("$base/trips/4", MainActivity.extractLaunchUrl(view("dipitous://trips/4")))
        assertEquals("https://www.site.example/a", MainActivity.extractLaunchUrl(view("https://www.site.example/a")))
        assertNull(MainActivity.extractLaunchUrl(view("https://elsewhere.example/a")))
        assertEquals("$base/privacy", MainActivity.extractLaunchUrl(Intent("android.intent.action.VIEW_PERMISSION_USAGE")))
        assertEquals("$base/trips/4", MainActivity.extractLaunchUrl(openPath(" /trips/4 ")))
        assertEquals("$base/x", MainActivity.extractLaunchUrl(openPath("$base/x")))
        assertEquals("$base/notifications", MainActivity.extractLaunchUrl(openPath("//elsewhere.example/x")))
        assertEquals("$base/notifications", MainActivity.extractLaunchUrl(openPath(null)))
        assertNull(MainActivity.extractLaunchUrl(Intent(Intent.ACTION_MAIN)))
    }

    @Test
    fun savedLocationNeedsASessionCookieAndLaunchUrlsWin() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("web", 0)
        prefs.edit().putString("last_location", "$base/trips/9").commit()
        // A saved location is ignored without a session cookie.
        assertEquals("$base/session/new", loaded(start().get()))
        CookieManager.getInstance().setCookie(base, "_dipitous_session=abc")
        // With the cookie set, the saved location is restored, and later starts in this test keep
        // the cookie.
        assertEquals("$base/trips/9", loaded(start().get()))
        // A launch URL beats the saved location.
        assertEquals("$base/trips/4", loaded(start(view("dipitous://trips/4")).get()))
        val controller = start()
        // A new intent on a running activity loads its path too.
        controller.newIntent(openPath("/notifications/2"))
        assertEquals("$base/notifications/2", loaded(controller.get()))
        prefs.edit().putString("last_location", "https://elsewhere.example/x").commit()
        // A saved off-site location falls back to sign-in.
        assertEquals("$base/session/new", loaded(start().get()))
    }

    @Test
    fun sessionCookieRules() {
        // A cookie named like _app_session counts only with a non-blank value. A bare word, or a
        // value that merely contains session, does not count, and null is false.
        assertTrue(SiteUrls.hasSessionCookie("theme=dark; _app_session=x1"))
        assertFalse(SiteUrls.hasSessionCookie("_app_session= "))
        assertFalse(SiteUrls.hasSessionCookie("session"))
        assertFalse(SiteUrls.hasSessionCookie("theme=session"))
        assertFalse(SiteUrls.hasSessionCookie(null))
    }
}
