package photosync

import android.content.ContentUris
import android.graphics.Bitmap
import android.provider.MediaStore
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject
import photos.PhotoPickerBridge

/**
 * Sends small JPEG thumbnails of the requested photos over the channel in batches,
 * then reports how many thumbnails were delivered.
 * Photos are looked up by their "ms:" MediaStore ids and, if too few are found,
 * by file name among the photos taken around [date].
 */
internal suspend fun CoroutineScope.sendThumbnails(
    bridge: PhotoPickerBridge,
    requestedIds: List<String>,
    fileNames: List<String>,
    date: LocalDate?,
    options: QueryOptions,
    id: Int,
) {
    val activity = bridge.activity
    val channel = bridge.channel
    val cr = activity.contentResolver

    // ── 1. Gather candidates ──────────────────────────────────────────
    val entries = LinkedHashMap<Long, MediaStoreImages.Entry>()

    // Look up the requested MediaStore ids directly.
    val ids = requestedIds.take(40).mapNotNull { s ->
        if (s.startsWith("ms:")) s.removePrefix("ms:").toLongOrNull() else null
    }
    if (ids.isNotEmpty()) {
        val placeholders = ids.joinToString(",") { "?" }
        for (e in MediaStoreImages.queryImageEntries(cr, "_id IN ($placeholders)",
                ids.map { it.toString() }.toTypedArray())) {
            entries[e.id] = e
        }
    }

    // Too few found: match file names among photos taken from the day before to the day after.
    if (date != null && fileNames.isNotEmpty() &&
        entries.size < minOf(options.maxCount, maxOf(requestedIds.size, fileNames.size))) {
        val zone = ZoneId.systemDefault()
        val from = date.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // The window runs from the start of the day before up to, but not including, the start of
        // the day two days after. For a date of the 10th it covers the 9th 00:00 to the 12th 00:00
        // local time, so three whole days.
        val to = date.plusDays(2).atStartOfDay(zone).toInstant().toEpochMilli()
        // Both sides are lowercased, so the names match regardless of case. Entries with a null
        // label never match.
        val wanted = fileNames.map { it.lowercase(Locale.ROOT) }.toSet()
        val matched = MediaStoreImages.queryImageEntries(cr,
            "${MediaStore.Images.ImageColumns.DATE_TAKEN} >= ? AND ${MediaStore.Images.ImageColumns.DATE_TAKEN} < ?",
            arrayOf(from.toString(), to.toString()))
            .filter { m -> m.label?.lowercase(Locale.ROOT) in wanted }
        // Photos already found by id are kept, and the map's id key stops duplicates.
        for (e in matched) entries.putIfAbsent(e.id, e)
    }

    val targets = entries.values.sortedBy { e -> e.id }.take(options.maxCount)

    // ── 2. Encode them one by one and send in batches ─────────────────
    var arr = JSONArray()
    var done = 0

    for (e in targets) {
        // Checks for cancellation once per photo, so no further batch is sent after cancelling.
        this.coroutineContext.ensureActive()
        val uri = ContentUris.withAppendedId(MediaStoreImages.externalContentUri, e.id)
        // A photo that fails to load is skipped and is not counted in done.
        val bmp = runCatching {
            MediaStoreImages.loadBitmap(cr, uri, options)
        }.getOrNull() ?: continue

        // Larger thumbnails get a higher JPEG quality.
        val q = if (options.maxSide > 600) 82 else 62
        val bytes = ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            out.toByteArray()
        }
        bmp.recycle()
        arr.put(JSONObject().put("id", "ms:${e.id}").put("data", "data:image/jpeg;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}").apply {
            e.label?.let { put("filename", it) }
        })

        done += 1
        // Larger thumbnails go out in smaller batches. Over 1000 px a batch holds 1, over 600 px
        // it holds 3, and otherwise 6.
        if (arr.length() >= if (options.maxSide > 1000) 1 else if (options.maxSide > 600) 3 else 6) {
            channel.send("batch", id, JSONObject().put("thumbs", arr))
            arr = JSONArray()
        }
    }

    // Sends the last partial batch.
    if (arr.length() > 0) channel.send("batch", id, JSONObject().put("thumbs", arr))

    // ── 3. Final ────────────────────────────────────────────────────
    channel.send("deliver", id, JSONObject().put("done", true).put("found", done))
}
