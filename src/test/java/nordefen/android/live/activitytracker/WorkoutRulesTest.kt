/*
 * Checks the rules behind route recording, elapsed-time restore, step counting, formatting,
 * confirmation JSON, the choice of foreground service type and Health Connect writes. Each test
 * calls one component directly with fixed inputs, so every expected number can be traced by hand.
 * The Robolectric application context supplies permissions, the step sensor and, through
 * ShadowHealthConnectManager, the Health Connect store.
 */
package nordefen.android.live.activitytracker

import android.Manifest
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.StepsRecord
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import nordefen.android.live.shadows.ShadowHealthConnectManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The rules the tracker's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WorkoutRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Distances here are latitude differences, in metres. */
    private fun recorder() = RouteRecorder(workoutStartMs = 1_000) { a, b -> abs(b.latitude - a.latitude) }
    /**
     * A fix m metres north of the origin, as the recorder measures it, at time t, with 5 m
     * accuracy unless given.
     */
    private fun p(m: Double, t: Long, acc: Float? = 5f, speed: Float? = null) = RoutePoint(m, 0.0, t, horizontalAccuracy = acc, speed = speed)

    @Test
    fun routeRecorderKeepsOnlyPlausibleFixes() {
        val r = recorder()
        // Compared with workoutStartMs 1,000, so 999 is too early.
        assertFalse("before the start", r.offer(p(0.0, 999)))
        assertFalse("no accuracy", r.offer(p(0.0, 1_000, acc = null)))
        assertFalse("inaccurate", r.offer(p(0.0, 1_000, acc = 51f)))
        // The first fix has no predecessor, so its low speed does not reject it.
        assertTrue("the first fix anchors even when still", r.offer(p(0.0, 1_000, speed = 0f)))
        // 20 m in 1 s would be plausible, but the reported 0.1 m/s marks the fix as standing
        // still.
        assertFalse("standing still", r.offer(p(20.0, 2_000, speed = 0.1f)))
        // Moving 7 m stays inside the 8 m accuracy.
        assertFalse("jitter within the accuracy", r.offer(p(7.0, 2_000, acc = 8f)))
        // 120 m in 2 s is 60 m/s.
        assertFalse("60 m/s", r.offer(p(120.0, 3_000)))
        assertFalse("no time passed", r.offer(p(20.0, 1_000)))
        // 20 m in 2 s is 10 m/s and is kept. The next fix adds 15 m in 3 s, so the total is 20 +
        // 15 = 35.
        assertTrue(r.offer(p(20.0, 3_000)))
        assertTrue(r.offer(p(35.0, 6_000, speed = 3f)))
        assertEquals(35.0, r.totalDistanceMeters, 0.0)

        assertEquals("the reported speed while fresh", 3.0, r.instantSpeed(6_000), 0.0)
        assertFalse(r.offer(p(35.0, 7_000, speed = 0.05f)))
        // One second on, the reported 3 m/s is no longer used. The last two kept points give 15 m
        // / 3 s = 5 m/s, and the rejected fix at 7,000 changes nothing.
        assertEquals("else distance over time of the newest two", 5.0, r.instantSpeed(7_000), 0.0)
        // 15,001 ms after the newest kept fix, the speed falls to zero.
        assertEquals("stale", 0.0, r.instantSpeed(6_000 + 15_001), 0.0)

        // Restoring applies the start-time rule, so the 500 ms point is dropped. Distance is then
        // recounted from the rest: 30 − 10 = 20.
        r.restore(listOf(p(0.0, 500), p(10.0, 1_000), p(30.0, 2_000)))
        assertEquals(listOf(1_000L, 2_000L), r.points.map { it.timeMs })
        assertEquals(20.0, r.totalDistanceMeters, 0.0)
    }

    @Test
    fun healthConnectRouteKeepsAccurateIncreasingPointsInTheWorkout() {
        val points = listOf(p(0.0, 1_000), p(1.0, 1_500, acc = null), p(2.0, 1_600, acc = 60f), p(3.0, 2_000),
            p(4.0, 2_000), p(5.0, 1_900), p(6.0, 5_001), p(7.0, 900))
        // Within 1,000 to 5,000, these are dropped: 1,500 for lacking accuracy, 1,600 for its 60 m
        // accuracy, the second 2,000 for repeating a time, 1,900 for going back, 5,001 for passing
        // the end, and 900 for coming before the start.
        assertEquals(listOf(1_000L, 2_000L), RouteRecorder.filterForHealthConnect(points, 1_000, 5_000).map { it.timeMs })
    }

    @Test
    fun restoredElapsedTimeRunsOnOnlyWhileActive() {
        // Saved at 100,000 with 10,000 elapsed, an active workout gains the 5,000 ms since:
        // 15,000. An inactive one keeps 10,000, and a clock now behind the save time adds nothing.
        assertEquals(15_000, WorkoutStateStore.restoredElapsedMs(10_000, 100_000, isActive = true, nowMs = 105_000))
        assertEquals(10_000, WorkoutStateStore.restoredElapsedMs(10_000, 100_000, isActive = false, nowMs = 105_000))
        assertEquals("clock skew", 10_000, WorkoutStateStore.restoredElapsedMs(10_000, 100_000, isActive = true, nowMs = 90_000))
    }

    @Test
    fun stepsCountFromTheBaselineAcrossACounterReset() {
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        val steps = StepTracker(context)
        fun counter(value: Float) = steps.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).setTimestamp(0L).build())
        // No saved baseline and no earlier steps, so the first reading, 1,000, becomes the
        // baseline.
        steps.start(null, 0)
        counter(1_000f)
        counter(1_010f)
        assertEquals(10, steps.currentSteps)
        counter(4f) // the device rebooted: the count goes on from 10
        counter(9f)
        assertEquals(15, steps.currentSteps)
        val baseline = steps.baseline!!
        // After the drop, the baseline moves to counter 4 with 10 steps carried, so 9 gives 10 +
        // (9 − 4) = 15.
        assertEquals(4f to 10, baseline.counterAtStart to baseline.offsetSteps)

        val restored = StepTracker(context)
        // Restored at 50 steps over a baseline of 1,000 with no offset. A reading of 1,020 alone
        // would give 20, and the count stays at 50.
        restored.start(WorkoutStateStore.StepBaseline(1_000f, baseline.bootCount, 0), 50)
        restored.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(1_020f)).setTimestamp(0L).build())
        assertEquals("never below the restored count", 50, restored.currentSteps)
    }

    @Test
    fun formatting() {
        // 90,061,000 ms is 25 h 1 min 1 s, so hours run past 24; a negative time shows as zero.
        assertEquals("25:01:01", WorkoutFormatter.formatTime(90_061_000))
        assertEquals("00:00:00", WorkoutFormatter.formatTime(-5))
        // Matches 300 s per km turned into 482.8 s per mile, with the seconds cut to 8:02 rather
        // than rounded; a zero pace shows dashes.
        assertEquals("8:02", WorkoutFormatter.formatPace(300.0, imperial = true))
        assertEquals("--:--", WorkoutFormatter.formatPace(0.0, imperial = false))
        // 2.5 m/s × 3.6 = 9.00 km/h, and 1,609.34 m is one mile.
        assertEquals("9.00", WorkoutFormatter.formatSpeed(2.5, imperial = false))
        assertEquals("1.00", WorkoutFormatter.formatDistance(1_609.34, imperial = true))
    }

    @Test
    fun pendingConfirmationSurvivesItsJson() {
        val data = WorkoutConfirmationData("Walk", WorkoutType.WALKING, "walking", 1_000, 61_000, 60.0, 120.5, 0.0, 80,
            listOf(RoutePoint(59.0, 18.0, 2_000, altitude = 12.0, horizontalAccuracy = 4f, speed = 1.5f)))
        assertEquals(data, WorkoutConfirmationData.fromJson(data.toJson()))
        // The type is matched exactly, so Walking with a capital gives null rather than a default.
        assertNull("unknown type", WorkoutConfirmationData.fromJson(data.toJson().put("type", "Walking")))
        // A missing end time makes fromJson return null instead of throwing.
        assertNull("no end time", WorkoutConfirmationData.fromJson(JSONObject().put("type", "walking").put("startTimeMs", 1)))
    }

    @Test
    fun serviceTypesFollowPermissionsAndTheWorkout() {
        val app = shadowOf(context)
        // Permissions granted on the shadow application add up, so each later line sees all
        // earlier grants. With none granted, a running workout only gets the notification.
        assertEquals(TrackingMode.NotificationOnly, ForegroundServiceTypeResolver.resolve(context, WorkoutType.RUNNING, true))
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(TrackingMode.Service(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION),
            ForegroundServiceTypeResolver.resolve(context, WorkoutType.RUNNING, true))
        // Location permission does not help a type without distance.
        assertEquals("no distance on a yoga mat", TrackingMode.NotificationOnly, ForegroundServiceTypeResolver.resolve(context, WorkoutType.YOGA, true))
        assertEquals(TrackingMode.NotificationOnly, ForegroundServiceTypeResolver.resolve(context, WorkoutType.RUNNING, false))
        app.grantPermissions(Manifest.permission.BODY_SENSORS)
        // With body sensors also granted, yoga gets the health service type.
        assertEquals(TrackingMode.Service(ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH), ForegroundServiceTypeResolver.resolve(context, WorkoutType.YOGA, true))
    }

    @Test
    fun healthConnectWriteNeedsTheExercisePermissionAndAddsWhatIsGranted() = runBlocking {
        ShadowHealthConnectManager.install()
        val writer = HealthConnectWriter(context)
        val data = WorkoutConfirmationData("Walk", WorkoutType.WALKING, "walking", 1_000, 61_000, 60.0, 0.0, 0.0, 80,
            listOf(RoutePoint(59.0, 18.0, 2_000, horizontalAccuracy = 4f)))
        // With no Health Connect permission at all, the write is refused.
        assertFalse(writer.write(data, includeRoute = true))
        ShadowHealthConnectManager.grant(writer.writeExercisePermission, writer.writeStepsPermission)
        // Start and end are both 1,000, and a zero-length session is refused.
        assertFalse("no time passed", writer.write(data.copy(endTimeMs = 1_000), includeRoute = true))
        assertTrue(writer.write(data, includeRoute = true))
        val records = ShadowHealthConnectManager.records()
        // One session and one steps record come from the two granted permissions.
        assertEquals(listOf(ExerciseSessionRecord::class.java, StepsRecord::class.java), records.map { it.javaClass })
        assertNull("no route without its permission", (records[0] as ExerciseSessionRecord).route)
        // Only the permissions still lacking are listed: the route and distance ones.
        assertEquals(setOf(writer.writeRoutePermission, writer.writeDistancePermission), writer.missingPermissions())
    }
}
