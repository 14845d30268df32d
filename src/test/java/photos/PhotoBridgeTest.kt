/*
 * Drives MainActivity's photo bridge the way the page does. Each test posts a message through
 * NativeBridge.onPostMessage and reads the JavaScript that the activity then evaluates in its
 * WebView. Photos come from a MediaStoreImagesProvider installed per test, and permissions are
 * granted through the application shadow. Permission dialogs are answered by calling
 * onRequestPermissionsResult directly. Replies arrive asynchronously, so pageCalls keeps running
 * the main looper until the expected deliver( or fail( call shows up.
 */
package photos

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.ixnomex.dipitous.MainActivity
import mediastore.MediaStoreImagesProvider
import mediastore.MediaStoreImagesProvider.Companion.jpeg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import photosync.AccessLevel
import photoaccess.PhotoAccessChecker
import support.NativeBridge

@RunWith(RobolectricTestRunner::class)
class PhotoBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val library = MediaStoreImagesProvider.install()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val bridge = NativeBridge().apply { photos = activity.photos }
    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = Unit
        override fun postMessage(message: ByteArray) = Unit
    }

    /**
     * Wraps the fields in the h:'photos' envelope, with unquoted keys and single quotes, and posts
     * it as coming from the main frame. The reply proxy drops anything sent back, so results reach
     * the test only as evaluated JavaScript.
     */
    private fun post(json: String) = bridge.onPostMessage(
        activity.binding.web, WebMessageCompat("{h:'photos',$json}"), Uri.parse("https://site.example"), true, proxy,
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Runs the main looper until the page has been called with [until]; returns every call. */
    private fun pageCalls(until: String): List<String> {
        val calls = mutableListOf<String>()
        val web = shadowOf(activity.binding.web)
        val deadline = System.currentTimeMillis() + 5000
        while (calls.none { until in it } && System.currentTimeMillis() < deadline) {
            // Runs one task at a time so each script is recorded before the next one replaces
            // lastEvaluatedJavascript. It sleeps when the queue is empty, because results may come
            // from other threads. The identity check skips the same string seen twice. After 5 s
            // it returns what it has, so the caller's assertion fails instead of hanging.
            if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5) else shadowOf(Looper.getMainLooper()).runOneTask()
            web.lastEvaluatedJavascript?.let { if (it !== calls.lastOrNull()) calls += it }
        }
        return calls
    }

    @Test
    fun pickDeliversTheLocationsOfThePickedPhotos() {
        val photo = library.addImage("a.jpg", 1_700_000_000_000, jpeg(48))
        post("action:'pick',id:1,limit:1")
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_MEDIA_LOCATION), request.requestedPermissions.toList())
        grant(ACCESS_MEDIA_LOCATION)
        // Grants the permission in the shadow first, so any check made during the callback sees
        // it; 0 in the results array is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        idle()
        // A second pick while picker 1 is still open must fail under its own id, 2, and leave
        // picker 1 pending.
        post("action:'pick',id:2,limit:1")
        assertTrue(pageCalls("fail(2,").last().endsWith("fail(2, \"A photo picker is already open\");"))
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        // The picked photo's content URI comes back as the picker result. The delivery for id 1
        // then carries its name and the jpeg(48) fixture's coordinates, 48.5 and 2.5.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        val result = pageCalls("deliver(1,").last()
        assertTrue(result, "\"filename\":\"a.jpg\"" in result && "\"lat\":48.5" in result && "\"lng\":2.5" in result)
        assertTrue(result, "\"selected\":1,\"done\":true" in result)
        // Asking for the location permission is no answer about the photo library.
        assertEquals(AccessLevel.NOT_DETERMINED, PhotoAccessChecker.getAccessLevel(app))
    }

    @Test
    fun syncSendsLocatedPhotosSinceTheDateThenASummary() {
        grant(READ_MEDIA_IMAGES)
        library.addImage("old.jpg", 1_600_000_000_000, jpeg(10))
        library.addImage("new.jpg", 1_700_000_000_000, jpeg(20))
        library.addImage("plain.jpg", 1_700_000_001_000, jpeg())
        // Only old.jpg predates since, so new.jpg and plain.jpg are scanned (2). plain.jpg has no
        // location, so only new.jpg is found (1). That yields exactly two calls: one batch(3, ...)
        // holding new.jpg, then the deliver(3, ...) summary.
        post("action:'sync',id:3,since:'2022-01-01T00:00:00Z'")
        val calls = pageCalls("deliver(3,")
        assertEquals(2, calls.size)
        assertTrue(calls[0], "batch(3," in calls[0] && "new.jpg" in calls[0] && "old.jpg" !in calls[0])
        assertTrue(calls[1].contains("{\"scanned\":2,\"found\":1,\"done\":true,\"accessLevel\":\"full\"}"))
    }

    @Test
    fun statusDeliversTheAccessLevelWithoutAsking() {
        post("action:'status',id:4")
        assertTrue(pageCalls("deliver(4,").last().contains("{\"accessLevel\":\"not_determined\"}"))
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun selectMoreAsksAgainAndDeliversTheNewLevel() {
        post("action:'selectMore',id:5")
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        grant(READ_MEDIA_VISUAL_USER_SELECTED)
        // The results mark only the second requested permission granted (0) and the others denied
        // (-1). The shadow grants only READ_MEDIA_VISUAL_USER_SELECTED, so the delivered level is
        // limited.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, 0, -1))
        assertTrue(pageCalls("deliver(5,").last().contains("{\"done\":true,\"accessLevel\":\"limited\"}"))
    }

    @Test
    fun thumbnailsFindPhotosByIdAndByNameAroundTheDay() {
        grant(READ_MEDIA_IMAGES)
        val byId = library.addImage("a.jpg", 1_700_000_000_000, jpeg())
        library.addImage("B.JPG", 1_700_000_000_000, jpeg())
        library.addImage("b.jpg", 1_600_000_000_000, jpeg())
        // a.jpg is found by 'ms:' plus its MediaStore row id. By name, 'b.jpg' matches B.JPG
        // regardless of case, since B.JPG shares a.jpg's timestamp on takenOn. The lower-case
        // b.jpg is 100,000,000,000 ms older and x.jpg does not exist, so found is 2.
        post("action:'thumbnails',id:6,ids:['ms:${byId.lastPathSegment}'],filenames:['b.jpg','x.jpg'],takenOn:'2023-11-14',size:32")
        val calls = pageCalls("deliver(6,")
        assertTrue(calls[0], "\"filename\":\"a.jpg\"" in calls[0] && "\"filename\":\"B.JPG\"" in calls[0])
        assertTrue(calls[1].contains("{\"done\":true,\"found\":2}"))
    }

    @Test
    fun aNewPhotoTellsThePageOnceAccessIsSettled() {
        grant(READ_MEDIA_IMAGES)
        // A sync with since:null settles access first. A photo added only after that delivery is
        // what makes the page's changed() hook run.
        post("action:'sync',id:7,since:null")
        pageCalls("deliver(7,")
        library.addImage("c.jpg", 1_700_000_000_000, jpeg())
        assertTrue(pageCalls("changed()").last().contains("window.__dipitousPhotos.changed()"))
    }

    @Test
    fun accessLevelsFollowTheGrantedPermissions() {
        assertEquals(AccessLevel.NOT_DETERMINED, PhotoAccessChecker.getAccessLevel(app))
        // Calling getRequestUri alone turns not_determined into denied while nothing is granted; a
        // sync then fails with the message denied.
        PhotoAccessChecker.getRequestUri(app)
        assertEquals(AccessLevel.DENIED, PhotoAccessChecker.getAccessLevel(app))
        post("action:'sync',id:8")
        assertTrue(pageCalls("fail(8,").last().endsWith("fail(8, \"denied\");"))
        grant(READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals(AccessLevel.LIMITED, PhotoAccessChecker.getAccessLevel(app))
        grant(READ_MEDIA_IMAGES)
        assertEquals(AccessLevel.FULL, PhotoAccessChecker.getAccessLevel(app))
    }
}
