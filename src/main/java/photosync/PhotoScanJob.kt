/*
 * Reads the photo library in batches, optionally from a given time onward. Each batch holding
 * locations goes out as a "batch" message, and a "deliver" summary follows; both are tagged with
 * requestId. A read failure sends only a failure message.
 */
package photosync

import android.util.Log
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import photos.PhotoPickerBridge

/**
 * Scans the photo library for photos with a location, reporting each
 * non-empty batch and a final summary on the bridge's progress channel.
 */
internal suspend fun scanPhotoLocations(
    bridge: PhotoPickerBridge,
    requestId: Int,
    sinceMillis: Long?,
    access: AccessLevel,
) {
    val progress = bridge.channel
    val level = access.value
    val batch = MediaStoreImages.from(bridge.activity, sinceMillis)
    // A null batch means the library couldn't be opened, so no summary is sent.
    if (batch == null) {
        progress.fail("Couldn't read your photos", requestId)
        return
    }
    val total = batch.total
    batch.use {
        var found = 0
        // Each nextBatch call must raise batch.scanned for this loop to reach total; batches with
        // no locations send nothing.
        while (batch.scanned < total) {
            // Cancellation throws here between batches, and batch.use still closes the batch.
            coroutineContext.ensureActive()
            val locations = batch.nextBatch()
            if (locations.isNotEmpty()) {
                found += locations.size
                progress.send("batch", requestId, JSONObject()
                    .put("locations", JSONArray(locations.map { it.toJson() }))
                    .put("scanned", batch.scanned)
                    .put("total", total))
            }
        }
        Log.i("DipitousPhotos", "Scanned $total photos, $found with a location, access: $level")
        // For example, 500 photos with 12 located gives scanned 500 and found 12.
        progress.send("deliver", requestId, JSONObject()
            .put("scanned", total)
            .put("found", found)
            .put("done", true)
            .put("accessLevel", level))
    }
}
