package callbacks

import photos.PhotoPickerBridge

/** Tells the page that the photo library has a new photo. */
class ChangeCallback(private val bridge: PhotoPickerBridge) : Runnable {
    override fun run() {
        bridge.activity.runJavaScript("window.__dipitousPhotos && window.__dipitousPhotos.changed();")
    }
}
