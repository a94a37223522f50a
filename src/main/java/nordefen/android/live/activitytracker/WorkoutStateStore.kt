/*
 * Stores one interrupted workout and related settings in a single private SharedPreferences file,
 * with each value under its own key. save writes the state flag and every snapshot field in one
 * edit. load rebuilds a Snapshot only when that flag is set, the type parses and the start time is
 * positive, while the route is read separately through loadLocations. The step baseline, labels,
 * pending confirmation and permission flags each have their own save and load calls. clear drops
 * the workout and step-baseline keys but keeps labels, the pending confirmation and permission
 * flags.
 */
package nordefen.android.live.activitytracker

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persists the active workout, its route, the step-counter baseline, the
 * editable activity-label map, a pending confirmation and permission-asked
 * flags in the [PREFS_NAME] `SharedPreferences` store.
 *
 * [hasSavedState] true represents an interrupted session.
 */
class WorkoutStateStore(context: Context) {

    /**
     * Uses the application context, so the store never holds on to the Context it was given.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class Snapshot(
        val type: WorkoutType,
        val originalActivityType: String,
        val startTimeMs: Long,
        val isActive: Boolean,
        val userUnits: String,
        val savedElapsedMs: Long,
        val savedAtMs: Long,
        /** Step count at the time the snapshot was saved. */
        val steps: Int,
        /** Whether location access was allowed for this workout. */
        val locationAllowed: Boolean,
    )

    /**
     * Only KEY_STATE is checked here: save sets it and clear removes it, whatever the other keys
     * hold.
     */
    fun hasSavedState(): Boolean = prefs.getBoolean(KEY_STATE, false)

    fun save(snapshot: Snapshot, locations: List<RoutePoint>) {
        // Every field goes into one editor, and the editor is applied when the block ends. The
        // edit extension defaults to apply, so the disk write is asynchronous.
        prefs.edit {
            putBoolean(KEY_STATE, true)
            putString(KEY_TYPE, snapshot.type.rawValue)
            putLong(KEY_START_TIME, snapshot.startTimeMs)
            putString(KEY_ORIGINAL_TYPE, snapshot.originalActivityType)
            putBoolean(KEY_IS_ACTIVE, snapshot.isActive)
            putString(KEY_USER_UNITS, snapshot.userUnits)
            putLong(KEY_SAVED_ELAPSED, snapshot.savedElapsedMs)
            putLong(KEY_SAVED_AT, snapshot.savedAtMs)
            putInt(KEY_STEPS, snapshot.steps)
            putBoolean(KEY_LOCATION_ALLOWED, snapshot.locationAllowed)
            // An empty route removes the key instead of storing an empty array, so a route from an
            // earlier save cannot linger, and loadLocations returns an empty list.
            if (locations.isEmpty()) remove(KEY_LOCATIONS)
            else putString(KEY_LOCATIONS, RoutePoint.listToJson(locations).toString())
        }
    }

    fun load(): Snapshot? {
        if (!hasSavedState()) return null
        // A missing or unrecognised type string rejects the whole snapshot rather than guessing a
        // type.
        val type = WorkoutType.fromRawOrNull(prefs.getString(KEY_TYPE, null)) ?: return null
        val startTime = prefs.getLong(KEY_START_TIME, 0L)
        // The default 0 stands for a missing start time, so a snapshot without one is treated as
        // absent.
        if (startTime <= 0) return null
        // Missing fields fall back as follows: the original type uses the parsed type's raw value,
        // units become METRIC, locationAllowed becomes true, and counts and times become zero.
        return Snapshot(
            type = type,
            originalActivityType = prefs.getString(KEY_ORIGINAL_TYPE, null) ?: type.rawValue,
            startTimeMs = startTime,
            isActive = prefs.getBoolean(KEY_IS_ACTIVE, false),
            userUnits = prefs.getString(KEY_USER_UNITS, null) ?: UNITS_METRIC,
            savedElapsedMs = prefs.getLong(KEY_SAVED_ELAPSED, 0L),
            savedAtMs = prefs.getLong(KEY_SAVED_AT, 0L),
            steps = prefs.getInt(KEY_STEPS, 0),
            locationAllowed = prefs.getBoolean(KEY_LOCATION_ALLOWED, true),
        )
    }

    fun loadLocations(): List<RoutePoint> {
        val raw = prefs.getString(KEY_LOCATIONS, null) ?: return emptyList()
        return try {
            RoutePoint.listFromJson(JSONArray(raw))
        } catch (_: JSONException) {
            emptyList()
        }
    }

    /**
     * Labels, the pending confirmation and permission flags are not in this list, so they survive
     * a cleared workout.
     */
    fun clear() {
        prefs.edit {
            listOf(
                KEY_STATE, KEY_TYPE, KEY_START_TIME, KEY_ORIGINAL_TYPE, KEY_IS_ACTIVE,
                KEY_USER_UNITS, KEY_LOCATIONS, KEY_SAVED_ELAPSED, KEY_SAVED_AT,
                KEY_STEPS, KEY_LOCATION_ALLOWED,
                KEY_STEP_BASELINE, KEY_STEP_BOOT_COUNT, KEY_STEP_OFFSET,
            ).forEach { remove(it) }
        }
    }

    /**
     * Removes only the route, so hasSavedState and the other snapshot fields stay as they were.
     */
    fun clearLocations() = prefs.edit { remove(KEY_LOCATIONS) }

    /**
     * Step-counter baseline captured at workout start, together with the
     * boot count it was taken under and an offset of already counted steps.
     */
    data class StepBaseline(
        val counterAtStart: Float,
        val bootCount: Int,
        val offsetSteps: Int,
    )

    fun saveStepBaseline(baseline: StepBaseline) {
        prefs.edit {
            putFloat(KEY_STEP_BASELINE, baseline.counterAtStart)
            putInt(KEY_STEP_BOOT_COUNT, baseline.bootCount)
            putInt(KEY_STEP_OFFSET, baseline.offsetSteps)
        }
    }

    fun loadStepBaseline(): StepBaseline? {
        // Presence is judged by the baseline key alone; if the other two keys are missing,
        // bootCount reads as -1 and offsetSteps as 0.
        if (!prefs.contains(KEY_STEP_BASELINE)) return null
        return StepBaseline(
            counterAtStart = prefs.getFloat(KEY_STEP_BASELINE, 0f),
            bootCount = prefs.getInt(KEY_STEP_BOOT_COUNT, -1),
            offsetSteps = prefs.getInt(KEY_STEP_OFFSET, 0),
        )
    }

    fun saveLabels(labels: Map<String, String>) {
        // Replaces the whole stored map; there is no per-key merge.
        prefs.edit { putString(KEY_LABELS, JSONObject(labels).toString()) }
    }

    fun loadLabels(): Map<String, String> {
        val raw = prefs.getString(KEY_LABELS, null) ?: return emptyMap()
        return try {
            val json = JSONObject(raw)
            // Each key keeps its value as a string via optString; stored text that is not a JSON
            // object gives an empty map.
            json.keys().asSequence().associateWith { json.optString(it) }
        } catch (_: JSONException) {
            emptyMap()
        }
    }

    fun savePendingConfirmation(data: WorkoutConfirmationData) {
        prefs.edit { putString(KEY_PENDING_CONFIRMATION, data.toJson().toString()) }
    }

    fun loadPendingConfirmation(): WorkoutConfirmationData? {
        val raw = prefs.getString(KEY_PENDING_CONFIRMATION, null) ?: return null
        return try {
            // A JSONException from parsing or from fromJson turns into null, so corrupt data reads
            // as no pending confirmation.
            WorkoutConfirmationData.fromJson(JSONObject(raw))
        } catch (_: JSONException) {
            null
        }
    }

    fun clearPendingConfirmation() = prefs.edit { remove(KEY_PENDING_CONFIRMATION) }

    /**
     * Permission-state: whether a permission has been asked at least once.
     */
    fun markPermissionAsked(name: String) {
        // Keys are formed as the prefix plus the permission name, one key per name, and clear
        // never removes them.
        prefs.edit { putBoolean(KEY_PERMISSION_ASKED_PREFIX + name, true) }
    }

    fun wasPermissionAsked(name: String): Boolean =
        prefs.getBoolean(KEY_PERMISSION_ASKED_PREFIX + name, false)

    /**
     * restoredElapsedMs example: with saved 60000 at savedAt 1000, active, and now 6000, the
     * result is 65000. If now were 500, the delta clamps to 0 and the result is 60000. A savedAt
     * of 0 skips the delta.
     */
    companion object {
        private const val PREFS_NAME = "ActivityTracker"
        private const val KEY_LABELS = "ActivityTrackerLabels"
        private const val KEY_STATE = "ActiveWorkoutState"
        private const val KEY_TYPE = "ActiveWorkoutType"
        private const val KEY_START_TIME = "ActiveWorkoutStartTime"
        private const val KEY_ORIGINAL_TYPE = "ActiveWorkoutOriginalType"
        private const val KEY_IS_ACTIVE = "ActiveWorkoutIsActive"
        private const val KEY_USER_UNITS = "ActiveWorkoutUserUnits"
        private const val KEY_LOCATIONS = "ActiveWorkoutLocations"
        private const val KEY_SAVED_ELAPSED = "ActiveWorkoutSavedElapsed"
        private const val KEY_SAVED_AT = "ActiveWorkoutSavedAt"
        private const val KEY_STEPS = "ActiveWorkoutSteps"
        private const val KEY_LOCATION_ALLOWED = "ActiveWorkoutLocationAllowed"
        private const val KEY_STEP_BASELINE = "ActiveWorkoutStepBaseline"
        private const val KEY_STEP_BOOT_COUNT = "ActiveWorkoutStepBootCount"
        private const val KEY_STEP_OFFSET = "ActiveWorkoutStepOffset"
        private const val KEY_PENDING_CONFIRMATION = "PendingConfirmation"
        private const val KEY_PERMISSION_ASKED_PREFIX = "PermissionAsked."

        // load falls back to this value when no units were stored.
        const val UNITS_METRIC = "METRIC"
        const val UNITS_IMPERIAL = "IMPERIAL"

        /**
         * Rehydration-time math. If the workout is still active, compute
         * the elapsed time as `savedElapsed + (now - savedAt)` — it IS running
         * forward in real time. If paused, freeze at `savedElapsed`. Negative
         * deltas (clock skew) are clamped to zero.
         */
        fun restoredElapsedMs(savedElapsedMs: Long, savedAtMs: Long, isActive: Boolean, nowMs: Long): Long =
            if (isActive && savedAtMs > 0) savedElapsedMs + (nowMs - savedAtMs).coerceAtLeast(0) else savedElapsedMs
    }
}
