package photosync

import android.util.Log
import com.ixnomex.dipitous.MainActivity
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import photos.PhotoPickerBridge
import webbridge.JsChannel

/**
 * Scans the photo library for photos with a location, reporting each
 * non-empty batch and a final summary on the bridge's progress channel.
 */
internal suspend fun scanPhotoLocations(
    bridge: PhotoPickerBridge,
    pickId: Int,
    callerId: Long?,
    access: AccessLevel,
) {
    val progress = bridge.channel
    val level = access.accessLevel
    val imagesUri = MediaStoreImages.contentUri
    val batch = MediaStoreImages.from(bridge.activity as MainActivity, callerId)
    // No summary is sent on this path, only the error.
    if (batch == null) {
        progress.reportError("Couldn't read your photos", pickId)
        return
    }
    val total = batch.total
    batch.use {
        var found = 0
        // Ends only when nextBatch has advanced scanned to the total read up front.
        while (batch.scanned < total) {
            // Cancellation is checked between batches; use still closes the batch.
            coroutineContext.ensureActive()
            val locations = batch.nextBatch()
            if (locations.isNotEmpty()) {
                found += locations.size
                progress.send("batch", pickId, JSONObject()
                    .put("locations", JSONArray(locations.map { it.toJson() }))
                    .put("scanned", batch.scanned)
                    .put("total", total))
            }
        }
        Log.i("DipitousPhotos", "Scanned $total photos, $found with a location, access: $level")
        // Sent even when found is 0, so the receiver always gets a final message.
        progress.send("deliver", pickId, JSONObject()
            .put("scanned", total)
            .put("found", found)
            .put("done", true)
            .put("accessLevel", level))
    }
}

// This file's names for the page channel's fail and AccessLevel.value.
private fun JsChannel.reportError(reason: String, id: Int) = fail(reason, id)

private val AccessLevel.accessLevel get() = value
