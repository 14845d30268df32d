// Stand-in for the device's Health Connect service (android.health.connect.HealthConnectManager),
// which Robolectric lacks. serve() publishes the "healthconnect" system service (through
// HealthConnectServiceManager), so that HealthConnectClient reports Health Connect available and
// getOrCreate works at SDK 34+, grants the app the Health Connect permissions a test gives, and
// stores the exercise sessions a test gives as the client writes them to the platform;
// readRecords answers from those sessions within the request's time range, a page at a time.
package app.health

import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import android.os.Process
import androidx.health.connect.client.impl.platform.records.toPlatformRecord
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {

    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) {
        // Only filter requests with an instant range are served; an ID request or a local-time
        // range fails this cast, though the platform accepts both.
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val range = filters.timeRangeFilter as TimeInstantRangeFilter
        // Sessions match on their start time and are served oldest first; the page token is the
        // position of the next page's first session, -1 when there is none.
        val matching = sessions.filter {
            // The request's data-origin filter and its ascending flag are never read here, unlike
            // the platform, which honours both.
            request.recordType.isInstance(it) && !it.startTime.isBefore(range.startTime) &&
                it.startTime.isBefore(range.endTime)
        }.sortedBy { it.startTime }
        val from = if (filters.pageToken == -1L) 0 else filters.pageToken.toInt()
        val next = from + filters.pageSize
        @Suppress("UNCHECKED_CAST")
        val page = matching.subList(from, minOf(next, matching.size)) as List<T>
        val response = ReadRecordsResponse(page, if (next < matching.size) next.toLong() else -1L)
        executor.execute { callback.onResult(response) }
    }

    companion object {
        private val sessions = mutableListOf<ExerciseSessionRecord>()

        /**
         * Starts the Health Connect service holding [workouts] and nothing else, with the app's
         * [granted] Health Connect permissions granted as the permission screen grants them.
         */
        fun serve(granted: Set<String>, workouts: List<androidx.health.connect.client.records.ExerciseSessionRecord>) {
            val app = RuntimeEnvironment.getApplication()
            // A grant shows both in the package's permission flags, which HealthConnectClient
            // reads, and to checkSelfPermission, which the permission request contract reads.
            shadowOf(app).grantPermissions(*granted.toTypedArray())
            for (permission in granted) {
                app.packageManager.grantRuntimePermission(app.packageName, permission, Process.myUserHandle())
            }
            sessions.clear()
            workouts.mapTo(sessions) { it.toPlatformRecord() as ExerciseSessionRecord }
            HealthConnectServiceManager.servedTo = app
        }
    }
}
