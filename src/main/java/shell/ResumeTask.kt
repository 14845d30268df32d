/*
 * A suspend task for the activity's resume that only hands the activity to
 * PhotoSyncReporter.reportAppOpen; the scope argument goes unused.
 */
package shell

import com.ixnomex.dipitous.MainActivity
import kotlinx.coroutines.CoroutineScope
import photosync.PhotoSyncReporter

/** Runs on every resume: reports the app open to the site (throttled by the reporter). */
class ResumeTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PhotoSyncReporter.reportAppOpen(activity)
    }
}
