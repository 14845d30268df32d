package helpers

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebView
import androidx.lifecycle.LifecycleCoroutineScope
import browser.Base64SaveJob
import com.ixnomex.dipitous.MainActivity
import com.ixnomex.dipitous.R
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The one file saver: files the page posts back (a blob download's base64 data) go to the public
 * Downloads collection.
 */
class FileSaver(
    @JvmField val activity: MainActivity,
    @JvmField val webView: WebView,
    private val scope: LifecycleCoroutineScope,
) {
    /** The page's `download` message: `{name, mime, data}`, or `{error: true}` when the page couldn't read the blob. */
    fun handleMessage(message: JSONObject) {
        scope.launch { awaitCompletion(message) }
    }

    /** Saves the message's file, showing the failure banner when nothing was saved. */
    suspend fun awaitCompletion(message: JSONObject) {
        if (awaitResult(message) == null) activity.banner.show(activity.getString(R.string.download_failed))
    }

    /** Decodes and saves the message's file off the main thread; where it went, or null. */
    suspend fun awaitResult(message: JSONObject): String? {
        @Suppress("UNCHECKED_CAST")
        return if (message.optBoolean("error", false)) null else withContext(
            Dispatchers.IO,
            Base64SaveJob(this, activity, message.optString("mime"), message.optString("name"), message.optString("data"), null)
                as suspend CoroutineScope.() -> String?,
        )
    }

    /** Writes [bytes] as [name] into the public Downloads; returns where it went, or null. */
    fun save(activity: MainActivity, mimeType: String?, name: String, bytes: ByteArray): String? {
        if (Build.VERSION.SDK_INT >= 29) {
            val resolver = activity.contentResolver
            val values = ContentValues()
            values.put(MediaStore.Downloads.DISPLAY_NAME, name)
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType?.ifBlank { null } ?: "application/octet-stream")
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            val out = resolver.openOutputStream(uri) ?: return null
            out.use { it.write(bytes) }
            return uri.toString()
        }
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        val file = File(dir, name)
        file.writeBytes(bytes)
        return file.path
    }
}
