/*
 * Robolectric tests for health sync. Shadows fake Health Connect, and health messages are posted
 * through NativeBridge as the page would post them. The main looper is then driven until the page
 * receives a final deliver or fail call. Every script the WebView runs is recorded, so the tests
 * can check each batch, the closing totals, the permission request and its refusal, and the case
 * with no Health Connect.
 */
package app.health

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.ixnomex.dipitous.MainActivity
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import support.NativeBridge

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowHealthConnectManager::class, HealthConnectServiceManager::class, HealthSyncTest.PageScripts::class],
)
class HealthSyncTest {
    /** Keeps every script the WebView runs, not only the last. */
    @Implements(WebView::class)
    class PageScripts : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Still calls through, so the shadow WebView keeps its own behaviour.
            super.evaluateJavascript(script, callback)
        }
    }

    private val exercise = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
    private val t0 = Instant.parse("2024-03-01T06:00:00Z")

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The payload is lenient JSON with unquoted keys and single quotes, which org.json accepts.
     * Replies through the proxy are discarded because answers reach the page as scripts.
     */
    private fun post(activity: MainActivity, json: String) = NativeBridge().apply { health = activity.health }
        .onPostMessage(activity.binding.web, WebMessageCompat("{h:'health',$json}"), Uri.parse("https://site.example"),
            true, object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) = Unit
                override fun postMessage(message: ByteArray) = Unit
            })

    /** Runs the main looper until the page has been answered with [end]; returns every script. */
    private fun page(activity: MainActivity, end: String): List<String> {
        val scripts = Shadow.extract<PageScripts>(activity.binding.web).scripts
        // Sync runs off the main thread, so the loop alternates idling the looper with short
        // sleeps, for up to ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (scripts.none { end in it } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Only health-channel scripts are returned, in the order they ran.
        return scripts.filter { "__dipitousHealth" in it }
    }

    /**
     * Takes the text after the first comma-space, which follows the id, and drops the closing
     * parenthesis. For example, deliver(1, {...}); yields the {...} object.
     */
    private fun result(script: String) = JSONObject(script.substringAfter(", ").removeSuffix(");"))

    @Test
    fun syncSendsRoutedWorkoutsSinceTheDateInBatchesOfAHundredThenTheTotals() {
        // 1,100 hourly runs over two pages of 1,000; 20 precede `since`; every 7th has no route.
        ShadowHealthConnectManager.serve(setOf(exercise), (0 until 1100).map { i ->
            val start = t0.plusSeconds(3600L * i)
            // Each run's longitude is i / 100, so the first expected workout, run 20, has lng 0.2.
            val route = ExerciseRoute(listOf(ExerciseRoute.Location(start, 48.0, i / 100.0)))
            ExerciseSessionRecord(start, null, start.plusSeconds(1800), null, Metadata.manualEntry(), 56, null,
                exerciseRoute = route.takeIf { i % 7 != 0 })
        })
        val activity = start()
        // since is 20 hours after t0, so runs 0 to 19 are skipped and 1,080 are scanned. Of runs
        // 20 to 1,099, the 155 multiples of 7 lack a route, leaving 925.
        post(activity, "action:'sync',id:1,since:'${t0.plusSeconds(3600L * 20)}'")
        val scripts = page(activity, "deliver(1,")
        val batches = scripts.dropLast(1).map(::result)
        // The 925 routed workouts arrive as nine batches of 100 and one of 25, followed by a final
        // totals script.
        assertEquals(List(9) { 100 } + 25, batches.map { it.getJSONArray("workouts").length() })
        assertEquals(1080, batches.last().getInt("scanned"))
        // Run 20 starts 20 hours after t0 and lasts 1,800 seconds, which gives the start and end
        // times shown.
        val first = batches[0].getJSONArray("workouts").getJSONObject(0)
        assertEquals("{\"lat\":48,\"lng\":0.2,\"name\":\"Run\",\"started_at\":\"2024-03-02T02:00:00Z\"," +
            "\"ended_at\":\"2024-03-02T02:30:00Z\"}", first.toString())
        assertEquals("{\"scanned\":1080,\"found\":925,\"done\":true}", result(scripts.last()).toString())
    }

    @Test
    fun syncAsksForThePermissionsAndFailsDeniedWhenRefused() {
        // No permissions are granted and there are no records, so the sync must ask first.
        ShadowHealthConnectManager.serve(emptySet(), emptyList())
        val activity = start()
        post(activity, "action:'sync',id:2,since:null")
        shadowOf(Looper.getMainLooper()).idle()
        // Exercise read and history read are requested together.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(exercise, "android.permission.health.READ_HEALTH_DATA_HISTORY"),
            request.requestedPermissions.toList())
        // Answering -1 for both denies them, and the sync answers id 2 with fail denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        assertEquals("window.__dipitousHealth && window.__dipitousHealth.fail(2, \"denied\");",
            page(activity, "fail(2,").last())
    }

    @Test
    fun withoutHealthConnectThereIsNoHealthSyncAndASyncFailsUnavailable() {
        val activity = start()
        // With no Health Connect served, the activity creates no HealthSync, so the test builds
        // one directly.
        assertNull(activity.health)
        runBlocking { HealthSync(activity, activity.lifecycleScope).syncWorkouts(3, Instant.EPOCH) }
        assertEquals("window.__dipitousHealth && window.__dipitousHealth.fail(3, \"unavailable\");",
            page(activity, "fail(3,").last())
    }
}
