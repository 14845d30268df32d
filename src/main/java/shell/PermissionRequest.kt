/*
 * Runs one runtime-permission request as a suspend function: under the activity's lock it parks a
 * deferred that the launcher's answer can complete, launches the request and waits for that
 * answer.
 */
package shell

import com.ixnomex.dipitous.MainActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Asks for runtime permissions one request at a time and returns each permission's answer. */
class PermissionRequest(
    private val activity: MainActivity,
    private val permissions: Array<String>,
) : suspend (CoroutineScope) -> Map<String, Boolean> {
    /**
     * The lock serialises requests, so the activity's single pendingPermissions slot never holds
     * two deferreds at once.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, Boolean> =
        activity.permissionLock.withLock {
            val results = CompletableDeferred<Map<String, Boolean>>()
            activity.pendingPermissions = results
            try {
                activity.permissionsLauncher.launch(permissions)
                results.await()
            } finally {
                // Cleared whether await returns or is cancelled, and before the lock is released,
                // so the next request starts with an empty slot.
                activity.pendingPermissions = null
            }
        }
}
