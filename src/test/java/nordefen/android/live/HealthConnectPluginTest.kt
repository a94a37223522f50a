/*
 * Exercises the HealthConnect plugin against the Health Connect client that
 * ShadowHealthConnectManager installs, with the permissions in granted given before each test.
 * Records go in directly through HealthConnectClient and are read back through the bridge as the
 * web layer would read them. The tests cover sleep totals per local day, heart-rate samples across
 * UTC midnight, sessions deleted after a changes token, route status per record and the granted
 * permission list. They also check the error text for missing arguments.
 */
package nordefen.android.live

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_AWAKE
import androidx.health.connect.client.records.SleepSessionRecord.Companion.STAGE_TYPE_DEEP
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import nordefen.android.live.shadows.ShadowHealthConnectManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    /**
     * Every record's start and end offset is UTC, so each ISO string below is the instant stored.
     */
    private val utc = ZoneOffset.UTC
    /**
     * Captured when the test object is built, so tearDown can restore it after a test changes the
     * default zone.
     */
    private val defaultZone = TimeZone.getDefault()
    /**
     * The seven full permission names; checkHealthPermissionsListsTheGrantedOnes expects exactly
     * this set back.
     */
    private val granted = listOf("READ_SLEEP", "WRITE_SLEEP", "READ_HEART_RATE", "WRITE_HEART_RATE", "READ_EXERCISE",
        "WRITE_EXERCISE", "WRITE_EXERCISE_ROUTE").map { "android.permission.health.$it" }

    /**
     * Install comes before grant, so each test starts from a freshly installed client holding only
     * these permissions.
     */
    @Before
    fun setUp() {
        ShadowHealthConnectManager.install()
        ShadowHealthConnectManager.grant(*granted.toTypedArray())
    }

    /**
     * Without this, the Stockholm zone set by the sleep test would stay the default for later
     * tests in the same run.
     */
    @After
    fun tearDown() = TimeZone.setDefault(defaultZone)

    private fun t(iso: String) = Instant.parse(iso)
    /**
     * The id is only the client record id; the ids the tests compare are the ones write returns.
     */
    private fun meta(id: String) = Metadata.activelyRecorded(Device(type = Device.TYPE_PHONE), id)
    /**
     * insertRecords is a suspend call, so runBlocking waits for it; the returned ids follow the
     * order of the records passed in.
     */
    private fun write(vararg records: Record): List<String> = runBlocking {
        HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication()).insertRecords(records.toList()).recordIdsList
    }
    /**
     * Options as the plugin reads them: startTime and endTime in epoch milliseconds.
     */
    private fun range(start: String, end: String) = JSONObject().put("startTime", t(start).toEpochMilli()).put("endTime", t(end).toEpochMilli())
    private fun sleep(id: String, start: String, end: String, vararg stages: SleepSessionRecord.Stage) =
        SleepSessionRecord(t(start), utc, t(end), utc, meta(id), stages = stages.toList())
    /**
     * Every session lasts 30 minutes; a null route gives a session without an exercise route.
     */
    private fun session(id: String, start: String, route: ExerciseRoute?) = ExerciseSessionRecord(
        startTime = t(start), startZoneOffset = utc, endTime = t(start).plusSeconds(1800), endZoneOffset = utc,
        exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, metadata = meta(id), exerciseRoute = route,
    )
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** The longest sleep per local day, awake stages taken off, partial minutes rounded up. */
    @Test
    fun getSleepActivityKeepsTheLongestSleepPerLocalDay() = BridgeHarness().use { app ->
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"))
        // In Stockholm summer time (UTC+2) night-1 ends on May 2 local, whose midnight is
        // 2025-05-01T22:00Z. The 60-minute nap falls on the same local day and loses to 445
        // minutes. night-2 has no stages, so it counts its full 420 minutes.
        write(
            // 7h30m30s (451 min) with 5m10s awake (6 min): 445 minutes, on the local day it ends (May 2)
            sleep("night-1", "2025-05-01T21:00:00Z", "2025-05-02T04:30:30Z",
                SleepSessionRecord.Stage(t("2025-05-01T21:00:00Z"), t("2025-05-02T01:00:00Z"), STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(t("2025-05-02T01:00:00Z"), t("2025-05-02T01:05:10Z"), STAGE_TYPE_AWAKE)),
            sleep("nap", "2025-05-02T12:00:00Z", "2025-05-02T13:00:00Z"),
            // ends at 00:30 local on May 4
            sleep("night-2", "2025-05-03T15:30:00Z", "2025-05-03T22:30:00Z"),
        )
        val days = app.data("HealthConnect", "getSleepActivity", range("2025-05-01T00:00:00Z", "2025-05-05T00:00:00Z"))
            .getJSONArray("activities").objects()
            .associate { it.getString("startDate") to it.getInt("value") }
        // Exactly two days are expected, so the nap must not appear as an entry of its own.
        assertEquals(mapOf("2025-05-01T22:00:00Z" to 445, "2025-05-03T22:00:00Z" to 420), days)

        // A request without startTime is rejected with this exact message rather than read from a
        // default.
        assertEquals("Failed to read sleep data: Missing argument startTime",
            app.error("HealthConnect", "getSleepActivity", JSONObject().put("endTime", 1L)))
    }

    /** Day chunks split on UTC midnight; every sample comes once, in order. */
    @Test
    fun getHeartRateReadsEverySampleAcrossMidnight() = BridgeHarness().use { app ->
        fun hr(id: String, vararg samples: Pair<String, Long>) = HeartRateRecord(t(samples.first().first), utc,
            t(samples.last().first).plusSeconds(1), utc, samples.map { HeartRateRecord.Sample(t(it.first), it.second) }, meta(id))
        // The records are written out of time order, and "late" has one sample on each side of UTC
        // midnight.
        write(
            hr("late", "2025-05-01T23:59:00Z" to 61L, "2025-05-02T00:00:30Z" to 62L),
            hr("morning", "2025-05-02T06:00:00Z" to 70L),
            hr("evening", "2025-05-01T20:00:00Z" to 55L),
        )
        // The range crosses UTC midnight, so the "late" record overlaps both day chunks; the
        // expected list has its samples once each.
        val samples = app.data("HealthConnect", "getHeartRate", range("2025-05-01T12:00:00Z", "2025-05-02T12:00:00Z"))
            .getJSONArray("activities").objects().map { Instant.ofEpochMilli(it.getLong("startDate")).toString() to it.getLong("value") }
        // Sorted by sample time, not by insertion order: evening comes first though it was written
        // last.
        assertEquals(listOf("2025-05-01T20:00:00Z" to 55L, "2025-05-01T23:59:00Z" to 61L, "2025-05-02T00:00:30Z" to 62L,
            "2025-05-02T06:00:00Z" to 70L), samples)
        assertEquals("Failed to get heart rate data: Missing argument endTime",
            app.error("HealthConnect", "getHeartRate", JSONObject().put("startTime", t("2025-05-01T00:00:00Z").toEpochMilli())))
    }

    /** The record ids of exercise sessions deleted since the token, and nothing else. */
    @Test
    fun getDeletedActivitiesListsSessionsDeletedSinceTheToken() = BridgeHarness().use { app ->
        val deleted = write(session("kept", "2025-05-01T08:00:00Z", null), session("gone", "2025-05-01T10:00:00Z", null))[1]
        // no token yet: nothing to report
        assertEquals(0, app.data("HealthConnect", "getDeletedActivities").getJSONArray("activities").length())
        // Records written before the token, both "kept" and "gone", must not count as changes.
        app.data("HealthConnect", "initializeChangesToken")
        // An insert after the token is a change but not a deletion, so it must not be listed.
        write(session("new", "2025-05-02T08:00:00Z", null))
        ShadowHealthConnectManager.deleteAsUser(deleted)

        val ids = app.data("HealthConnect", "getDeletedActivities").getJSONArray("activities").objects().map { it.getString("id") }
        // Only the id of the session deleted after the token is listed.
        assertEquals(listOf(deleted), ids)
    }

    /** Data with the points, NoData without a route, Error without a record id. */
    @Test
    fun getWorkoutRouteAnswersItsStatus() = BridgeHarness().use { app ->
        val route = ExerciseRoute(listOf(
            ExerciseRoute.Location(time = t("2025-05-01T08:01:00Z"), latitude = 59.33, longitude = 18.06, altitude = Length.meters(12.0)),
            ExerciseRoute.Location(time = t("2025-05-01T08:02:00Z"), latitude = 59.34, longitude = 18.07),
        ))
        // The two ids come back in the order the sessions were written: the run with a route, then
        // the gym session without one.
        val (withRoute, without) = write(session("run", "2025-05-01T08:00:00Z", route), session("gym", "2025-05-01T12:00:00Z", null))

        val data = app.data("HealthConnect", "getWorkoutRoute", JSONObject().put("recordId", withRoute))
        assertEquals("Data", data.getString("status"))
        // Compared as strings, so key order counts too; the second point has no altitude and
        // therefore no alt key.
        assertEquals(listOf(
            JSONObject().put("lat", 59.33).put("lng", 18.06).put("timestamp", t("2025-05-01T08:01:00Z").toEpochMilli()).put("alt", 12.0),
            JSONObject().put("lat", 59.34).put("lng", 18.07).put("timestamp", t("2025-05-01T08:02:00Z").toEpochMilli()),
        ).map { it.toString() }, data.getJSONArray("points").objects().map { it.toString() })
        // A record without a route still resolves successfully, with status NoData.
        assertEquals("NoData", app.data("HealthConnect", "getWorkoutRoute", JSONObject().put("recordId", without)).getString("status"))
        // A missing recordId is reported as status Error inside a successful answer, not as a
        // rejected call.
        assertEquals("Error", app.data("HealthConnect", "getWorkoutRoute").getString("status"))
    }

    /** Exactly the granted health permissions. */
    @Test
    fun checkHealthPermissionsListsTheGrantedOnes() = BridgeHarness().use { app ->
        val answer = app.data("HealthConnect", "checkHealthPermissions").getJSONArray("grantedPermissions")
        // Compared as sets, so the order of grantedPermissions does not matter.
        assertEquals(granted.toSet(), (0 until answer.length()).map { answer.getString(it) }.toSet())
    }
}
