/*
 * Reads exercise sessions from Health Connect and streams those that carry a route to a JavaScript
 * channel, each reduced to its first route point, a label, and its start and end times.
 * syncWorkouts checks availability and permissions, then hands off to sendWorkouts. sendWorkouts
 * pages through the sessions, sends batches of up to 100 and ends with a summary.
 */
package app.health

import android.os.Build
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import webbridge.JsChannel
import app.support.HealthSupport
import com.ixnomex.dipitous.MainActivity
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HealthSync(private val activity: MainActivity, private val scope: androidx.lifecycle.LifecycleCoroutineScope) {

    /**
     * Every result, batch or failure for a sync goes out through this channel, tagged with the
     * callbackID of the request.
     */
    private val bridge = JsChannel(activity, "__dipitousHealth")

    suspend fun syncWorkouts(callbackID: Int, since: Instant) {
        if (!HealthSupport.isAvailable(activity)) { bridge.fail("unavailable", callbackID); return }
        try {
            val client = HealthConnectClient.getOrCreate(activity)
            val held = client.permissionController.getGrantedPermissions()
            // The user is asked, on the main dispatcher, only when a required permission is
            // missing; refused extras from PERMISSIONS don't stop the sync, since only
            // REQUIRED_PERMISSIONS is checked below.
            val allowed = if (held.containsAll(REQUIRED_PERMISSIONS)) held else withContext(Dispatchers.Main) {
                activity.requestHealthPermissions(PERMISSIONS)
            }
            if (!allowed.containsAll(REQUIRED_PERMISSIONS)) { bridge.fail("denied", callbackID); return }

            sendWorkouts(client, callbackID, since)
        } catch (e: Exception) {
            // Any failure ends with a single fail message, including one partway through
            // sendWorkouts after some batches were already sent.
            Log.e("DipitousHealth", "Health sync failed", e); bridge.fail("Couldn't read those workouts", callbackID)
        }
    }

    suspend fun sendWorkouts(client: HealthConnectClient, callbackID: Int, since: Instant?) {
        // A null start reads every session after the epoch.
        val rangeFilter = TimeRangeFilter.after(since ?: Instant.EPOCH)
        var scanned = 0
        var found = 0
        var pageToken: String? = null
        var batch = JSONArray()
        do {
            val response = client.readRecords(
                ReadRecordsRequest(ExerciseSessionRecord::class, rangeFilter, pageToken = pageToken)
            )
            for (session in response.records) {
                scanned++
                val point = (session.exerciseRouteResult as? ExerciseRouteResult.Data)
                    ?.exerciseRoute?.route?.firstOrNull() ?: continue
                // Only sessions whose route result is data with at least one point reach here; the
                // others still count as scanned but are skipped.
                found++
                batch.put(JSONObject()
                    .put("lat", point.latitude)
                    .put("lng", point.longitude)
                    .put("name", when (session.exerciseType) {
                        // Exercise types not listed here become Workout, and 39 and 60 both map to
                        // Skate.
                        8, 9 -> "Ride"
                        32 -> "Golf"
                        37 -> "Hike"
                        39 -> "Skate"
                        46 -> "Paddle"
                        51 -> "Climb"
                        53 -> "Row"
                        56, 57 -> "Run"
                        58 -> "Sail"
                        60 -> "Skate"
                        61 -> "Ski"
                        62 -> "Snowboard"
                        64 -> "Soccer"
                        72 -> "Surf"
                        73, 74 -> "Swim"
                        76 -> "Tennis"
                        79 -> "Walk"
                        else -> "Workout"
                    })
                    .put("started_at", session.startTime.toString())
                    .put("ended_at", session.endTime.toString()))
                // Batches flush at 100 workouts: with 250 routed sessions, two batches of 100 go
                // out here and the last 50 go out after the loop. Each batch reports scanned as
                // the running total at the moment it is sent.
                if (batch.length() >= 100) {
                    bridge.send("batch", callbackID, JSONObject().put("workouts", batch).put("scanned", scanned))
                    batch = JSONArray()
                }
            }
            pageToken = response.pageToken
        } while (!pageToken.isNullOrEmpty())
        if (batch.length() > 0) {
            bridge.send("batch", callbackID, JSONObject().put("workouts", batch).put("scanned", scanned))
        }
        Log.i("DipitousHealth", "Scanned $scanned workouts, $found with a route")
        // This final message comes after all batches, even when nothing was found, and marks
        // completion with done.
        bridge.send("deliver", callbackID, JSONObject().put("scanned", scanned).put("found", found).put("done", true))
    }

    private companion object {
        val REQUIRED_PERMISSIONS: Set<String> = setOf(
            HealthPermission.getReadPermission(
                ExerciseSessionRecord::class
            )
        )
        /**
         * These are requested alongside the required read permission but are not needed to
         * proceed, and the route permission is added only on SDK 36 and above.
         */
        val PERMISSIONS: Set<String> = buildSet {
            addAll(REQUIRED_PERMISSIONS)
            add("android.permission.health.READ_HEALTH_DATA_HISTORY")
            if (Build.VERSION.SDK_INT >= 36)
                add("android.permission.health.READ_EXERCISE_ROUTES")
        }

    }

}
