package nordefen.android.live.activitytracker

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import nordefen.android.live.R

/**
 * Owns the state of a live workout session: the running flag, pause/resume, elapsed time,
 * the route and step counts. It saves state to [WorkoutStateStore] on every meaningful
 * change, so a session survives a process death.
 *
 * [eventSink] may be `null`, so every method that does more than mutate state has to work
 * sensibly without it.
 */
class WorkoutManager private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "ActivityTracker"

        /** Update cadence while a workout is live. */
        private const val TICK_INTERVAL_MS = 10_000L

        private const val LABEL_DEFAULT_TITLE = "record"

        // Keys of labels read by the notification and the workout screen.
        const val LABEL_USER_UNITS = "user_units"
        const val LABEL_SPEED_LIVE = "speed_live"
        const val LABEL_PACE_LIVE = "pace_live"
        const val LABEL_NOTIFICATION_CHANNEL = "notification_channel"
        const val LABEL_NOTIFICATION_PAUSE = "notification_pause"
        const val LABEL_NOTIFICATION_RESUME = "notification_resume"
        const val LABEL_LOCATION_DISABLED_NOTE = "location_tracking_disabled_note"

        /**
         * Makes a published instance visible to other threads.
         */
        @Volatile
        private var instance: WorkoutManager? = null

        /** Creates the manager once and returns the shared instance. */
        fun init(context: Context): WorkoutManager = instance ?: WorkoutManager(
            context.applicationContext,
        ).also { instance = it }

        /** Null before [init] has run. */
        fun getOrNull(): WorkoutManager? = instance
    }

    val store = WorkoutStateStore(appContext)
    val timer = WorkoutTimer()

    private val locationTracker = LocationTracker(appContext)
    private val stepTracker = StepTracker(appContext)
    private val healthConnectWriter = HealthConnectWriter(appContext)

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate runs launched
     * work on the main thread without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Listeners may add or remove themselves during a notification without disturbing it. Adding
     * the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    /** Receives workout events; may be null. */
    var eventSink: EventSink? = null

    // -------------------------------------------------------------- live workout state ---

    var currentWorkout: WorkoutSession? = null
        private set

    var confirmationData: WorkoutConfirmationData? = null
        private set

    /** Set once the keep-alive has been established. */
    var trackingMode: TrackingMode? = null
        private set

    private var route: RouteRecorder? = null

    // --------------------------------------------------------------------- settings ---

    /** Whether location may be recorded for the workout. */
    var locationTrackingAllowed: Boolean = true

    /** Whether speed and pace show the instant value rather than the average. */
    var showLiveTempo: Boolean = true
        set(value) {
            field = value
            notifyStateChanged()
        }

    var userUnits: String = WorkoutStateStore.UNITS_METRIC
        private set

    /**
     * Only the exact string "IMPERIAL" selects imperial. Any other value is metric.
     */
    val isImperial: Boolean get() = userUnits == WorkoutStateStore.UNITS_IMPERIAL

    // ------------------------------------------------------------------- localised ---

    private val labels = mutableMapOf<String, String>()

    init {
        labels.putAll(store.loadLabels())
        // Units stored among the labels win over the METRIC default.
        labels[LABEL_USER_UNITS]?.let { userUnits = it }
        // Step updates with no live workout are ignored.
        stepTracker.onStepsChanged = { steps ->
            currentWorkout?.let {
                it.steps = steps
                notifyStateChanged()
            }
        }
        // Persist a fresh baseline as soon as the step tracker establishes one.
        stepTracker.onBaselineEstablished = { baseline ->
            store.saveStepBaseline(baseline)
        }
    }

    /** Merges new labels into the stored ones. */
    fun setLabels(newLabels: Map<String, String>) {
        labels.putAll(newLabels)
        // Units travel as an ordinary label under LABEL_USER_UNITS.
        newLabels[LABEL_USER_UNITS]?.let { userUnits = it }
        // The whole merged map is saved, not only the new entries.
        store.saveLabels(labels)
        notifyStateChanged()
    }

    /**
     * Label for [key]; falls back to the workout type's display name, then to the key
     * with every word in title case.
     */
    fun label(key: String): String {
        labels[key]?.let { return it }
        WorkoutType.fromRawOrNull(key)?.let { return it.displayName }
        // Splits on single spaces only, e.g. "trail run" becomes "Trail Run".
        return key.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase() } }
    }

    fun labelOrNull(key: String): String? = labels[key]

    /** The live tempo label when [showLiveTempo] is on, the metric's own label otherwise. */
    fun metricLabel(metric: ActivityMetric): String =
        if (metric.isTempo && showLiveTempo) {
            if (metric == ActivityMetric.PACE) {
                labels[LABEL_PACE_LIVE] ?: "Pace"
            } else {
                labels[LABEL_SPEED_LIVE] ?: "Speed"
            }
        } else {
            labels[metric.key] ?: metric.displayName
        }

    fun metricUnit(metric: ActivityMetric): String =
        labels[metric.unitKey]?.takeIf { it.isNotEmpty() } ?: metric.defaultUnit(isImperial)

    /**
     * Title of the pending confirmation, else of the live workout, else of the preview type,
     * else the default title.
     */
    fun displayTitle(
        previewType: WorkoutType? = null,
        previewOriginalType: String? = null,
    ): String {
        confirmationData?.let { return it.title }
        currentWorkout?.let { return label(it.originalActivityType) }
        previewType?.let { return label(previewOriginalType ?: it.rawValue) }

        return labels[LABEL_DEFAULT_TITLE]
            ?: appContext.getString(R.string.workout_tracker_default_title)
    }

    // ------------------------------------------------------------------------ route ---

    val routePoints: List<RoutePoint> get() = route?.points ?: emptyList()

    /** The freshest recorded fix. */
    val currentLocation: RoutePoint? get() = route?.latestFix

    fun distanceMeters(): Double = route?.totalDistanceMeters ?: 0.0

    /** Display string for [metric]; distance and step metrics read zero when the workout type doesn't track them. */
    fun formattedValue(metric: ActivityMetric): String {
        val workout = currentWorkout
        // False when idle, so distance, speed and pace read zero with no workout.
        val tracksDistance = workout != null && ActivityMetricsConfiguration.tracksDistance(workout.type)
        return when (metric) {
            ActivityMetric.TIME -> WorkoutFormatter.formatTime(timer.elapsedMs)
            ActivityMetric.DISTANCE -> WorkoutFormatter.formatDistance(
                if (tracksDistance) distanceMeters() else 0.0, isImperial,
            )
            ActivityMetric.SPEED -> WorkoutFormatter.formatSpeed(
                if (!tracksDistance) 0.0 else if (showLiveTempo) instantSpeed() else averageSpeed(), isImperial,
            )
            ActivityMetric.PACE -> WorkoutFormatter.formatPace(
                if (!tracksDistance) 0.0 else if (showLiveTempo) instantPace() else averagePace(), isImperial,
            )
            ActivityMetric.STEPS -> WorkoutFormatter.formatSteps(
                if (workout != null && ActivityMetricsConfiguration.tracksSteps(workout.type)) workout.steps else 0,
            )
            // Calories are not tracked.
            ActivityMetric.CALORIES -> WorkoutFormatter.formatCalories(0.0)
        }
    }

    /**
     * Milliseconds to seconds, e.g. 90_500 ms gives 90.5.
     */
    private fun elapsedSeconds(): Double = timer.elapsedMs / 1000.0

    /**
     * Metres per second, e.g. 1500 m in 600 s gives 2.5. Zero while no time has elapsed.
     */
    fun averageSpeed(): Double = elapsedSeconds().takeIf { it > 0 }?.let { distanceMeters() / it } ?: 0.0

    fun averagePace(): Double {
        val distanceMeters = distanceMeters()
        val elapsedSeconds = elapsedSeconds()
        return if (distanceMeters > 0 && elapsedSeconds > 0) {
            (elapsedSeconds / distanceMeters) * 1000
        } else {
            0.0
        }
    }

    fun instantSpeed(): Double = route?.instantSpeed(System.currentTimeMillis()) ?: 0.0

    /**
     * Inverts metres per second into seconds per 1000 metres, e.g. 2.5 gives 400. Zero speed gives
     * zero, not infinity.
     */
    fun instantPace(): Double = instantSpeed().takeIf { it > 0 }?.let { 1000 / it } ?: 0.0

    // -------------------------------------------------------------------- lifecycle ---

    /**
     * Starts a new session unless one is already live. GPS capture starts when location is
     * allowed and the activity tracks distance.
     */
    fun startWorkout(type: WorkoutType, originalActivityType: String) {
        if (currentWorkout != null) {
            Log.d(TAG, "startWorkout ignored, a workout is already live")
            return
        }

        val startTime = System.currentTimeMillis()
        currentWorkout = WorkoutSession(
            type = type,
            originalActivityType = originalActivityType,
            startTimeMs = startTime,
        )
        // Drops any pending confirmation, in memory and on disk, so displayTitle shows the new workout.
        confirmationData = null
        store.clearPendingConfirmation()
        route = RouteRecorder(workoutStartMs = startTime)
        // Clears route points left by an earlier session, so a later restore can't pick them up.
        store.clearLocations()

        timer.reset()
        timer.start()

        if (locationTrackingAllowed && ActivityMetricsConfiguration.tracksDistance(type)) {
            locationTracker.start { onLocationFix(it) }
        }
        if (ActivityMetricsConfiguration.tracksSteps(type)) {
            // No baseline and zero steps start a fresh count. The baseline the tracker then sets
            // is persisted by the callback in init.
            stepTracker.start(null, 0)
        }

        saveState()
        // Must follow the assignment of currentWorkout, because startKeepAlive returns early
        // without one.
        startKeepAlive()
        notifyStateChanged()
        Log.d(TAG, "Started $originalActivityType workout (location=${locationTracker.isRunning}, steps=${stepTracker.isRunning})")
    }

    /** Pauses the live workout; does nothing when there is none or it is already paused. */
    fun pauseWorkout() {
        val workout = currentWorkout ?: return
        if (!workout.isActive) return

        Log.d(TAG, "Paused at ${timer.elapsedMs}ms")
        workout.isActive = false
        timer.pause()
        // Only location stops on pause. The step tracker keeps running.
        locationTracker.stop()
        saveState()
        refreshNotification()
        notifyStateChanged()
    }

    /** Symmetric with [pauseWorkout]. */
    fun resumeWorkout() {
        val workout = currentWorkout ?: return
        if (workout.isActive) return

        Log.d(TAG, "Resumed at ${timer.elapsedMs}ms")
        workout.isActive = true
        timer.start()

        if (locationTrackingAllowed && ActivityMetricsConfiguration.tracksDistance(workout.type)) {
            locationTracker.start { onLocationFix(it) }
        }

        saveState()
        refreshNotification()
        // The tick stops rescheduling itself while paused, so resume has to arm it again.
        scheduleTick()
        notifyStateChanged()
    }

    fun toggle() {
        val workout = currentWorkout ?: return
        if (workout.isActive) pauseWorkout() else resumeWorkout()
    }

    /**
     * Ends the session and prepares [WorkoutConfirmationData] for the user to confirm,
     * reporting it through [EventSink.onConfirmationRequired].
     */
    fun stopWorkout() {
        val workout = currentWorkout ?: return

        val endTime = System.currentTimeMillis()
        val tracksDistance = ActivityMetricsConfiguration.tracksDistance(workout.type)
        val tracksSteps = ActivityMetricsConfiguration.tracksSteps(workout.type)

        workout.endTimeMs = endTime
        // Read before timer.reset() below, which would zero the duration.
        workout.durationMs = timer.elapsedMs
        workout.isActive = false
        workout.distanceMeters = if (tracksDistance) distanceMeters() else 0.0
        // This must run before stepTracker.reset() further down. stop() supplies the final count
        // that the confirmation records.
        workout.steps = if (tracksSteps) stepTracker.stop() else 0
        // Calories are always stored as zero.
        workout.calories = 0.0

        val includeRoute = locationTrackingAllowed && tracksDistance
        // The route is copied with toList() because route is set to null a few lines later.
        // Locations are left empty when location is off or the type tracks no distance.
        val confirmation = WorkoutConfirmationData(
            title = label(workout.originalActivityType),
            type = workout.type,
            originalActivityType = workout.originalActivityType,
            startTimeMs = workout.startTimeMs,
            endTimeMs = endTime,
            durationSeconds = workout.durationMs / 1000.0,
            distanceMeters = workout.distanceMeters,
            calories = workout.calories,
            steps = workout.steps,
            locations = if (includeRoute) routePoints.toList() else emptyList(),
        )
        // The sink runs while the finished session is still current. The live state is torn down
        // only after it returns.
        confirmationData = confirmation
        // Survive a process death before the user confirms.
        store.savePendingConfirmation(confirmation)

        eventSink?.onConfirmationRequired(confirmation, includeRoute)

        currentWorkout = null
        timer.reset()
        // The frozen confirmation is what survives on disk; the live session is spent.
        store.clear()
        locationTracker.stop()
        stepTracker.reset()
        route = null
        stopKeepAlive()
        notifyStateChanged()

        Log.d(TAG, "Stopped workout: ${confirmation.durationSeconds}s, ${confirmation.distanceMeters}m, ${confirmation.steps} steps, ${confirmation.locations.size} points")
    }

    // -------------------------------------------------------------------- confirmation ---

    /**
     * Writes the confirmed workout to Health Connect in the background, forwards it to
     * [eventSink] and disarms the confirmation. A write failure is logged, never thrown.
     * A repeated save of the same workout is ignored.
     */
    fun saveConfirmedWorkout(title: String, type: WorkoutType): Boolean {
        val confirmation = confirmationData ?: return false

        confirmation.title = title
        confirmation.type = type

        // A repeat returns true, so the caller treats it as handled. Nothing is written a second
        // time.
        if (isSavingWorkout || lastSavedWorkoutId == confirmation.duplicateGuardId) {
            Log.w(TAG, "Ignoring duplicate save of ${confirmation.duplicateGuardId}")
            return true
        }

        isSavingWorkout = true
        // The id is recorded before the write starts, so a second tap during the write is still
        // caught.
        lastSavedWorkoutId = confirmation.duplicateGuardId

        // Recomputed with the type just chosen, which may differ from the recorded one. An empty
        // route is not sent.
        val includeRoute = locationTrackingAllowed &&
            ActivityMetricsConfiguration.tracksDistance(type) &&
            confirmation.locations.isNotEmpty()

        // The write is not awaited. The sink and the cleanup below go ahead whatever its outcome.
        scope.launch {
            try {
                healthConnectWriter.write(confirmation, includeRoute)
            } catch (e: Exception) {
                Log.e(TAG, "Health Connect write failed", e)
            }
        }

        eventSink?.onWorkoutCompleted(confirmation, includeRoute)
        confirmationData = null
        store.clearPendingConfirmation()

        // Reset synchronously. The duplicate id above still guards later saves.
        isSavingWorkout = false
        notifyStateChanged()
        return true
    }

    /**
     * Leaves lastSavedWorkoutId untouched.
     */
    fun discardWorkout() {
        confirmationData = null
        store.clearPendingConfirmation()
        notifyStateChanged()
    }

    /**
     * After a process death the in-memory value is null. It is reloaded from the store once and
     * then cached.
     */
    fun pendingConfirmation(): WorkoutConfirmationData? =
        confirmationData ?: store.loadPendingConfirmation()?.also { confirmationData = it }

    private var lastSavedWorkoutId: String? = null
    private var isSavingWorkout = false

    // --------------------------------------------------------------------- persistence ---

    fun hasSavedState(): Boolean = store.hasSavedState()

    fun saveState() {
        // Nothing is saved when there is no live session.
        val workout = currentWorkout ?: return
        store.save(
            snapshot = WorkoutStateStore.Snapshot(
                type = workout.type,
                originalActivityType = workout.originalActivityType,
                startTimeMs = workout.startTimeMs,
                isActive = workout.isActive,
                userUnits = userUnits,
                savedElapsedMs = timer.elapsedMs,
                savedAtMs = System.currentTimeMillis(),
                steps = workout.steps,
                locationAllowed = locationTrackingAllowed,
            ),
            locations = routePoints,
        )
    }

    /**
     * Rebuilds a session saved before a process death. Returns true when a session was
     * restored.
     */
    fun restoreIfNeeded(): Boolean {
        // A live session is never overwritten by a saved one.
        if (currentWorkout != null) return false
        val snap = store.load() ?: return false
        val now = System.currentTimeMillis()

        locationTrackingAllowed = snap.locationAllowed
        // The snapshot's units replace those loaded from the labels.
        userUnits = snap.userUnits

        val restoredElapsedMs = WorkoutStateStore.restoredElapsedMs(
            savedElapsedMs = snap.savedElapsedMs,
            savedAtMs = snap.savedAtMs,
            isActive = snap.isActive,
            nowMs = now,
        )

        // The session and the timer are seeded with the same restored elapsed time, so they agree.
        currentWorkout = WorkoutSession(
            type = snap.type,
            originalActivityType = snap.originalActivityType,
            startTimeMs = snap.startTimeMs,
            isActive = snap.isActive,
            durationMs = restoredElapsedMs,
            steps = snap.steps,
        )
        route = RouteRecorder(workoutStartMs = snap.startTimeMs).also { it.restore(store.loadLocations()) }
        // Without this, distance would read zero until the next accepted fix.
        currentWorkout!!.distanceMeters = route!!.totalDistanceMeters

        timer.setElapsed(restoredElapsedMs)
        // A paused session comes back with its elapsed time set but the timer stopped.
        if (currentWorkout!!.isActive) timer.start()

        // Location is restarted only for an active session. For a paused one, resumeWorkout starts
        // it.
        if (currentWorkout!!.isActive &&
            locationTrackingAllowed &&
            ActivityMetricsConfiguration.tracksDistance(currentWorkout!!.type)
        ) {
            locationTracker.start { onLocationFix(it) }
        }
        if (ActivityMetricsConfiguration.tracksSteps(currentWorkout!!.type)) {
            // Unlike startWorkout, the stored baseline and count are passed on, so steps carry
            // over the restart.
            stepTracker.start(
                saved = store.loadStepBaseline(),
                savedSteps = snap.steps,
            )
        }

        // Re-persist the restored session right away.
        saveState()

        startKeepAlive()
        notifyStateChanged()

        Log.d(TAG, "Restored ${currentWorkout!!.originalActivityType} workout: active=${currentWorkout!!.isActive}, elapsed=${restoredElapsedMs}ms, points=${routePoints.size}")
        return true
    }

    // ---------------------------------------------------------------------- keep-alive ---

    /**
     * Folds in steps counted while the app was in the background and refreshes the
     * notification and listeners.
     */
    fun refreshAfterForeground() {
        if (currentWorkout == null) return
        stepTracker.refresh()
        refreshNotification()
        notifyStateChanged()
    }

    /**
     * Keeps the process alive while a workout runs: a foreground service when
     * [ForegroundServiceTypeResolver] allows one, otherwise a plain notification.
     */
    private fun startKeepAlive() {
        val workout = currentWorkout ?: return
        // The channel must exist before any notification is posted.
        WorkoutNotification.ensureChannel(appContext, this)

        val mode = ForegroundServiceTypeResolver.resolve(
            appContext, workout.type, locationTrackingAllowed,
        )
        trackingMode = mode

        when (mode) {
            is TrackingMode.Service -> if (WorkoutTrackingService.isRunning) {
                refreshNotification()
            } else {
                try {
                    WorkoutTrackingService.start(appContext, mode.types)
                } catch (e: Exception) {
                    // Degrade to the notification alone rather than losing the session.
                    Log.w(TAG, "Foreground service could not be started, falling back to a plain notification", e)
                    trackingMode = TrackingMode.NotificationOnly
                    WorkoutNotification.post(appContext, this)
                }
            }
            TrackingMode.NotificationOnly -> WorkoutNotification.post(appContext, this)
        }
        scheduleTick()
    }

    /** Called when the foreground service cannot run; the notification alone keeps the session. */
    fun onForegroundServiceUnavailable() {
        if (currentWorkout == null) return
        trackingMode = TrackingMode.NotificationOnly
        WorkoutNotification.post(appContext, this)
    }

    private fun stopKeepAlive() {
        // Removes the pending tick so it can't fire after the session has ended.
        mainHandler.removeCallbacks(tick)
        trackingMode = null
        WorkoutTrackingService.stop(appContext)
        WorkoutNotification.cancel(appContext)
    }

    fun refreshNotification() {
        if (currentWorkout == null) return
        WorkoutNotification.post(appContext, this)
    }

    // Periodically persists state and refreshes the notification while the workout is active.
    private val tick = Runnable {
        // With no workout, or a paused one, the tick ends without rescheduling.
        val workout = currentWorkout ?: return@Runnable
        if (workout.isActive) {
            saveState()
            refreshNotification()
            scheduleTick()
        }
    }

    private fun scheduleTick() {
        // Removing first keeps repeated calls from stacking several pending ticks.
        mainHandler.removeCallbacks(tick)
        if (currentWorkout?.isActive == true) mainHandler.postDelayed(tick, TICK_INTERVAL_MS)
    }

    // --------------------------------------------------------------------- location ---

    internal fun onLocationFix(location: Location) {
        // Fixes that arrive after stopWorkout are dropped, because route is null by then.
        val recorder = route ?: return

        val point = RoutePoint.fromLocation(location)
        if (recorder.offer(point)) {
            // Distance only grows while the workout is active.
            currentWorkout?.takeIf { it.isActive }?.distanceMeters = recorder.totalDistanceMeters
        }

        // Redraw on every fix, even one the recorder rejects.
        notifyStateChanged()
    }

    // ------------------------------------------------------------------------ listeners ---

    /** Notified whenever the workout state changes. */
    interface Listener {
        fun onWorkoutStateChanged()
    }

    /** Receives the confirmation and completion events of a workout. */
    interface EventSink {
        fun onConfirmationRequired(data: WorkoutConfirmationData, includeRoute: Boolean)
        fun onWorkoutCompleted(data: WorkoutConfirmationData, includeRoute: Boolean)
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    private fun notifyStateChanged() {
        listeners.forEach { it.onWorkoutStateChanged() }
    }
}
