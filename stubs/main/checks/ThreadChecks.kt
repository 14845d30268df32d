// Stand-in for Google Play services' Preconditions.checkHandlerThread.
package checks

import android.os.Handler
import android.os.Looper

object ThreadChecks {
    /** Throws IllegalStateException unless called on [handler]'s looper thread. */
    fun checkHandlerThread(handler: Handler) {
        check(Looper.myLooper() == handler.looper) { "Must be called on the handler thread" }
    }
}
