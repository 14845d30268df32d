// Stand-in for Google Play services' runnable that GoogleApiManager posts when a service binding
// is reported: a failed outcome goes on to the sign-in failure handling.
package tasks

import com.google.android.gms.common.ConnectionResult
import photos.PhotoPickerBridge

class BindingRunnable(private val bridge: PhotoPickerBridge, private val result: ConnectionResult) : Runnable {
    override fun run() {
        if (!result.isSuccess) {
            bridge.onSignInFailed(result)
        }
    }
}
