/*
 * Handlers are nullable fields set by the owner, and a message whose handler is unset is dropped.
 * Only photo and health work is launched as coroutines. Status, download and pull messages are
 * handled inline, inside onPostMessage.
 */
package support

import android.net.Uri
import android.webkit.WebView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.health.HealthSync
import helpers.FileSaver
import java.time.Instant
import kotlinx.coroutines.launch
import org.json.JSONObject
import photos.PhotoPickerBridge
import photoaccess.PhotoAccessChecker

/**
 * The page's `__dipitousAndroid` port: each posted JSON message is routed on its `h` (photos,
 * health, download, pull); photo and health requests run in the activity's lifecycle scope and
 * answer the page through their channel.
 */
class NativeBridge : WebViewCompat.WebMessageListener {
    var photos: PhotoPickerBridge? = null
    var health: HealthSync? = null
    var downloads: FileSaver? = null
    /**
     * Receives the page's allowed flag for pull-to-refresh; its return value is ignored.
     */
    var callback: ((Any?) -> Any?)? = null

    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) {
        // A null payload returns from onPostMessage itself, since runCatching is inline. Text that
        // is not JSON becomes null and is dropped too.
        val data = runCatching { JSONObject(message.data ?: return) }.getOrNull() ?: return
        // Without a lifecycle owner on the view tree nothing can be launched, so the message is
        // ignored.
        val scope = view.findViewTreeLifecycleOwner()?.lifecycleScope ?: return
        // A missing id reads as 0.
        val id = data.optInt("id")
        // An unknown h is ignored. A pull message without an allowed flag counts as false.
        when (data.optString("h")) {
            "photos" -> {
                val photos = photos ?: return
                // Unknown actions fall through silently. Status is answered at once with the
                // current access level, without launching a coroutine.
                when (data.optString("action")) {
                    "pick" -> scope.launch { photos.pickPhotos(id, data.optInt("limit", 0)) }
                    "sync" -> scope.launch { photos.syncPhotos(id, since(data)?.toEpochMilli()) }
                    "status" -> photos.channel.send(
                        "deliver",
                        id,
                        JSONObject().put("accessLevel", PhotoAccessChecker.getAccessLevel(photos.activity).value),
                    )
                    "selectMore" -> scope.launch { photos.selectMorePhotos(id) }
                    "thumbnails" -> scope.launch { photos.queryPhotos(id, data) }
                }
            }
            "health" -> {
                val health = health ?: return
                if (data.optString("action") == "sync") {
                    // since reads as null for an absent key, a JSON null or a string that is not
                    // an instant. Health then syncs from the epoch, while photo sync receives
                    // null.
                    scope.launch { health.syncWorkouts(id, since(data) ?: Instant.EPOCH) }
                }
            }
            "download" -> downloads?.handleMessage(data)
            "pull" -> callback?.invoke(data.optBoolean("allowed", false))
        }
    }

    /** `since` is null or an ISO-8601 instant. */
    private fun since(data: JSONObject): Instant? =
        if (data.isNull("since")) null else runCatching { Instant.parse(data.getString("since")) }.getOrNull()
}
