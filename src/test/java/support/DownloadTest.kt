/*
 * Tests how MainActivity saves downloads. DownloadHandler passes http URLs to the system
 * DownloadManager. For a blob: URL it evaluates JavaScript in the WebView, and the bytes then
 * posted to NativeBridge's 'download' handler are written into MediaStore Downloads. Every outcome
 * shows in the activity's banner, as either the downloading text or download_failed. Saving posted
 * data finishes off the main thread, so the tests poll against a 5 s deadline.
 */
package support

import android.app.DownloadManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Pair
import android.webkit.CookieManager
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import app.browser.DownloadHandler
import app.browser.SiteUrls
import com.ixnomex.dipitous.MainActivity
import com.ixnomex.dipitous.R
import mediastore.MediaStoreImagesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val base = SiteUrls.baseUrl
    private val media = MediaStoreImagesProvider.install()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.binding.web
    private val bridge = NativeBridge().apply { downloads = activity.downloads }

    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = Unit
        override fun postMessage(message: ByteArray) = Unit
    }

    /**
     * Posts from the site's base URL as the main frame; NoReply drops anything sent back.
     */
    private fun post(json: String) = bridge.onPostMessage(web, WebMessageCompat(json), Uri.parse(base), true, NoReply)

    private fun banner() = activity.binding.banner.text.toString()

    /** Runs the main looper until the banner says [text] (the save runs on the IO dispatcher). */
    private fun awaitBanner(text: String) {
        val deadline = System.currentTimeMillis() + 5000
        while (banner() != text && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(text, banner())
    }

    @Test
    fun httpDownloadIsEnqueuedWithItsHeaders() {
        CookieManager.getInstance().setCookie(base, "_app_session=s1")
        val handler = DownloadHandler(activity)
        // The site URL gets the site cookie and the filename from Content-Disposition. The other
        // host's URL gets no Cookie header, and its blank MIME type leaves none set at all.
        handler.onDownloadStart("$base/files/report", "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        handler.onDownloadStart("https://cdn.example/a.zip", "UA/1", null, " ", 1)
        shadowOf(Looper.getMainLooper()).idle()
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Requests are indexed in the order they were enqueued: 0 is the site file, 1 the other
        // host's.
        val site = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", site.title)
        assertEquals("application/pdf", site.mimeType)
        assertTrue(site.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertTrue(site.requestHeaders.contains(Pair("Cookie", "_app_session=s1")))
        val other = shadowOf(manager.getRequest(1))
        assertEquals(null, other.mimeType)
        assertFalse(other.requestHeaders.any { it.first == "Cookie" })
        assertEquals(activity.getString(R.string.downloading), banner())
    }

    @Test
    fun postedBlobIsSavedToDownloadsAndReadableBack() {
        // DownloadManager cannot fetch a blob: URL, so the handler instead evaluates JavaScript
        // naming the blob's id. The test then plays the page and posts the bytes back as base64.
        DownloadHandler(activity).onDownloadStart("blob:$base/5f2c", "UA/1", null, "text/plain", 5)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("5f2c"))
        val data = Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)
        post("""{"h":"download","name":"notes.txt","mime":"text/plain","data":"$data"}""")
        val resolver = activity.contentResolver
        val deadline = System.currentTimeMillis() + 5000
        var saved: String? = null
        // Retries until the row named notes.txt exists and its content reads back as hello; each
        // failed attempt is swallowed because the save may not have finished yet.
        while (saved != "hello" && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            saved = runCatching {
                val id = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, "_display_name = ?", arrayOf("notes.txt"), null)!!
                    .use { it.moveToFirst(); it.getString(0) }
                resolver.openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id))!!.use { String(it.readBytes()) }
            }.getOrNull()
        }
        assertEquals("hello", saved)
    }

    @Test
    fun failuresShowDownloadFailed() {
        val failed = activity.getString(R.string.download_failed)
        // An ftp: URL is not enqueued; its failure shows once the main looper has run.
        DownloadHandler(activity).onDownloadStart("ftp://files.example/a", "UA/1", null, "", 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(failed, banner())
        activity.binding.banner.text = ""
        // The banner is cleared before each case so each wait sees only its own result. An error
        // flag fails, and so does a message with an empty mime and one-character data.
        post("""{"h":"download","error":true}""")
        awaitBanner(failed)
        activity.binding.banner.text = ""
        post("""{"h":"download","name":"x.bin","mime":"","data":"A"}""")
        awaitBanner(failed)
    }
}
