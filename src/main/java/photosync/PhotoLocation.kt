package photosync

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.time.Instant
import org.json.JSONObject

/**
 * A photo and where it was taken: [id] is "ms:<MediaStore id>" for library photos (null for a
 * picker's photo), [takenAt] is in epoch milliseconds, and the coordinates come from the EXIF.
 */
class PhotoLocation(
    val id: String?,
    val filename: String?,
    val takenAt: Long?,
    val latitude: Double?,
    val longitude: Double?,
) {
    /** Absent values are left out. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("filename", filename)
        .put("takenAt", takenAt?.let { Instant.ofEpochMilli(it).toString() })
        .put("lat", latitude)
        .put("lng", longitude)

    companion object {
        /** Reads a photo's name and time from its provider and its location from its EXIF. */
        fun read(context: Context, uri: Uri): PhotoLocation {
            var filename: String? = null
            var takenAt: Long? = null
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN),
                null,
                null,
                null,
            )?.use { c ->
                if (c.moveToFirst()) {
                    filename = c.getString(0)
                    takenAt = if (c.isNull(1)) null else c.getLong(1)
                }
            }
            return read(context, uri, null, filename, takenAt)
        }

        /**
         * The EXIF location is read from the original file, which needs ACCESS_MEDIA_LOCATION from
         * Android 10; without it, or without GPS tags, the photo has no coordinates.
         */
        fun read(context: Context, uri: Uri, id: String?, filename: String?, takenAt: Long?): PhotoLocation {
            val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.setRequireOriginal(uri) else uri
            val latLong = FloatArray(2)
            val located = runCatching {
                context.contentResolver.openInputStream(original)?.use { ExifInterface(it).getLatLong(latLong) } == true
            }.getOrDefault(false)
            return PhotoLocation(
                id,
                filename,
                takenAt,
                if (located) latLong[0].toDouble() else null,
                if (located) latLong[1].toDouble() else null,
            )
        }
    }
}
