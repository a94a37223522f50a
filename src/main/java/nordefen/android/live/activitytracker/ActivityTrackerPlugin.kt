/*
 * Connects the JavaScript side of a Capacitor app to a shared WorkoutManager and the workout
 * tracker screen. Calls from JavaScript change manager state, launch or close
 * WorkoutTrackerActivity and resolve with a small result object. The manager reports events back
 * through the EventSink methods, which become retained JavaScript events. Lifecycle hooks restore
 * saved state on load, present a recovered tracker after the next resume and save state on every
 * stop. Three flags shared by these paths decide when the tracker may reappear on its own, and all
 * work that touches the manager runs on the main thread.
 */
package nordefen.android.live.activitytracker

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ActivityTracker")
class ActivityTrackerPlugin : Plugin(), WorkoutManager.EventSink {

    companion object {
        private const val TAG = "ActivityTracker"
        /**
         * Wait after a resume before presenting a restored tracker, in milliseconds (one second).
         */
        private const val RESTORE_PRESENT_DELAY_MS = 1_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var manager: WorkoutManager

    /**
     * Set only in load after a successful restore, and cleared the first time handleOnResume sees
     * it.
     */
    private var presentOnResume = false
    /**
     * True only while the delayed presentation posted by handleOnResume has not yet run.
     */
    private var presentScheduled = false
    /**
     * Set by hide and cleared by showWorkoutTracker or startWorkout; while true, resume and
     * new-intent paths never reopen the tracker.
     */
    private var hiddenByJs = false

    override fun load() {
        manager = WorkoutManager.init(context)
        // The sink is set before pendingConfirmation below, so the re-surfaced confirmation
        // reaches this plugin.
        manager.eventSink = this

        // Restore a saved workout and present the recovered tracker on the next resume.
        if (manager.currentWorkout == null && manager.hasSavedState()) {
            if (manager.restoreIfNeeded()) {
                presentOnResume = true
            }
        }

        // Re-surface a pending workout confirmation.
        manager.pendingConfirmation()?.let {
            // The route is included only when location tracking is allowed and the workout type
            // tracks distance.
            onConfirmationRequired(
                it,
                manager.locationTrackingAllowed && ActivityMetricsConfiguration.tracksDistance(it.type),
            )
        }
    }

    override fun handleOnResume() {
        runOnMain {
            if (presentOnResume) {
                presentOnResume = false
                presentScheduled = true
                mainHandler.postDelayed({
                    presentScheduled = false
                    // Both conditions are checked again when the callback runs, because the
                    // workout may have ended or JavaScript may have called hide during the delay.
                    if (manager.currentWorkout != null && !hiddenByJs) presentTracker(null)
                }, RESTORE_PRESENT_DELAY_MS)
            }
            // This runs on every resume, whether or not a presentation was scheduled.
            manager.refreshAfterForeground()
        }
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        runOnMain {
            // The tracker is relaunched only when a workout is active, the screen is not already
            // open and JavaScript has not hidden it.
            if (manager.currentWorkout != null &&
                !WorkoutTrackerActivity.isAlive &&
                !hiddenByJs
            ) {
                presentTracker(null)
            }
        }
    }

    override fun handleOnStop() {
        runOnMain { manager.saveState() }
    }

    // MARK: - Plugin methods

    @PluginMethod
    fun showWorkoutTracker(call: PluginCall) {
        runOnMain {
            hiddenByJs = false
            presentTracker(null)
            call.resolve(success())
        }
    }

    @PluginMethod
    fun show(call: PluginCall) = showWorkoutTracker(call)

    @PluginMethod
    fun hide(call: PluginCall) {
        runOnMain {
            hiddenByJs = true
            WorkoutTrackerActivity.currentActivity?.finish()
            call.resolve(success())
        }
    }

    @PluginMethod
    fun isVisible(call: PluginCall) {
        // A presentation that is pending or scheduled counts as visible, so this can report true
        // before the activity exists.
        val visible = WorkoutTrackerActivity.isAlive || presentOnResume || presentScheduled
        call.resolve(JSObject().put("visible", visible))
    }

    @PluginMethod
    fun startWorkout(call: PluginCall) {
        val activityType = call.getString("activityType")
        if (activityType.isNullOrEmpty()) {
            call.reject("Missing activityType parameter")
            return
        }
        // The default is true, and the elvis operator also turns a null result into true.
        val trackLocation = call.getBoolean("trackLocation", true) ?: true
        val type = WorkoutType.fromRaw(activityType)

        runOnMain {
            // The location choice is stored on the manager before the tracker is launched with the
            // same value.
            manager.locationTrackingAllowed = trackLocation
            hiddenByJs = false
            presentTracker(
                WorkoutTrackerActivity.AutoStart(
                    type,
                    activityType,
                    trackLocation,
                ),
            )
            call.resolve(JSObject().put("success", true).put("activityType", type.rawValue))
        }
    }

    @PluginMethod
    fun confirmWorkout(call: PluginCall) {
        val title = call.getString("title")
        val rawType = call.getString("type")
        if (title == null || rawType == null) {
            call.reject("Missing title or type parameters")
            return
        }
        val type = WorkoutType.fromRawOrNull(rawType)
        if (type == null) {
            call.reject("Invalid workout type")
            return
        }
        runOnMain {
            // A false result means no confirmation was pending, so the call is rejected rather
            // than resolved.
            if (!manager.saveConfirmedWorkout(title, type)) {
                call.reject("No workout confirmation data available")
            } else {
                call.resolve(success())
            }
        }
    }

    @PluginMethod
    fun discardWorkout(call: PluginCall) {
        runOnMain {
            manager.discardWorkout()
            call.resolve(success())
        }
    }

    @PluginMethod
    fun setActivityLabels(call: PluginCall) {
        val labels = call.getObject("labels")
        if (labels == null) {
            call.reject("Missing labels parameter")
            return
        }
        // The insertion-ordered map keeps the key order of the JSON object, and optString turns
        // non-string values into their string form.
        val map = linkedMapOf<String, String>()
        val keys = labels.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = labels.optString(key)
        }
        runOnMain {
            manager.setLabels(map)
            call.resolve(success())
        }
    }

