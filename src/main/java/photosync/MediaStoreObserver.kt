package photosync

import android.database.ContentObserver
import android.os.Handler

/** Watches the photo library and runs [onNewPhoto] on [handler]'s thread when it changes. */
class MediaStoreObserver(private val onNewPhoto: Runnable, handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        onNewPhoto.run()
    }
}
