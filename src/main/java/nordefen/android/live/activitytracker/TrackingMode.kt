package nordefen.android.live.activitytracker

/** How a workout is tracked while the app UI is not visible. */
sealed class TrackingMode {
    /** No foreground service; show/refresh a passive workout notification only. */
    object NotificationOnly : TrackingMode()

    /** Run the foreground workout service with this `startForeground` type. */
    data class Service(val types: Int) : TrackingMode()
}
