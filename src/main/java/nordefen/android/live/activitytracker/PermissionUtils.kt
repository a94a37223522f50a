/*
 * Answers permission and capability questions with one boolean per check. Version gates treat
 * activity recognition before Q, and notification permission before Tiramisu, as granted, because
 * those runtime permissions do not apply there.
 */
package nordefen.android.live.activitytracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PermissionUtils {
    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED

    fun hasFineLocation(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun hasAnyLocation(context: Context): Boolean =
        hasFineLocation(context) ||
                granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasActivityRecognition(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(context, Manifest.permission.ACTIVITY_RECOGNITION)

    /**
     * Unlike hasActivityRecognition, this does not pass automatically before Q; there, only
     * BODY_SENSORS counts.
     */
    fun hasHealthPrerequisite(context: Context): Boolean =
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                granted(context, Manifest.permission.ACTIVITY_RECOGNITION)) ||
                granted(context, Manifest.permission.BODY_SENSORS)

    /**
     * Needs both the runtime permission and the app's notifications left switched on.
     */
    fun canPostNotifications(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(context, Manifest.permission.POST_NOTIFICATIONS)) &&
                NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Returns false if either the sensor service or a step counter sensor is unavailable.
     */
    fun hasStepCounterSensor(context: Context): Boolean =
        context.getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
}
