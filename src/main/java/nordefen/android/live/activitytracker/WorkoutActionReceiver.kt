package nordefen.android.live.activitytracker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Handles the notification's start/stop action. Uses [WorkoutManager.init] (not `getInstance`) in case the process was
 * revived by the system for this broadcast, and restores persisted state before toggling so a workout restored silently
 * on a fresh process is correctly recognised as active (otherwise the action would wrongly start a new one instead of
 * stopping the live one).
 */
class WorkoutActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != ACTION_TOGGLE) return
        val manager = WorkoutManager.init(context)
        // Restore only when nothing is in memory, so a workout already live in this process is
        // toggled as it is.
        if (manager.currentWorkout == null) manager.restoreIfNeeded()
        Log.d(TAG, "Notification action: toggling workout (active=${manager.currentWorkout?.isActive})")
        manager.toggle()
    }

    companion object {
        const val ACTION_TOGGLE = "nordefen.android.live.ACTION_TOGGLE_WORKOUT"
        private const val TAG = "ActivityTracker"

        /** Immutable + FLAG_UPDATE_CURRENT, replacing the extras of any existing matching PendingIntent. */
        fun togglePendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, WorkoutActionReceiver::class.java).setAction(ACTION_TOGGLE)
            // Request code 1 and the fixed action make every call resolve to the same
            // PendingIntent, which FLAG_UPDATE_CURRENT then updates.
            return PendingIntent.getBroadcast(
                context,
                1,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
    }
}
