package photosync

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.Closeable
import kotlin.math.roundToInt

/** Reads the device's photo library through the MediaStore images collection. */
object MediaStoreImages {
    /** The collection that is queried. */
    val contentUri: Uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

    /** The base of a single photo's URI (the collection URI plus its id). */
    val externalContentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /** Photos read in one [Batch.nextBatch]. */
    private const val BATCH_SIZE = 100

    /** A photo found by a query; [label] is its file name. */
    class Entry(val id: Long, val label: String?)

    fun queryImageEntries(resolver: ContentResolver, selection: String, args: Array<String>): List<Entry> {
        val entries = ArrayList<Entry>()
        resolver.query(
            contentUri,
            arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME),
            selection,
            args,
            null,
        )?.use { c ->
            while (c.moveToNext()) entries.add(Entry(c.getLong(0), c.getString(1)))
        }
        return entries
    }

    /**
     * Decodes the photo at a power-of-two sample size, then scales it down so that its longer side
     * (with [QueryOptions.fit]) or its shorter side is [QueryOptions.maxSide]. A smaller
     * photo is not enlarged; null when the photo can't be decoded.
     */
    fun loadBitmap(resolver: ContentResolver, uri: Uri, options: QueryOptions): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val side = if (options.fit) maxOf(bounds.outWidth, bounds.outHeight) else minOf(bounds.outWidth, bounds.outHeight)
        var sample = 1
        while (side / (sample * 2) >= options.maxSide) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val scale = options.maxSide.toFloat() / side * sample
        if (scale >= 1f) return decoded
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).roundToInt(),
            (decoded.height * scale).roundToInt(),
            true,
        )
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    /**
     * Opens a read of the photos taken since [sinceMillis] (all of them when null), oldest first;
     * null when the library can't be read.
     */
    fun from(context: Context, sinceMillis: Long?): Batch? {
        val cursor = context.contentResolver.query(
            contentUri,
            arrayOf(
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
            ),
            if (sinceMillis == null) null else "${MediaStore.Images.ImageColumns.DATE_TAKEN} >= ?",
            if (sinceMillis == null) null else arrayOf(sinceMillis.toString()),
            "${MediaStore.Images.ImageColumns.DATE_TAKEN} ASC",
        ) ?: return null
        return Batch(context, cursor)
    }

    /** Walks the query's rows a slice at a time, keeping the photos that have a location. */
    class Batch(private val context: Context, private val cursor: Cursor) : Closeable {
        val total: Int = cursor.count
        var scanned: Int = 0
            private set

        fun nextBatch(): List<PhotoLocation> {
            val located = ArrayList<PhotoLocation>()
            repeat(minOf(BATCH_SIZE, total - scanned)) {
                cursor.moveToPosition(scanned)
                scanned++
                val id = cursor.getLong(0)
                val location = PhotoLocation.read(
                    context,
                    ContentUris.withAppendedId(externalContentUri, id),
                    "ms:$id",
                    cursor.getString(1),
                    if (cursor.isNull(2)) null else cursor.getLong(2),
                )
                if (location.latitude != null) located.add(location)
            }
            return located
        }

        override fun close() = cursor.close()
    }
}
