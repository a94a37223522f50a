package nordefen.android.live.activitytracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import nordefen.android.live.MainActivity
import nordefen.android.live.R

/**
 * The ongoing workout notification: the workout's title, the elapsed time and a pause/resume
 * action. [WorkoutTrackingService] shows it in the foreground under the same id, so the service
 * and the plain notification are one.
 */
object WorkoutNotification {
    const val NOTIFICATION_ID = 4711
    private const val CHANNEL_ID = "workout_tracking"

    /** Creates the channel, or renames it when the channel label has changed. */
    fun ensureChannel(context: Context, manager: WorkoutManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val name = manager.labelOrNull(WorkoutManager.LABEL_NOTIFICATION_CHANNEL) ?: "Workout"
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW),
        )
    }

    fun build(context: Context, manager: WorkoutManager): Notification {
        val active = manager.currentWorkout?.isActive ?: false
        val elapsedMs = manager.timer.elapsedMs
        val actionTitle = if (active) {
            manager.labelOrNull(WorkoutManager.LABEL_NOTIFICATION_PAUSE) ?: "Pause"
        } else {
            manager.labelOrNull(WorkoutManager.LABEL_NOTIFICATION_RESUME) ?: "Resume"
        }
        // A tap brings back the app; MainActivity's plugin then shows the tracker again.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_workout_play)
            .setContentTitle(manager.displayTitle())
            .setContentText(WorkoutFormatter.formatTime(elapsedMs))
            // While active the chronometer keeps the time running between refreshes.
            .setWhen(System.currentTimeMillis() - elapsedMs)
            .setUsesChronometer(active)
            .setShowWhen(active)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(
                if (active) R.drawable.ic_workout_pause else R.drawable.ic_workout_play,
                actionTitle,
                WorkoutActionReceiver.togglePendingIntent(context),
            )
            .build()
    }

    fun post(context: Context, manager: WorkoutManager) {
        if (!PermissionUtils.canPostNotifications(context)) return
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context, manager))
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
