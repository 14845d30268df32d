/*
 * Robolectric tests for WebNavigationClient over a live MainActivity. The tests feed it fake
 * requests, page events and load errors. They check which URLs stay in the WebView and which
 * intents start. They also check the saved last location, how the error screen reads and retries,
 * and how the network callback is registered and acts. The last test covers when a return to the
 * app reloads the page.
 */
package browser

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import app.browser.SiteUrls
import com.ixnomex.dipitous.MainActivity
import com.ixnomex.dipitous.R
import host.ActivityHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val base = SiteUrls.baseUrl
    /**
     * setup runs create, start and resume, so the activity is live for every test.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val web = activity.binding.web
    /**
     * The client is built over the same activity, so its effects show in that activity's views,
     * preferences and started intents.
     */
    private val client = WebNavigationClient(ActivityHost(activity))

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a failed main-frame load of url. Only the description and the network state vary
     * between calls.
     */
    private fun fail(url: String, description: String) = client.onReceivedError(web, request(url), object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = description
    })

    /** The active network, with or without internet. */
    private fun online(internet: Boolean) {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Without the INTERNET capability, the active network counts as offline.
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun loaded() = shadowOf(web).lastLoadedUrl

    /**
     * Each call pops the next started intent, so null means nothing has started since the last
     * pop.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun mainFrameLinksGoWhereThePolicySays() {
        // false leaves the load to the WebView; this holds for site pages, subframes and
        // about:blank.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.site.example/trips")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/", mainFrame = false)))
        assertFalse(client.shouldOverrideUrlLoading(web, request("about:blank")))
        // true means the client handled the URL itself; a link to another host opens outside the
        // app with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/a")))
        assertEquals("https://elsewhere.example/a", started()!!.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://play.google.com/store/apps")))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started()!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // The URL names an explicit component, yet the started intent has none and is limited to
        // browsable targets.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;scheme=zxing;component=com.x/.Evil;end")))
        val intent = started()!!
        assertNull(intent.component)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        // The custom scheme is mapped onto the site and loaded in the WebView instead of starting
        // an activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("dipitous://trips/4")))
        assertEquals("$base/trips/4", loaded())
        assertTrue(client.shouldOverrideUrlLoading(web, request("app-settings:")))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started()!!.action)
        // A javascript: URL is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)")))
        assertNull(started())
    }

    @Test
    fun finishedSitePagesAreRememberedExceptSignIn() {
        val prefs = activity.getSharedPreferences("web", 0)
        activity.binding.refresh.isRefreshing = true
        // A finished site page stops the refresh spinner and becomes the saved location. A page on
        // another host leaves the saved location unchanged, and the sign-in page clears it.
        client.onPageFinished(web, "$base/trips/2")
        assertFalse(activity.binding.refresh.isRefreshing)
        assertEquals("$base/trips/2", prefs.getString("last_location", null))
        client.onPageFinished(web, "https://elsewhere.example/x")
        assertEquals("$base/trips/2", prefs.getString("last_location", null))
        client.onPageFinished(web, "$base/session/new")
        assertNull(prefs.getString("last_location", null))
    }

    @Test
    fun errorScreenTellsOfflineFromUnreachableAndRetries() {
        val binding = activity.binding
        online(false)
        // With no internet capability, this failure shows the offline variant of the error screen.
        fail("$base/trips", "net::ERR_INTERNET_DISCONNECTED")
        assertEquals(View.VISIBLE, binding.error.visibility)
        assertEquals(activity.getString(R.string.no_connection), binding.errorTitle.text)
        assertEquals(R.drawable.ic_wifi_off, shadowOf(binding.errorIcon.drawable).createdFromResId)
        assertEquals(View.VISIBLE, binding.settings.visibility)
        // A page start does not hide the error screen by itself.
        client.onPageStarted(web, "$base/trips", null)
        assertEquals(View.VISIBLE, binding.error.visibility)
        binding.settings.performClick()
        assertEquals("android.settings.panel.action.INTERNET_CONNECTIVITY", started()!!.action)
        // Retry hides the screen and loads the failed URL again.
        binding.retry.performClick()
        assertEquals(View.GONE, binding.error.visibility)
        assertEquals("$base/trips", loaded())

        online(true)
        // Online, the later failure wins: the generic title shows, the settings button hides, and
        // retry loads the last failed URL.
        fail("$base/a", "net::ERR_ABORTED")
        fail("$base/b", "net::ERR_NAME_NOT_RESOLVED")
        assertEquals(activity.getString(R.string.something_sideways), binding.errorTitle.text)
        assertEquals(View.GONE, binding.settings.visibility)
        binding.retry.performClick()
        assertEquals("$base/b", loaded())
    }

    @Test
    fun networkWatchRetriesOfflineFailuresAndWarnsWhenLost() {
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // One callback is registered while the activity is started and unregistered on stop.
        assertEquals(1, shadowOf(cm).networkCallbacks.size)
        controller.pause().stop()
        assertEquals(0, shadowOf(cm).networkCallbacks.size)
        controller.start()
        online(false)
        fail("$base/trips", "net::ERR_INTERNET_DISCONNECTED")
        // Calling the callback directly stands for a network coming back, and it retries the
        // offline failure. Idling flushes the work queued on the main looper.
        activity.networkCallback.onAvailable(cm.activeNetwork!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.binding.error.visibility)
        assertEquals("$base/trips", loaded())

        // Once a page is visible, losing the network shows the offline banner.
        client.onPageCommitVisible(web, "$base/trips")
        activity.networkCallback.onLost(cm.activeNetwork!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.offline_banner), activity.binding.banner.text)
        assertEquals(View.VISIBLE, activity.binding.banner.visibility)
    }

    @Test
    fun returningAfterHalfAnHourReloadsUnlessOnAForm() {
        client.onPageCommitVisible(web, "$base/trips")
        for ((url, reloads) in listOf("$base/trips" to 1, "$base/trips/new" to 1)) {
            web.loadUrl(url)
            controller.pause().stop()
            // Winding lastStopTime back 31 minutes makes the stop look older than half an hour.
            activity.lastStopTime -= 31 * 60_000L
            controller.start().resume()
            // The first pass reloads once. The second pass, on a /new page, does not reload, so
            // the count stays 1.
            assertEquals(reloads, shadowOf(web).reloadInvocations)
        }
        // A stop and start with no time shift does not reload.
        controller.pause().stop().start()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // Destroying the activity destroys its WebView.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
