package nordefen.android.live.activitytracker

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import java.util.concurrent.TimeUnit
import android.widget.LinearLayout
import android.widget.TextView
import nordefen.android.live.BridgeHarness
import nordefen.android.live.R
import nordefen.android.live.shadows.ShadowHealthConnectManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The app with the workout tracker as a device would run it: runtime permissions granted, GPS on (Play
 * services are absent here, so fixes come through the platform provider), a step counter.
 */
class TrackerHarness(vararg permissions: String = ALL) : AutoCloseable {
    val context = RuntimeEnvironment.getApplication()
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
    val app: BridgeHarness
    var tracker: ActivityController<WorkoutTrackerActivity>? = null
    val manager get() = WorkoutManager.getOrNull()!!
    val screen get() = tracker!!.get()

    init {
        newProcess()
        // Robolectric does not reset a custom shadow: an earlier test's Health Connect would stay installed
        ShadowHealthConnectManager.reset()
        shadowOf(context).denyPermissions(*ALL)
        shadowOf(context).grantPermissions(*permissions)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(sensors).addSensor(stepCounter)
        app = BridgeHarness()
    }

    /** Starts a workout from the web layer and opens the screen the plugin starts; the workout runs after its delay. */
    fun start(type: String, trackLocation: Boolean = true): JSONObject {
        val answer = app.data("ActivityTracker", "startWorkout", JSONObject().put("activityType", type).put("trackLocation", trackLocation))
        openTracker()
        app.advance(600)
        return answer
    }

    /** A walk of 30 m and 30 steps in 10 s. */
    fun walk() {
        start("walking")
        steps(500f)
        fix(0.0)
        fix(30.0)
        steps(530f)
    }

    /** Builds the activity that the app last started, which must be the tracker screen. */
    fun openTracker(): WorkoutTrackerActivity {
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(WorkoutTrackerActivity::class.java.name, intent.component?.className)
        tracker = Robolectric.buildActivity(WorkoutTrackerActivity::class.java, intent).setup()
        return screen
    }

    /** A GPS fix [metersNorth] north of the start, [afterMs] after the previous one. */
    fun fix(metersNorth: Double, afterMs: Long = 5_000) {
        app.advance(afterMs)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.0 + metersNorth / 111_320.0
            longitude = 18.0
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        app.settle()
    }

    /** The step counter reads [total] steps since boot. */
    fun steps(total: Float) {
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(floatArrayOf(total)).setTimestamp(0L).build(),
        )
        app.settle()
    }

    fun click(id: Int) {
        screen.findViewById<View>(id).performClick()
        app.settle()
    }

    /** The shown metrics: label to "value unit". */
    fun metrics(): Map<String, String> {
        val container = screen.findViewById<LinearLayout>(R.id.metricsContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<MetricView>().associate { view ->
            val text = { id: Int -> view.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString() }
            text(R.id.metricLabel)!! to listOfNotNull(text(R.id.metricValue), text(R.id.metricUnit)).joinToString(" ")
        }
    }

    fun isShown(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    /** A new process: the process-wide state is gone, what was saved stays. */
    fun newProcess() {
        listOf(WorkoutManager::class.java to "instance", WorkoutTrackerActivity::class.java to "current",
            WorkoutTrackingService::class.java to "isRunning").forEach { (owner, name) ->
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "isRunning") false else null)
        }
    }

    /** Waits for the background Health Connect write, as the platform records it. */
    fun awaitRecords(count: Int): List<android.health.connect.datatypes.Record> {
        repeat(500) {
            if (ShadowHealthConnectManager.records().size >= count) return ShadowHealthConnectManager.records()
            TimeUnit.MILLISECONDS.sleep(10)
            app.settle()
        }
        throw AssertionError("Health Connect holds ${ShadowHealthConnectManager.records()}")
    }

    fun lastStarted(): Intent? = shadowOf(app.activity).nextStartedActivity

    override fun close() {
        tracker?.close()
        app.close()
    }

    companion object {
        val ALL = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
    }
}
