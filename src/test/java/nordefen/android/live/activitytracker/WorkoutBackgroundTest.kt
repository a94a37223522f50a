/*
 * Drives the tracker through Robolectric to check what keeps a workout going while its screen is
 * gone: the foreground service with its notification, the notification's pause and resume action,
 * and the return of a workout or its pending confirmation after the process is replaced. Each
 * scenario builds a TrackerHarness, starts or walks a workout, then reads state through the
 * shadowed NotificationManager, the started and stopped service intents, and WorkoutManager.
 * t.newProcess() stands for process death. After it, a fresh BridgeHarness, a service built with
 * no intent, or an old PendingIntent must find the saved state.
 */
package nordefen.android.live.activitytracker

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import nordefen.android.live.BridgeHarness
import nordefen.android.live.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkoutBackgroundTest {

    /**
     * Null when nothing is posted under WorkoutNotification.NOTIFICATION_ID; callers that expect a
     * notification use !!, so a missing one fails the test at that point.
     */
    private fun TrackerHarness.notification(): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(WorkoutNotification.NOTIFICATION_ID)

    /** Runs the foreground service that the app started. */
    private fun TrackerHarness.runService(): WorkoutTrackingService =
        Robolectric.buildService(WorkoutTrackingService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1).get()

    private fun TrackerHarness.toggleFromNotification() {
        // Fails unless the notification exists and carries exactly one action.
        notification()!!.actions.single().actionIntent.send()
        // The caller reads the workout only after app.settle().
        app.settle()
    }

    /** Runs a walk with a route and steps, then leaves the screen, as the user does before the process dies. */
    private fun TrackerHarness.walkAndLeave() {
        // Later checks rely on what this leaves behind: 30 steps and two route points.
        walk()
        // The tracker screen must be open, or !! throws; both it and the app's own screen are
        // paused before being stopped.
        tracker!!.pause().stop()
        app.controller.pause().stop()
    }

    /** The foreground service with the workout notification, or the notification alone. */
    @Test
    fun keepAliveRunsTheServiceOrPostsTheNotification() {
        TrackerHarness().use { t ->
            t.app.data("ActivityTracker", "setActivityLabels", JSONObject().put("labels", JSONObject().put("notification_pause", "Hold")))
            // A workout that tracks location, so the app starts WorkoutTrackingService, which goes
            // foreground with the workout notification.
            t.start("running")
            val service = t.runService()
            assertEquals(WorkoutNotification.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
            val shown = shadowOf(service).lastForegroundNotification
            assertEquals("Running", shown.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("00:00:00", shown.extras.getString(Notification.EXTRA_TEXT))
            // Comes from the notification_pause label set before the start, not from the default
            // Pause.
            assertEquals("Hold", shown.actions.single().title)

            // Stopping must both stop the service and withdraw the notification.
            t.manager.stopWorkout()
            assertEquals(WorkoutTrackingService::class.java.name, shadowOf(t.context).nextStoppedService.component?.className)
            assertNull(t.notification())
        }
        // Only the notification permission is granted and location is not tracked, so no service
        // starts and the notification is posted directly.
        TrackerHarness(Manifest.permission.POST_NOTIFICATIONS).use { t ->
            t.start("running", trackLocation = false)
            assertNull(shadowOf(t.context).nextStartedService)
            assertEquals("Running", t.notification()!!.extras.getString(Notification.EXTRA_TITLE))
        }
    }

    /** The notification's action pauses and resumes the workout, and shows what it will do next. */
    @Test
    fun notificationActionTogglesTheWorkout() = TrackerHarness().use { t ->
        t.start("running")
        t.runService()
        // The action's title names the next step: Pause while active, Resume while paused.
        assertEquals("Pause", t.notification()!!.actions.single().title)
        t.toggleFromNotification()
        assertFalse(t.manager.currentWorkout!!.isActive)
        assertEquals("Resume", t.notification()!!.actions.single().title)
        t.toggleFromNotification()
        assertTrue(t.manager.currentWorkout!!.isActive)
        assertEquals("Pause", t.notification()!!.actions.single().title)
    }

    /** A workout, or its pending confirmation, outlives the process. */
    @Test
    fun aWorkoutSurvivesProcessDeath() {
        TrackerHarness().use { t ->
            t.walkAndLeave()
            t.newProcess()
            // Time passes in the new process before the app is opened.
            t.app.advance(2_000)
            BridgeHarness().use { app ->
                val restored = WorkoutManager.getOrNull()!!
                assertEquals(30, restored.currentWorkout!!.steps)
                assertEquals(2, restored.routePoints.size)
                // Compared within 300 ms, not exactly.
                assertEquals(12_100.0, restored.timer.elapsedMs.toDouble(), 300.0)
                assertEquals(true, app.data("ActivityTracker", "isVisible").getBoolean("visible"))
                app.advance(1_000)
                // One more second on, the restored app opens WorkoutTrackerActivity.
                assertEquals(WorkoutTrackerActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component?.className)

                // Stopping leaves a confirmation pending, which the next process must announce.
                restored.stopWorkout()
            }
            t.newProcess()
            BridgeHarness().use { app ->
                val listener = app.listen("ActivityTracker", "workoutConfirmationRequired")
                assertEquals(30, app.events(listener).single().getJSONObject("confirmationData").getInt("steps"))
            }
        }
        TrackerHarness().use { t ->
            t.walkAndLeave()
            t.newProcess()
            // the system restarts the sticky service with no intent
            val service = Robolectric.buildService(WorkoutTrackingService::class.java).create().get()
            // Even with a null intent the service must answer START_STICKY, go foreground with the
            // workout notification and reload the saved route.
            assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 2))
            assertEquals(WorkoutNotification.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
            assertEquals(2, WorkoutManager.getOrNull()!!.routePoints.size)
        }
        TrackerHarness().use { t ->
            t.walkAndLeave()
            // The PendingIntent is taken before the process is replaced and sent after it. Its
            // pause must reach both the new manager and what WorkoutStateStore has saved.
            val action = t.notification()!!.actions.single().actionIntent
            t.newProcess()
            action.send()
            t.app.settle()
            assertFalse(WorkoutManager.getOrNull()!!.currentWorkout!!.isActive)
            assertFalse(WorkoutStateStore(t.context).load()!!.isActive)
        }
        TrackerHarness().use { t ->
            // a workout started over an unanswered confirmation comes back under its own title
            t.walk()
            t.click(R.id.stopButton)
            t.start("running")
            t.newProcess()
            BridgeHarness().use { assertEquals("Running", WorkoutManager.getOrNull()!!.displayTitle()) }
        }
    }
}
