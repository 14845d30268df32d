// Stand-in for the device's MediaStore provider (authority "media"), which Robolectric does not
// have: it keeps the photos a test adds and the files the app saves to Downloads (rows and file
// contents) in in-memory SQLite tables, answers queries with their own selection, serves and takes
// the files, and reports each new photo.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.media.ExifInterface
import android.provider.MediaStore
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Robolectric

class MediaStoreImagesProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, datetaken INTEGER)")
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, relative_path TEXT)")
        return true
    }

    /** Adds a photo taken at [takenAt] (epoch ms) with its file's bytes, tells observers, returns its URI. */
    fun addImage(name: String, takenAt: Long, bytes: ByteArray): Uri {
        val values = ContentValues()
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, takenAt)
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values))
        file(uri).writeBytes(bytes)
        context!!.contentResolver.notifyChange(uri, null)
        return uri
    }

    /** A photo's URI narrows the query to that photo. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
            ?: return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        val where = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return db.query(table(uri), projection, where, arrayOf(id.toString()) + selectionArgs.orEmpty(), null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every URI, Downloads rows included, reports image/jpeg here; the platform provider gives
     * each item's own MIME type.
     */
    override fun getType(uri: Uri): String = "image/jpeg"

    /** Saving into Downloads: the row now, the bytes through [openFile]. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Only Downloads takes inserts here; the platform provider also takes new image, video and
        // audio rows.
        if (table(uri) != "downloads") throw UnsupportedOperationException()
        return ContentUris.withAppendedId(uri, db.insert("downloads", null, values))
    }

    /**
     * Updates and deletes are refused here, though the platform provider supports both.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()

    private fun table(uri: Uri) = if ("downloads" in uri.pathSegments) "downloads" else "images"

    private fun file(uri: Uri) = File(context!!.cacheDir, "media-" + table(uri) + "-" + ContentUris.parseId(uri))

    companion object {
        /** Registers a fresh provider under "media" in the test's application. */
        fun install(): MediaStoreImagesProvider =
            Robolectric.setupContentProvider(MediaStoreImagesProvider::class.java, MediaStore.AUTHORITY)

        /** A real JPEG, geotagged at [lat]°30' N 2°30' E when [lat] is given. */
        fun jpeg(lat: Int? = null): ByteArray {
            val file = File.createTempFile("photo", ".jpg")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            if (lat != null) ExifInterface(file.path).apply {
                setAttribute(ExifInterface.TAG_GPS_LATITUDE, "$lat/1,30/1,0/1")
                setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "2/1,30/1,0/1")
                setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
                saveAttributes()
            }
            return file.readBytes()
        }
    }
}
