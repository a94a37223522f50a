/*
 * Runs workout tracking as a foreground service and decides, on each start command, whether to
 * stay in the foreground or shut down. Callers use start, which passes the service-type bitmask as
 * an extra, or stop. A null intent means the system recreated the sticky service; in that case the
 * types come from the workout in memory or in the store, and the saved state is restored only
 * after promotion. Every refusal path calls stopSelf and reports onForegroundServiceUnavailable,
 * and isRunning follows whether startForeground succeeded.
 */
package nordefen.android.live.activitytracker

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service for background workout tracking.
 *
 * If `startForeground` fails, the manager is told the service is unavailable instead of crashing.
 */
class WorkoutTrackingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Initialised before anything else, so a manager exists even when the system recreates the
        // service on its own.
        val manager = WorkoutManager.init(this)

        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // A null intent comes from a sticky restart; with no workout in memory and no saved state
        // there is nothing to resume, so the service ends without entering the foreground.
        if (intent == null && manager.currentWorkout == null && !manager.hasSavedState()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A missing extra reads as -1 and any negative value is dropped, so 5 is used as given
        // while -1 falls back to resolveTypesForRestart.
        val explicitTypes = intent?.getIntExtra(EXTRA_TYPES, -1)?.takeIf { it >= 0 }
        val effectiveTypes = explicitTypes ?: resolveTypesForRestart(manager)

        if (effectiveTypes == null) {
            stopSelf()
            manager.onForegroundServiceUnavailable()
            return START_NOT_STICKY
        }

        try {
            WorkoutNotification.ensureChannel(this, manager)
            ServiceCompat.startForeground(
                this,
                WorkoutNotification.NOTIFICATION_ID,
                WorkoutNotification.build(this, manager),
                effectiveTypes,
            )
            isRunning = true
        } catch (e: Exception) {
            Log.w(TAG, "startForeground refused (types=$effectiveTypes)", e)
            isRunning = false
            stopSelf()
            manager.onForegroundServiceUnavailable()
            return START_NOT_STICKY
        }

        // Restoring happens only on a system restart, and only once the service is already in the
        // foreground.
        if (intent == null) {
            manager.restoreIfNeeded()
        }

        // Sticky, so the system may recreate the service after a kill, delivering the null intent
        // handled above.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    /**
     * Derives the service types from the in-memory workout, or from the persisted store
     * when no workout is in memory (e.g. on a system restart).
     */
    private fun resolveTypesForRestart(manager: WorkoutManager): Int? {
        val workout = manager.currentWorkout
        val stored = manager.store.load()
        val workoutType = workout?.type ?: stored?.type ?: return null
        // A workout in memory uses the manager's current permission, otherwise the stored flag is
        // used, and true when neither gives one.
        val locationAllowed =
            workout?.let { manager.locationTrackingAllowed } ?: stored?.locationAllowed ?: true
        return when (
            val mode = ForegroundServiceTypeResolver.resolve(this, workoutType, locationAllowed)
        ) {
            is TrackingMode.Service -> mode.types
            TrackingMode.NotificationOnly -> null
        }
    }

    companion object {
        private const val TAG = "ActivityTracker"
        private const val ACTION_START = "nordefen.android.live.ACTION_START_WORKOUT_SERVICE"
        private const val ACTION_STOP = "nordefen.android.live.ACTION_STOP_WORKOUT_SERVICE"
        private const val EXTRA_TYPES = "types"

        @Volatile
        var isRunning: Boolean = false
            private set

        fun start(context: Context, types: Int) {
            val intent = Intent(context, WorkoutTrackingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TYPES, types)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WorkoutTrackingService::class.java))
            // Clears the flag at once instead of waiting for onDestroy.
            isRunning = false
        }
    }
}
