/*
 * Robolectric tests for ShellChromeClient over a live MainActivity. They cover file choosing with
 * and without the camera, full-screen custom views and the back button, the progress bar,
 * geolocation prompts, and pull-to-refresh driven by the page's answer. Results are fed back by
 * replaying activity results and permission answers through Robolectric's activity shadow. The
 * main looper is idled wherever answers arrive asynchronously.
 */
package client

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import app.browser.ActivityFunction
import app.browser.PullRefreshHandler
import com.ixnomex.dipitous.MainActivity
import host.ActivityHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.NativeBridge

@RunWith(RobolectricTestRunner::class)
class ChromeClientTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.binding.web
    private val chrome = ShellChromeClient(ActivityHost(activity))
    /**
     * Starts as an empty array, so a null can only come from the client answering with nothing.
     */
    private var answer: Array<Uri>? = arrayOf()
    private val callback = ValueCallback<Array<Uri>?> { answer = it }

    /**
     * Fake chooser params in which only the accept types and the capture flag vary.
     */
    private class Params(private val accept: Array<String>, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = accept
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Discards replies; these tests check activity state instead.
     */
    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {}
        override fun postMessage(message: ByteArray) {}
    }

    private fun grantCamera() = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    /** The chooser's camera intents, by action. */
    private fun extras(chooser: Intent) =
        chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }

    /** Answers the last runtime permission request. */
    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Only one result is given, so this helper suits single-permission requests such as the
        // camera.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun fileChooserOffersTheCameraAndAnswersThePageOnce() {
        grantCamera()
        var first: Array<Uri>? = arrayOf()
        // A second chooser opened while the first is pending answers the first with null, so each
        // page callback gets exactly one answer.
        chrome.onShowFileChooser(web, { first = it }, Params(arrayOf("image/*", "video/*"), false))
        assertTrue(chrome.onShowFileChooser(web, callback, Params(arrayOf("image/*", "video/*"), false)))
        assertNull(first)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // Image and video accept types each add their own capture intent to the chooser.
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE), extras(chooser.intent))
        val picked = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer)
        // The pending callback is cleared once it is answered.
        assertNull(activity.filePathCallback)
    }

    @Test
    fun fileChooserBranches() {
        grantCamera()
        // With capture on and only images accepted, the camera starts directly instead of a
        // chooser.
        chrome.onShowFileChooser(web, callback, Params(arrayOf("image/*"), true))
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val photo = activity.cameraPhotoUri!!
        // The capture target gets bytes before the result arrives, as a camera would write them.
        File(activity.cacheDir, "captures/" + photo.lastPathSegment).writeBytes(byteArrayOf(1, 2, 3))
        // RESULT_OK with no data answers with the capture URI itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answer)

        // An empty accept type yields just the image capture extra.
        chrome.onShowFileChooser(web, callback, Params(arrayOf(""), false))
        assertEquals(listOf(MediaStore.ACTION_IMAGE_CAPTURE), extras(shadowOf(activity).nextStartedActivityForResult.intent))

        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        // With the camera denied, the client asks for the permission, and idling lets first the
        // request and then the answer go through.
        chrome.onShowFileChooser(web, callback, Params(arrayOf("image/*"), true))
        shadowOf(Looper.getMainLooper()).idle()
        answerPermission(false)
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // After the refusal, the chooser carries no camera intents, and cancelling it answers
        // null.
        assertEquals(listOf<String>(), extras(chooser))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }

    @Test
    fun fullScreenVideoProgressAndBack() {
        var hidden = 0
        // A second custom view is refused at once: its hide callback runs and adds 10, while the
        // first view stays shown.
        chrome.onShowCustomView(View(activity)) { hidden++ }
        chrome.onShowCustomView(View(activity)) { hidden += 10 }
        assertEquals(10, hidden)
        assertEquals(View.VISIBLE, activity.binding.customView.visibility)
        assertEquals(1, activity.binding.customView.childCount)
        web.webChromeClient = chrome
        // Back first leaves full screen, which runs the first view's hide callback (10 + 1 = 11)
        // and disables the back callback.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(11, hidden)
        assertEquals(View.GONE, activity.binding.customView.visibility)
        assertFalse(activity.backCallback.isEnabled)

        shadowOf(web).setCanGoBack(true)
        // Once the WebView can go back and the navigation state is refreshed, back goes back in
        // history.
        activity.updateNavigationState()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        chrome.onProgressChanged(web, 40)
        // Progress below 100 shows the bar at that value, and 100 hides it.
        assertEquals(View.VISIBLE, activity.binding.progressBar.visibility)
        assertEquals(40, activity.binding.progressBar.progress)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, activity.binding.progressBar.visibility)
    }

    @Test
    fun geolocationPromptGetsThePermissionAnswer() {
        var allowed: Boolean? = null
        chrome.onGeolocationPermissionsShowPrompt("https://site.example", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Fine and coarse location are requested together.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // The user grants the approximate location alone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        // Granting either one is enough to allow the site's geolocation.
        assertEquals(true, allowed)
    }

    @Test
    fun pullToRefreshFollowsThePageAnswer() {
        // The bridge's pull callback feeds the activity, as the real page message would.
        val bridge = NativeBridge().apply { callback = ActivityFunction(0, activity) }
        val pull = PullRefreshHandler(web, activity)
        bridge.onPostMessage(web, WebMessageCompat("""{"h":"pull","allowed":true}"""), Uri.parse("https://site.example"), true, NoReply)
        // The page allowed pulling, so the WebView reports that it cannot scroll up and
        // pull-to-refresh may start.
        assertFalse(pull.canChildScrollUp(activity.binding.refresh, web))
        val now = SystemClock.uptimeMillis()
        // A new touch clears the page's answer, so pulling is blocked until the page answers
        // again.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(pull.canChildScrollUp(activity.binding.refresh, web))
        // onRefresh reloads the WebView.
        pull.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }
}
