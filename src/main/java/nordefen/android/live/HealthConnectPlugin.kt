/*
 * Exposes Health Connect reads to a Capacitor web layer. Each plugin method launches a coroutine
 * on the activity's lifecycle scope, reads through the lazily created client, converts the results
 * into JSON arrays, and then resolves or rejects the call. Sleep sessions are reduced to one
 * longest-sleep figure per local day, heart-rate samples are read in day-sized windows, and
 * workout routes come back with a status string. A changes token for exercise sessions is written
 * to shared preferences by initializeChangesToken and read back by getDeletedActivities, so
 * deletions can only be reported after a token has been stored.
 */
package nordefen.android.live

import android.content.Context
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

/**
 * The token writer and reader must use the same preferences name and key, or a stored token will
 * not be found by a later call.
 */
private const val SHARED_PREFS_NAME = "HealthConnectPluginPrefs"

private const val KEY_EXERCISE_CHANGES_TOKEN = "exerciseChangesToken"

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {
    /**
     * The client is created on first use from the application context, so it does not hold on to
     * the activity.
     */
    internal val healthConnectClient by lazy { HealthConnectClient.getOrCreate(context.applicationContext) }

    private val permissionContract by lazy { PermissionController.createRequestPermissionResultContract() }

    @PluginMethod
    fun getSleepActivity(call: PluginCall) {
        // The work runs on the activity's lifecycle scope, so it is cancelled when the activity is
        // destroyed.
        getActivity().lifecycleScope.launch {
            try {
                // A missing argument throws here, and the catch below turns it into a rejected
                // call carrying this message.
                val startTime = Instant.ofEpochMilli(call.getLong("startTime") ?: throw IllegalArgumentException("Missing argument startTime"))
                val endTime = Instant.ofEpochMilli(call.getLong("endTime") ?: throw IllegalArgumentException("Missing argument endTime"))
                val request = ReadRecordsRequest(
                    recordType = SleepSessionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
                )
                val response = healthConnectClient.readRecords(request)

                // Longest sleep per day, keyed by the start of the day the session ended
                val dailySleepBuckets = mutableMapOf<Instant, Int>()
                for (record in response.records) {
                    val sessionStart = record.startTime
                    val sessionEnd = record.endTime
                    val totalDuration = Duration.between(sessionStart, sessionEnd)
                    // Rounds up to whole minutes, so 7h 30m 20s becomes 451.
                    val totalMinutes = ceil(totalDuration.toMillis() / 60_000.0).toInt()

                    // Each session is bucketed at local midnight of the day it ended, in the
                    // device zone, so a 23:00–07:00 sleep counts for the morning's day.
                    val bucketInstant = sessionEnd
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .atStartOfDay(ZoneId.systemDefault())
                        .toInstant()

                    var awakeDuration = 0
                    for (stage in record.stages) {
                        if (stage.stage == SleepSessionRecord.STAGE_TYPE_AWAKE ||
                            stage.stage == SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED ||
                            stage.stage == SleepSessionRecord.STAGE_TYPE_OUT_OF_BED
                        ) {
                            // Awake time is summed in milliseconds as an Int, so a single stage or
                            // total must stay below about 24.8 days.
                            awakeDuration += Duration.between(stage.startTime, stage.endTime).toMillis().toInt()
                        }
                    }

                    // Awake time is rounded up on its own, so 90,001 ms of awake stages costs 2
                    // minutes.
                    val awakeMinutes = if (awakeDuration == 0) 0 else ceil(awakeDuration / 60_000.0).toInt()

                    // For example, 480 total minutes minus 35 awake gives 445, which is logged as
                    // 7hr 25min.
                    val sleepMinutes = totalMinutes - awakeMinutes

                    val sleepHours = sleepMinutes / 60
                    val sleepRemainingMinutes = sleepMinutes % 60

                    val localDate = sessionEnd
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()

                    Log.d(
                        "HealthConnect",
                        "getSleepActivity | date: $localDate | duration: ${sleepHours}hr ${sleepRemainingMinutes}min | awakeMinutes: $awakeMinutes | stages: ${record.stages} | metadata: ${record.metadata}"
                    )

                    val existing = dailySleepBuckets[bucketInstant] ?: 0
                    // Only the longest session per day is kept, not the sum, so a nap shorter than
                    // the night's sleep is dropped. On a tie, the first session seen stays.
                    if (sleepMinutes > existing) {
                        dailySleepBuckets[bucketInstant] = sleepMinutes
                    }
                }

				Log.d("HealthConnect", "dailySleepBuckets: $dailySleepBuckets")

				// Keys are already distinct local midnights, so each group holds one entry and the
				// result keeps the same pairs. The non-null assertion holds because groupBy never
				// builds an empty group.
				val filteredSleepBuckets = dailySleepBuckets.entries
					.groupBy { (instant, _) ->
						instant.atZone(ZoneId.systemDefault()).toLocalDate()
					}
					.mapValues { (_, entries) ->
						entries.maxByOrNull { it.value }!!
					}
					.values
					.map { it.key to it.value }
					.toMap()

				Log.d("HealthConnect", "filteredSleepBuckets: $filteredSleepBuckets")

				val sleepActivities = JSONArray()
				for ((instant, sleepMinutes) in filteredSleepBuckets) {
					val activity = JSONObject()
					try {
						// The bucket instant is written as ISO-8601 UTC text, so in a UTC+2 zone
						// local midnight appears as 22:00 of the previous day. Start and end are
						// the same instant.
						activity.put("startDate", instant.toString())
						activity.put("endDate", instant.toString())
						activity.put("value", sleepMinutes)
						sleepActivities.put(activity)
					} catch (e: JSONException) {
						e.printStackTrace()
					}
				}

				Log.d("HealthConnect", "Sleep activities: $sleepActivities")
                val result = JSObject()
                result.put("activities", sleepActivities)
                call.resolve(result)
            } catch (e: Exception) {
                Log.e("HealthConnect", "getSleepActivity: Error: ${e.message}")
                call.reject("Failed to read sleep data: ${e.message}")
            }
        }
    }

    /**
     * apply writes asynchronously. Passing null removes the stored key.
     */
    private fun storeExerciseChangesToken(token: String?) {
        val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_EXERCISE_CHANGES_TOKEN, token).apply()
    }

    /**
     * Returns null when no token has been stored yet.
     */
    private fun readExerciseChangesToken(): String? {
		val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
		return prefs.getString(KEY_EXERCISE_CHANGES_TOKEN, null)
	}

    @PluginMethod
    fun initializeChangesToken(call: PluginCall) {
        getActivity().lifecycleScope.launch {
            try {
                // The token covers only exercise session records, so later changes read with it
                // concern only those records.
                val tokenRequest = ChangesTokenRequest(setOf(ExerciseSessionRecord::class))
				val newToken = healthConnectClient.getChangesToken(tokenRequest)
                // The token is stored before resolving, so a later getDeletedActivities sees it.
                // Any earlier token is overwritten.
                storeExerciseChangesToken(newToken)
                val result = JSObject()
                result.put("token", newToken)
                call.resolve(result)
            } catch (e: Exception) {
                Log.e("HealthConnect", "initializeChangesToken: Error getting changes token: ${e.message}")
                call.reject("Failed to initialize changes token: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun getDeletedActivities(call: PluginCall) {
        getActivity().lifecycleScope.launch {
            try {
				val currentToken = readExerciseChangesToken()
				// A missing token is passed on as an empty string. Any failure from getChanges
				// lands in the catch and rejects the call.
				val response = healthConnectClient.getChanges(currentToken ?: "")

                val deletedIds = JSONArray()
                // Only deletions are reported; the token covers exercise sessions alone.
                for (change in response.changes.filterIsInstance<DeletionChange>()) {
					val entry = JSONObject()
					// Each entry carries only the id of the deleted exercise session, as an object
					// of the form {id}.
					entry.put("id", change.recordId)
                    deletedIds.put(entry)
                }

                val result = JSObject()
                result.put("activities", deletedIds)
                call.resolve(result)
            } catch (e: Exception) {
                Log.e("HealthConnect", "getDeletedActivities: Error: ${e.message}")
                call.reject("Failed to get deleted activities: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun getHeartRate(call: PluginCall) {
        getActivity().lifecycleScope.launch {
            try {
                val startTime = Instant.ofEpochMilli(call.getLong("startTime") ?: throw IllegalArgumentException("Missing argument startTime"))
                val endTime = Instant.ofEpochMilli(call.getLong("endTime") ?: throw IllegalArgumentException("Missing argument endTime"))

                val readHealthData = JSONArray()

                // Windows end at UTC midnights, because truncating an Instant to days uses UTC. A
                // start at 10:30Z first reads up to 00:00Z of the next day, and the last window is
                // capped at endTime. If startTime is not before endTime, the array stays empty.
                var start = startTime
                while (start.isBefore(endTime)) {
                    val dayEnd = start.plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS)
                    val end = if (dayEnd.isAfter(endTime)) {
                        endTime
                    } else {
                        dayEnd
                    }
                    Log.i("HealthConnect", "getHeartRate loop | start: $start | end: $end")

                    val request = ReadRecordsRequest(
						recordType = HeartRateRecord::class,
						timeRangeFilter = TimeRangeFilter.between(start, end),
                        ascendingOrder = true,
					)
                    // Windows are read in order and each one ascending, so the combined array is
                    // chronological.
                    val response = healthConnectClient.readRecords(request)
                    val jsonObjects = response.records.flatMap { record ->
                        record.samples.map { sample ->
                            JSONObject().apply {
                                // Unlike sleep, dates here are epoch milliseconds, and start and
                                // end are both the sample's own instant.
                                put("startDate", sample.time.toEpochMilli())
                                put("endDate", sample.time.toEpochMilli())
                                put("value", sample.beatsPerMinute)
                            }
                        }
                    }
                    jsonObjects.forEach { readHealthData.put(it) }

                    start = end
                }
                val result = JSObject()
                result.put("activities", readHealthData)
                call.resolve(result)
            } catch (e: Exception) {
                Log.e("HealthConnect", "getHeartRate: Error getting heart rate data: ${e.message}")
                call.reject("Failed to get heart rate data: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun getWorkoutRoute(call: PluginCall) {
        getActivity().lifecycleScope.launch {
            // The results are declared outside the try, so the call is always resolved and never
            // rejected; failures appear only as status "Error".
            val points = JSONArray()
            var status = "NoData"
            try {
                // A missing recordId or a failed read throws and ends as status "Error" with no
                // points.
                val recordId = call.getString("recordId") ?: throw IllegalArgumentException("Missing argument recordId")
                val recordResponse = healthConnectClient.readRecord(ExerciseSessionRecord::class, recordId)

                val routeResult = recordResponse.record.exerciseRouteResult
                when (routeResult) {
                    is ExerciseRouteResult.Data -> {
                        status = "Data"
                        for (location in routeResult.exerciseRoute.route) {
                            val locationObj = JSONObject().apply {
								put("lat", location.latitude)
								put("lng", location.longitude)
								put("timestamp", location.time.toEpochMilli())
								// Altitude is added only when the location has one, so "alt" may
								// be absent.
								location.altitude?.let { put("alt", it.inMeters) }
                            }
							points.put(locationObj)
                        }

                    }
                    is ExerciseRouteResult.ConsentRequired -> {
                        // No points are read when the route needs further consent.
                        status = "ConsentRequired"
                    }
                    else -> {
						status = "NoData"
					}
                }
            } catch (e: Exception) {
                Log.e("HealthConnect", "getWorkoutRoute: Error getting workout route: ${e.message}")
                status = "Error"
            }

            val result = JSObject()
            result.put("status", status)
            result.put("points", points)
            call.resolve(result)
        }
    }

    @PluginMethod
    fun checkHealthPermissions(call: PluginCall) {
        getActivity().lifecycleScope.launch {
            try {
                val grantedPermissions = healthConnectClient.permissionController.getGrantedPermissions()
                val result = JSObject()
                // Granted permissions are returned as an array of permission strings. Unlike
                // getWorkoutRoute, a failure here rejects the call.
                result.put("grantedPermissions", JSArray(grantedPermissions))
                call.resolve(result)
            } catch (e: Exception) {
                Log.e("HealthConnect", "checkHealthPermissions: Error: ${e.message}")
                call.reject("Failed to check health permissions: ${e.message}")
            }
        }
    }
}
