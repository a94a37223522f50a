/*
 * Chooses whether workout tracking runs as a foreground service and with which service types. The
 * location type is added only when location is allowed, the type tracks distance, a location
 * permission is held and the API level is Q or later. The health type is considered only from
 * UPSIDE_DOWN_CAKE on, and a zero mask there falls back to NotificationOnly.
 */
package nordefen.android.live.activitytracker

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

/**
 * Resolves which foreground-service types a workout may start under.
 *
 * The bitmask is built from the concrete foreground-service type constants.
 */
object ForegroundServiceTypeResolver {

    fun resolve(context: Context, type: WorkoutType, locationAllowed: Boolean): TrackingMode {
        var mask = 0

        if (locationAllowed &&
            ActivityMetricsConfiguration.tracksDistance(type) &&
            PermissionUtils.hasAnyLocation(context) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }

        // Below UPSIDE_DOWN_CAKE the result is always a Service, even with a mask of 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return TrackingMode.Service(mask)
        }

        if (PermissionUtils.hasHealthPrerequisite(context)) {
            mask = mask or ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
        }

        return if (mask == 0) TrackingMode.NotificationOnly else TrackingMode.Service(mask)
    }
}
