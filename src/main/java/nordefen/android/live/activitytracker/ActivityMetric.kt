/*
 * Defines the metrics a workout screen can show, each with a storage key, a display label, a unit
 * key built from that key, and a default unit that depends on the measurement system.
 */
package nordefen.android.live.activitytracker

/**
 * Workout metrics; [key] is used for stored values and `*_unit` keys.
 */
enum class ActivityMetric(val key: String, val displayName: String) {
    TIME("time", "Time"),
    DISTANCE("distance", "Distance"),
    SPEED("speed", "Speed"),
    PACE("pace", "AVG pace"),
    STEPS("steps", "Steps"),
    CALORIES("calories", "Calories");

    val unitKey: String get() = "${key}_unit"

    /**
     * TIME gets an empty unit, and STEPS and CALORIES keep one unit either way; only DISTANCE,
     * SPEED and PACE switch when imperial is true.
     */
    fun defaultUnit(imperial: Boolean): String = when (this) {
        TIME -> ""
        DISTANCE -> if (imperial) "MI" else "KM"
        SPEED -> if (imperial) "MI/H" else "KM/H"
        PACE -> if (imperial) "MIN/MI" else "MIN/KM"
        STEPS -> "Total"
        CALORIES -> "Kcal"
    }

    val isTempo: Boolean get() = this == PACE || this == SPEED
}
