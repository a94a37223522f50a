package nordefen.android.live.activitytracker

/** The live workout session that [WorkoutManager] creates and updates while it runs. */
class WorkoutSession(
    val type: WorkoutType,
    val originalActivityType: String,
    val startTimeMs: Long,
    var isActive: Boolean = true,
    var durationMs: Long = 0L,
    var steps: Int = 0,
) {
    var endTimeMs: Long = 0L
    var distanceMeters: Double = 0.0
    var calories: Double = 0.0
}
