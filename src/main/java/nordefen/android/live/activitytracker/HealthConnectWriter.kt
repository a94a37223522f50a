/*
 * Turns a finished workout into Health Connect records and inserts them in one batch, after
 * checking that the SDK is available and which write permissions are granted. An exercise session
 * record is added on every write that passes those checks. A GPS route can be attached to the
 * session, and separate distance and steps records covering the same interval can be added, each
 * only when its data and its permission are present. Callers request the permission set exposed
 * here from the user, and missingPermissions reports which of them are still ungranted.
 */
package nordefen.android.live.activitytracker

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a finished workout, with optional distance, steps and GPS route, into Health Connect.
 */
class HealthConnectWriter(context: Context) {
    private val appContext = context.applicationContext

    val writeExercisePermission: String =
        HealthPermission.getWritePermission(ExerciseSessionRecord::class)
    /**
     * Given as a literal string, unlike the other three permissions, which are derived from their
     * record classes.
     */
    val writeRoutePermission: String = "android.permission.health.WRITE_EXERCISE_ROUTE"
    val writeDistancePermission: String =
        HealthPermission.getWritePermission(DistanceRecord::class)
    val writeStepsPermission: String =
        HealthPermission.getWritePermission(StepsRecord::class)

    /**
     * The set that missingPermissions is measured against and that callers can request in one go.
     */
    val writePermissions: Set<String> =
        setOf(
            writeExercisePermission,
            writeRoutePermission,
            writeDistancePermission,
            writeStepsPermission,
        )

    fun isAvailable(): Boolean =
        HealthConnectClient.getSdkStatus(appContext) == HealthConnectClient.SDK_AVAILABLE

    /**
     * Returns an empty set both when Health Connect is unavailable and when reading fails, so
     * callers cannot tell either case apart from nothing being granted.
     */
    suspend fun grantedPermissions(): Set<String> {
        if (!isAvailable()) return emptySet()
        return try {
            HealthConnectClient.getOrCreate(appContext)
                .permissionController
                .getGrantedPermissions()
        } catch (e: Exception) {
            Log.w(TAG, "Cannot read Health Connect permissions", e)
            emptySet()
        }
    }

    /**
     * Also empty when Health Connect is unavailable, so an empty result alone does not mean
     * everything is granted. If reading fails while the SDK is available, all four permissions
     * come back as missing.
     */
    suspend fun missingPermissions(): Set<String> {
        if (!isAvailable()) return emptySet()
        return writePermissions - grantedPermissions()
    }

    /**
     * Writes the workout. Returns true if records were written.
     * Route points are included only when [includeRoute] is set and permitted.
     */
    suspend fun write(data: WorkoutConfirmationData, includeRoute: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Preconditions that fail here return false. The permission read below and
            // insertRecords are not wrapped in try, so their exceptions reach the caller.
            if (!isAvailable()) {
                Log.d(TAG, "Health Connect unavailable, skipping write")
                return@withContext false
            }
            val client = HealthConnectClient.getOrCreate(appContext)
            val granted = client.permissionController.getGrantedPermissions()
            // The exercise permission gates the whole write: without it, no distance or steps
            // record is written either, even if those permissions are granted.
            if (writeExercisePermission !in granted) {
                Log.d(TAG, "Health Connect exercise write not granted, skipping write")
                return@withContext false
            }

            val start = Instant.ofEpochMilli(data.startTimeMs)
            val end = Instant.ofEpochMilli(data.endTimeMs)
            // Rejects zero-length or reversed intervals; for example, start and end both at 1000
            // ms return false before anything is built.
            if (!end.isAfter(start)) return@withContext false
            val zone = ZoneId.systemDefault()
            // Offsets are looked up separately for each end, so a workout that crosses a
            // daylight-saving change records the correct offset at start and at end.
            val startOffset = zone.rules.getOffset(start)
            val endOffset = zone.rules.getOffset(end)

            val route: ExerciseRoute? =
                if (includeRoute && writeRoutePermission in granted) {
                    // Points are filtered against the workout's start and end times. If none
                    // remain, the session is written with no route rather than an empty one.
                    val points =
                        RouteRecorder.filterForHealthConnect(
                            data.locations,
                            data.startTimeMs,
                            data.endTimeMs,
                        )
                    if (points.isEmpty()) {
                        null
                    } else {
                        ExerciseRoute(
                            points.map { point ->
                                ExerciseRoute.Location(
                                    time = Instant.ofEpochMilli(point.timeMs),
                                    latitude = point.latitude,
                                    longitude = point.longitude,
                                    horizontalAccuracy = point.horizontalAccuracy?.let {
                                        Length.meters(it.toDouble())
                                    },
                                    verticalAccuracy = null,
                                    altitude = point.altitude?.let { Length.meters(it) },
                                )
                            },
                        )
                    }
                } else {
                    null
                }

            val records = mutableListOf<Record>()

            // The client record ids share the workout's originalId, and the distance and steps
            // records get distinct suffixes, so the three ids stay apart.
            records.add(
                ExerciseSessionRecord(
                    startTime = start,
                    startZoneOffset = startOffset,
                    endTime = end,
                    endZoneOffset = endOffset,
                    exerciseType = data.type.healthConnectType,
                    title = data.title,
                    notes = null,
                    metadata = metadata("nordefen-workout-${data.originalId}"),
                    segments = emptyList(),
                    laps = emptyList(),
                    exerciseRoute = route,
                ),
            )

            // Distance is written only when it is positive, the activity type tracks distance, and
            // the permission is granted; a distanceMeters of 0.0 skips the record.
            if (
                data.distanceMeters > 0.0 &&
                ActivityMetricsConfiguration.tracksDistance(data.type) &&
                writeDistancePermission in granted
            ) {
                records.add(
                    DistanceRecord(
                        startTime = start,
                        startZoneOffset = startOffset,
                        endTime = end,
                        endZoneOffset = endOffset,
                        distance = Length.meters(data.distanceMeters),
                        metadata = metadata("nordefen-workout-${data.originalId}-distance"),
                    ),
                )
            }

            // A step count of zero or below adds no steps record.
            if (data.steps >= 1 && writeStepsPermission in granted) {
                records.add(
                    StepsRecord(
                        startTime = start,
                        startZoneOffset = startOffset,
                        endTime = end,
                        endZoneOffset = endOffset,
                        count = data.steps.toLong(),
                        metadata = metadata("nordefen-workout-${data.originalId}-steps"),
                    ),
                )
            }

            // All collected records go in one call, the session first.
            val response = client.insertRecords(records)
            Log.d(
                TAG,
                "Health Connect: wrote ${response.recordIdsList.size} records " +
                    "(route points: ${route?.route?.size ?: 0})",
            )
            // Returns true once the insert returns; the number of ids returned is only logged, not
            // checked.
            true
        }

    /**
     * Marks each record as actively recorded on a phone-type device.
     */
    private fun metadata(clientRecordId: String): Metadata =
        Metadata.activelyRecorded(
            device = Device(type = Device.TYPE_PHONE),
            clientRecordId = clientRecordId,
        )

    companion object {
        private const val TAG = "ActivityTracker"
    }
}