    // MARK: - EventSink

    override fun onConfirmationRequired(data: WorkoutConfirmationData, includeRoute: Boolean) {
        // Duration and distance are sent unrounded here and times are ISO strings;
        // onWorkoutCompleted truncates numbers and sends epoch milliseconds.
        val confirmationData = JSObject()
            .put("title", data.title)
            .put("type", data.type.rawValue)
            .put("duration", data.durationSeconds)
            .put("distance", data.distanceMeters)
            .put("calories", data.calories)
            .put("steps", data.steps)
            .put("startTime", WorkoutConfirmationData.isoTimestamp(data.startTimeMs))
            .put("endTime", WorkoutConfirmationData.isoTimestamp(data.endTimeMs))
            .put(
                "locations",
                if (includeRoute) routeArray(data) else JSArray(),
            )
            .put("tracksDistance", includeRoute)

        // Passing true retains the event until a listener is registered, so a confirmation raised
        // during load is not lost.
        notifyListeners(
            "workoutConfirmationRequired",
            JSObject().put("confirmationData", confirmationData),
            true,
        )
        Log.d(TAG, "Emitted workoutConfirmationRequired (${data.locations.size} points, includeRoute=$includeRoute)")
    }

    override fun onWorkoutCompleted(data: WorkoutConfirmationData, includeRoute: Boolean) {
        // Values are truncated toward zero, so 12.9 calories becomes 12.
        val activityData = JSObject()
            .put("startDate", data.startTimeMs)
            .put("endDate", data.endTimeMs)
            .put("activityType", data.type.rawValue)
            .put("calories", data.calories.toInt())
            .put("duration", data.durationSeconds.toInt())
            .put("steps", data.steps)
            .put("distance", data.distanceMeters.toInt())
            .put("source", "NordeFen")
            .put("originalId", data.originalId)

        val payload = JSObject().put("activityData", activityData)
        if (includeRoute && data.locations.isNotEmpty()) {
            // Route points are only attached when the route may be included and was recorded.
            payload.put("routeData", routeArray(data))
        }
        notifyListeners("workoutCompleted", payload, true)
        Log.d(TAG, "Emitted workoutCompleted (route=${includeRoute && data.locations.isNotEmpty()})")
    }

    private fun routeArray(data: WorkoutConfirmationData): JSArray {
        val array = JSArray()
        RouteRecorder.toEventPoints(data.locations).forEach { array.put(it) }
        return array
    }

    // MARK: - Helpers

    private fun presentTracker(autoStart: WorkoutTrackerActivity.AutoStart?) {
        // Without a current activity nothing is launched, but callers still resolve their calls as
        // successful.
        val ctx = activity ?: return
        ctx.startActivity(WorkoutTrackerActivity.createIntent(ctx, autoStart))
    }

    private fun success(): JSObject = JSObject().put("success", true)

    private inline fun runOnMain(crossinline block: () -> Unit) {
        // A block already on the main thread runs at once, before the caller continues; otherwise
        // it is posted and runs later in the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }
}
