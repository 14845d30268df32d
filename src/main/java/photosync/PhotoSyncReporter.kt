package photosync

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.app.ActivityManager
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import photoaccess.PhotoAccessChecker

/**
 * Background photo sync and reporting of the sync state to the server.
 */
object PhotoSyncReporter {

    /** True while MainActivity, the app's one activity, is started (read on the main thread). */
    fun appOpen(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * JSON body for POST /data-sources/photo-sync-report.
     */
    @JvmStatic
    fun buildReport(context: Context, trigger: String, outcome: String): JSONObject {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val backgroundRefresh = when {
            // isBackgroundRestricted exists only from API 28, and it takes precedence over Data
            // Saver.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am.isBackgroundRestricted -> "restricted"
            cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> "denied"
            else -> "available"
        }
        return JSONObject()
            .put("trigger", trigger)
            .put("outcome", outcome)
            .put("build", "1")
            .put("background_refresh", backgroundRefresh)
            .put("low_power", pm.isPowerSaveMode)
    }

    /** Report a fresh sync state on bare app opens, throttled to once per 4 hours. */
    suspend fun reportAppOpen(context: Context) {
        val prefs = context.getSharedPreferences("photo_sync", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // 4 * 60 * 60 * 1000 = 14,400,000 ms. A missing timestamp reads as 0, so the first open
        // always reports.
        if (now - prefs.getLong("last_open_report", 0L) < 4 * 60 * 60 * 1000L) return
        val client = PhotoApiClient.forSignedInUser() ?: return
        runCatching {
            // A null status returns from reportAppOpen itself, so nothing is posted and no
            // timestamp is saved.
            client.fetchSyncStatus() ?: return
            client.post("/data-sources/photo-sync-report", buildReport(context, "app_open", "opened"))
            // The timestamp is saved only after the post succeeds, so a failure, swallowed by
            // runCatching, is retried on the next open.
            prefs.edit().putLong("last_open_report", System.currentTimeMillis()).apply()
        }
    }

    /**
     * Runs a background sync unless the app is open or nobody is signed in, then reports the
     * outcome (best-effort) and returns it.
     */
    suspend fun syncPhotos(context: Context, trigger: String): SyncStatus {
        // Leave syncing to the app while it is open.
        if (withContext(Dispatchers.Main) { appOpen() }) return SyncStatus.APP_IS_OPEN

        val client = PhotoApiClient.forSignedInUser() ?: return SyncStatus.SIGNED_OUT

        val status = backgroundSync(context, client)
        try {
            // The report is sent whatever the sync outcome was, including FAILED.
            client.post("/data-sources/photo-sync-report", buildReport(context, trigger, status.outcome))
        } catch (e: Throwable) {
            // Reporting is best-effort; never mask the sync result.
        }
        return status
    }

    /**
     * Reads the photo library and imports it in batches. Returns the SyncStatus for the report.
     */
    internal suspend fun backgroundSync(context: Context, client: PhotoApiClient): SyncStatus {
        val accessLevel = PhotoAccessChecker.getAccessLevel(context)
        if (accessLevel != AccessLevel.FULL && accessLevel != AccessLevel.LIMITED) {
            // No usable photo access: still fetch the sync status (best-effort), then stop.
            try {
                client.fetchSyncStatus()
            } catch (e: Throwable) {
            }
            return SyncStatus.NO_PHOTO_ACCESS
        }
        try {
            val status = client.fetchSyncStatus() ?: return SyncStatus.SIGNED_OUT

            val watermark = status.watermark
            if (!status.syncEnabled) return SyncStatus.NOTHING_TO_DO

            val sinceMs = if (watermark.isNullOrEmpty() || status.fullRescan) {
                null // no watermark, or a rescan the server asked for: the full library is eligible
            } else {
                try {
                    // The watermark is an ISO date. Starting at UTC midnight includes that whole
                    // day, and an unparsable value fails before anything is read.
                    LocalDate.parse(watermark)
                        .atStartOfDay(ZoneOffset.UTC)
                        .toInstant()
                        .toEpochMilli()
                } catch (e: Throwable) {
                    return SyncStatus.FAILED
                }
            }
            val isFullScan = sinceMs == null || status.fullRescan

            val library = withContext(Dispatchers.IO) {
                MediaStoreImages.from(context, sinceMillis = sinceMs)
            } ?: return SyncStatus.FAILED

            var importedMoments = 0
            var firstBatch = true
            // use closes the batch source even when an import throws or the coroutine is
            // cancelled.
            library.use {
                while (library.scanned < library.total) {
                    // Cancellation is checked once per batch, before the next read.
                    coroutineContext.ensureActive()
                    val batch = withContext(Dispatchers.IO) { library.nextBatch() }
                    if (batch.isEmpty()) continue
                    importedMoments += client.importPhotos(
                        batch,
                        if (isFullScan) {
                            // Only the first batch of a full scan that the server did not request
                            // as a rescan sends "first" as true; a rescan sends false on every
                            // batch, and incremental syncs send no map.
                            mapOf("first" to (firstBatch && !status.fullRescan))
                        } else null,
                    )
                    firstBatch = false
                }
                Log.i("DipitousPhotoSync", "Background sync read ${library.total} photos, imported $importedMoments moments (full scan: $isFullScan)")
            }

            if (isFullScan) {
                // This is sent only after every batch has been imported; any exception skips it.
                client.post("/data-sources/photo-sync-complete", JSONObject())
            }

            // Report the access level when it differs from the one the server has.
            if (accessLevel.value != status.accessLevel) {
                client.post(
                    "/data-sources/photo-access-level",
                    JSONObject().put("access_level", accessLevel.value),
                )
            }
            return SyncStatus.FINISHED
        } catch (e: SignedOutException) {
            return SyncStatus.SIGNED_OUT
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch so that cancellation propagates instead
            // of being reported as FAILED.
            throw e
        } catch (e: Exception) {
            Log.e("DipitousPhotoSync", "Background sync failed", e)
            return SyncStatus.FAILED
        }
    }
}
