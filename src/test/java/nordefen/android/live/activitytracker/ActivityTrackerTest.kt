/*
 * End-to-end tests of the workout tracker, driven from the web layer through TrackerHarness. The
 * plugin starts WorkoutTrackerActivity and the harness builds that screen. Simulated clock time,
 * GPS fixes, step-counter readings and clicks then move the workout along. Assertions read
 * WorkoutManager state, the visible metric views, events delivered to listeners and the records
 * written to Health Connect. Each test creates a fresh harness, which first clears the
 * process-wide tracker state.
 */
package nordefen.android.live.activitytracker

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.view.ViewGroup
import android.widget.TextView
import nordefen.android.live.MainActivity
import nordefen.android.live.R
import nordefen.android.live.shadows.ShadowHealthConnectManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityTrackerTest {

    /** startWorkout opens the tracker, whose permission chain starts the workout. */
    @Test
    fun startWorkoutOpensTheTrackerAndStartsTheWorkout() = TrackerHarness().use { t ->
        assertEquals("Missing activityType parameter", t.app.error("ActivityTracker", "startWorkout"))

        // start() opens the screen and advances 600 ms, so the workout is already running when it
        // returns.
        val answer = t.start("running")
        assertEquals(JSONObject().put("success", true).put("activityType", "running").toString(), answer.toString())
        val workout = t.manager.currentWorkout!!
        assertEquals(WorkoutType.RUNNING, workout.type)
        t.app.advance(3_000)
        // About 100 ms of start()'s 600 ms counts on the timer, plus 3,000 ms here, giving 3,100;
        // the 200 ms tolerance absorbs clock drift.
        assertEquals(3_100.0, t.manager.timer.elapsedMs.toDouble(), 200.0)
        assertTrue(t.manager.routePoints.isEmpty())
        // The first fix at the start point becomes the first route point.
        t.fix(0.0)
        assertEquals(1, t.manager.routePoints.size)
        assertTrue(t.manager.trackingMode is TrackingMode.Service)
    }

    /** Live metrics per workout type, their units, and the note when location is not tracked. */
    @Test
    fun theScreenShowsLiveMetricsPerWorkoutType() {
        // Each workout type needs its own harness because the metrics shown depend on the type.
        TrackerHarness().use { t ->
            t.start("running")
            t.fix(0.0)
            t.fix(20.0)
            t.fix(40.0)
            // 40 m in 15.1 s; the pace shown is the live one (5 s per 20 m: 4:10 per km)
            assertEquals(mapOf("Time" to "00:00:15", "Distance" to "0.04 KM", "Pace" to "4:10 MIN/KM"), t.metrics())
            // 40 m is about 0.0249 miles, shown as 0.02 MI once the screen refreshes after the
            // next 100 ms.
            t.app.data("ActivityTracker", "setActivityLabels", JSONObject().put("labels", JSONObject().put("user_units", "IMPERIAL")))
            t.app.advance(100)
            assertEquals("0.02 MI", t.metrics()["Distance"])
            assertFalse(t.isShown(R.id.locationDisabledNote))
            // The workout is stopped before this harness closes.
            t.manager.stopWorkout()
        }
        TrackerHarness().use { t ->
            t.start("walking")
            // The counter reports steps since boot, so 1000 is the baseline and 1042 adds 42
            // steps.
            t.steps(1000f)
            t.steps(1042f)
            assertEquals("42 Total", t.metrics()["Steps"])
            t.manager.stopWorkout()
        }
        TrackerHarness().use { t ->
            t.start("running", trackLocation = false)
            assertEquals(setOf("Time"), t.metrics().keys)
            assertTrue(t.isShown(R.id.locationDisabledNote))
            assertFalse(t.isShown(R.id.mapButton))
        }
    }

    /** On the screen: pause stops the time and shows stop; resume goes on from there. */
    @Test
    fun pauseAndResumeFromTheScreen() = TrackerHarness().use { t ->
        t.start("running")
        // Stop is offered only while the workout is paused.
        assertFalse(t.isShown(R.id.stopButton))
        t.app.advance(1_900)
        // Paused at about 2.0 s of workout (100 ms from start() plus 1,900 ms).
        t.click(R.id.playPauseButton)
        t.app.advance(5_000)
        // The 5 s spent paused do not count.
        assertEquals("00:00:02", t.metrics()["Time"])
        assertTrue(t.isShown(R.id.stopButton))
        t.click(R.id.playPauseButton)
        t.app.advance(3_500)
        // 2.0 s before the pause plus 3.5 s after it is 5.5 s, shown truncated as 00:00:05.
        assertEquals("00:00:05", t.metrics()["Time"])
        assertFalse(t.isShown(R.id.stopButton))
    }

    /** The toggle on the pace metric switches between the live and the average pace. */
    @Test
    fun tempoToggleSwitchesLiveAndAverage() = TrackerHarness().use { t ->
        t.app.data("ActivityTracker", "setActivityLabels", JSONObject().put("labels", JSONObject().put("pace_live", "Live pace")))
        t.start("running")
        t.fix(0.0)
        // The last segment is 4.9 s instead of the default 5 s, so the live pace drops below 4:10.
        t.fix(20.0, afterMs = 4_900)
        assertEquals("4:06 MIN/KM", t.metrics()["Live pace"])
        // The average uses the whole workout: 100 ms plus 5,000 ms plus 4,900 ms for 20 m is about
        // 500 s per km. Checking only the "8:2" prefix tolerates a few milliseconds of drift.
        t.click(R.id.tempoToggle)
        // 20 m in about 10 s of workout
        assertTrue(t.metrics()["AVG pace"]!!.startsWith("8:2"))
    }

    /** The map button shows the map, with the recorded route drawn and framed. */
    @Test
    fun mapShowsTheRecordedRoute() = TrackerHarness().use { t ->
        t.start("running")
        t.fix(0.0)
        t.fix(20.0)
        t.fix(40.0)
        t.click(R.id.mapButton)
        // Lets the map view load its style before the checks below.
        t.app.advance(100)
        assertTrue(t.isShown(R.id.mapContainer))
        assertFalse(t.isShown(R.id.metricsColumn))

        val map = t.screen.findViewById<ViewGroup>(R.id.mapContainer).getChildAt(0) as MapView
        var route: LineString? = null
        var centre = 0.0
        // The callback runs later; route and centre are captured in variables and read only after
        // settle lets it run.
        map.getMapAsync { m ->
            val style = m.style!!
            // The route line layer draws from the "workout-route" source.
            assertEquals("workout-route", (style.getLayer("workout-route-line") as LineLayer).sourceId)
            route = (style.getSource("workout-route") as GeoJsonSource).geometry as LineString
            centre = m.cameraPosition.target.latitude
        }
        t.app.settle()
        assertEquals(t.manager.routePoints.map { it.latitude }, route!!.coordinates().map { it.latitude() })
        // Fixes at 0 m and 40 m north frame a route whose centre lies 20 m north of the start.
        assertEquals(59.0 + 20.0 / 111_320.0, centre, 1e-6)
    }

    /** Stop hands the workout to the web layer for confirmation and returns to the app. */
    @Test
    fun stopAsksTheWebLayerToConfirm() = TrackerHarness().use { t ->
        val listener = t.app.listen("ActivityTracker", "workoutConfirmationRequired")
        // The listener is registered before the stop, so the confirmation event is captured.
        walkAndStop(t)

        val data = t.app.events(listener).single().getJSONObject("confirmationData")
        assertEquals("Walking", data.getString("title"))
        assertEquals("walking", data.getString("type"))
        // walk() runs 100 ms plus two 5 s fix intervals before the pause, about 10.1 s, reported
        // in seconds.
        assertEquals(10.1, data.getDouble("duration"), 0.2)
        assertEquals(30.0, data.getDouble("distance"), 0.5)
        // 530 − 500 from the two step-counter readings.
        assertEquals(30, data.getInt("steps"))
        assertEquals(2, data.getJSONArray("locations").length())
        // Stop starts MainActivity and finishes the tracker screen.
        assertEquals(MainActivity::class.java.name, shadowOf(t.screen).nextStartedActivity.component?.className)
        assertTrue(t.screen.isFinishing)
        // The workout now survives only as confirmation data awaiting confirmWorkout or
        // discardWorkout.
        assertEquals(null, t.manager.currentWorkout)
    }

    /**
     * The pause comes first because the stop button is shown only while paused.
     */
    private fun walkAndStop(t: TrackerHarness) {
        t.walk()
        t.click(R.id.playPauseButton)
        t.click(R.id.stopButton)
    }

    /** A confirmed workout goes to Health Connect and back to the web layer, once. */
    @Test
    fun confirmWorkoutWritesToHealthConnect() = TrackerHarness().use { t ->
        ShadowHealthConnectManager.install()
        // Grants exactly the permissions the writer asks for, so the write is not refused.
        ShadowHealthConnectManager.grant(*HealthConnectWriter(t.context).writePermissions.toTypedArray())
        val completed = t.app.listen("ActivityTracker", "workoutCompleted")
        val confirm = JSONObject().put("title", "Evening walk").put("type", "walking")
        // Before any stop there is nothing to confirm.
        assertEquals("No workout confirmation data available", t.app.error("ActivityTracker", "confirmWorkout", confirm))
        walkAndStop(t)
        // The type must match the lowercase workout type; after this rejection the confirmation
        // data is still there for the next call.
        assertEquals("Invalid workout type", t.app.error("ActivityTracker", "confirmWorkout", JSONObject(confirm.toString()).put("type", "Walking")))

        t.app.data("ActivityTracker", "confirmWorkout", confirm)
        // The write happens in the background; three records are expected: an exercise session, a
        // distance record and a steps record.
        val records = t.awaitRecords(3)
        val event = t.app.events(completed).single()
        assertEquals("walking", event.getJSONObject("activityData").getString("activityType"))
        assertEquals(30, event.getJSONObject("activityData").getInt("steps"))
        assertEquals(2, event.getJSONArray("routeData").length())
        val session = records.filterIsInstance<ExerciseSessionRecord>().single()
        assertEquals("Evening walk", session.title.toString())
        assertEquals(2, session.route!!.routeLocations.size)
        assertEquals(30.0, records.filterIsInstance<DistanceRecord>().single().distance.inMeters, 0.5)
        assertEquals(30L, records.filterIsInstance<StepsRecord>().single().count)

        // A successful confirm uses up the data, so a second confirm fails.
        assertEquals("No workout confirmation data available", t.app.error("ActivityTracker", "confirmWorkout", confirm))
        t.app.advance(1_000)
        // Still three records after more time passes, so the workout was written once.
        assertEquals(3, ShadowHealthConnectManager.records().size)
    }

    /** A discarded workout can no longer be confirmed. */
    @Test
    fun discardWorkoutDropsTheConfirmation() = TrackerHarness().use { t ->
        walkAndStop(t)
        // Discarding drops the pending confirmation data.
        t.app.data("ActivityTracker", "discardWorkout")
        assertEquals("No workout confirmation data available",
            t.app.error("ActivityTracker", "confirmWorkout", JSONObject().put("title", "Walk").put("type", "walking")))
    }

    /** Labels name the screen's title and metrics. */
    @Test
    fun setActivityLabelsNamesTheScreen() = TrackerHarness().use { t ->
        assertEquals("Missing labels parameter", t.app.error("ActivityTracker", "setActivityLabels"))
        // The "running" label becomes the screen title, and distance and distance_unit rename the
        // distance metric and its unit as given.
        t.app.data("ActivityTracker", "setActivityLabels",
            JSONObject().put("labels", JSONObject().put("running", "Morning run").put("distance", "Dist").put("distance_unit", "km")))
        t.start("running")
        assertEquals("Morning run", t.screen.findViewById<TextView>(R.id.trackerTitle).text.toString())
        // No fix has come in yet, so the distance is zero.
        assertEquals("0.00 km", t.metrics()["Dist"])
    }

    /** show, hide and isVisible; a hidden tracker stays hidden until shown again. */
    @Test
    fun showHideAndIsVisible() = TrackerHarness().use { t ->
        t.app.data("ActivityTracker", "show")
        // show only starts the tracker screen; openTracker builds that screen from the intent.
        t.openTracker()
        assertEquals(true, t.app.data("ActivityTracker", "isVisible").getBoolean("visible"))
        t.app.data("ActivityTracker", "hide")
        // hide finishes the tracker screen.
        assertTrue(t.screen.isFinishing)
        assertEquals(false, t.app.data("ActivityTracker", "isVisible").getBoolean("visible"))

        t.start("running")
        t.app.data("ActivityTracker", "hide")
        // Bringing MainActivity back, as a notification tap does, must not reopen a tracker the
        // web layer hid.
        t.app.controller.newIntent(Intent(t.app.activity, MainActivity::class.java))
        t.app.settle()
        assertEquals(null, t.lastStarted())
        // Only an explicit showWorkoutTracker starts the screen again.
        t.app.data("ActivityTracker", "showWorkoutTracker")
        assertEquals(WorkoutTrackerActivity::class.java.name, t.lastStarted()?.component?.className)
    }

    /** A start request reaching the open tracker starts the workout there instead of stacking a second screen. */
    @Test
    fun startWorkoutReachesTheOpenTracker() = TrackerHarness().use { t ->
        val info = t.context.packageManager.getActivityInfo(ComponentName(t.context, WorkoutTrackerActivity::class.java), 0)
        // singleTop delivers a new start intent to the existing screen rather than stacking
        // another.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode)
        t.app.data("ActivityTracker", "show")
        val screen = t.openTracker()
        t.app.data("ActivityTracker", "startWorkout", JSONObject().put("activityType", "biking"))
        // Delivers the start intent to the open screen, as singleTop would.
        t.tracker!!.newIntent(t.lastStarted())
        // Advances past the start delay, so the biking workout is running.
        t.app.advance(600)
        assertEquals(WorkoutType.BIKING, t.manager.currentWorkout?.type)
        // The screen that started the workout is still the same instance.
        assertTrue(WorkoutTrackerActivity.currentActivity === screen)
        assertEquals(true, t.app.data("ActivityTracker", "isVisible").getBoolean("visible"))
    }

    /** Back sends the app to the background; the workout goes on. */
    @Test
    fun backMovesTheTaskToTheBackground() = TrackerHarness().use { t ->
        t.start("running")
        t.screen.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(t.screen).isTaskMovedToBack)
        assertFalse(t.screen.isFinishing)
        // The workout keeps running in the background: 100 ms plus 2,000 ms shows as 00:00:02.
        t.app.advance(2_000)
        assertTrue(t.manager.currentWorkout!!.isActive)
        assertEquals("00:00:02", t.metrics()["Time"])
    }
}
