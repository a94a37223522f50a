/*
 * Stateless helpers turn raw metrics (milliseconds, metres, seconds per kilometre, metres per
 * second) into display strings, switching to miles or mph when imperial is true. Locale.US keeps a
 * dot as the decimal separator on every device.
 */
package nordefen.android.live.activitytracker

import java.util.Locale

/** Display-formatting helpers for live metrics. */
object WorkoutFormatter {
    private const val METERS_TO_MILES = 0.000621371
    private const val KM_TO_MILES_PACE = 1.60934
    private const val MPS_TO_KMH = 3.6
    private const val MPS_TO_MPH = 2.23694

    fun formatTime(elapsedMs: Long): String {
        // Negative input is clamped to zero; for example, 3725000 ms gives 3725 s, which is shown
        // as 01:02:05.
        val totalSeconds = (elapsedMs / 1000).coerceAtLeast(0)
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "%02d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    }

    fun formatDistance(
        meters: Double,
        imperial: Boolean,
    ): String {
        val value = if (imperial) meters * METERS_TO_MILES else meters / 1000.0
        return "%.2f".format(Locale.US, value)
    }

    fun formatPace(
        secondsPerKm: Double,
        imperial: Boolean,
    ): String {
        if (secondsPerKm <= 0) return "--:--"
        // Seconds per mile is seconds per km times km per mile: 300 s/km becomes about 482.8 s,
        // which toLong truncates to 482 and shows as 8:02.
        val secs = if (imperial) secondsPerKm * KM_TO_MILES_PACE else secondsPerKm
        val total = secs.toLong()
        return "%d:%02d".format(Locale.US, total / 60, total % 60)
    }

    fun formatSpeed(
        metersPerSecond: Double,
        imperial: Boolean,
    ): String {
        if (metersPerSecond <= 0) return "0.00"
        val value = metersPerSecond * if (imperial) MPS_TO_MPH else MPS_TO_KMH
        return "%.2f".format(Locale.US, value)
    }

    fun formatCalories(calories: Double): String = "%.0f".format(Locale.US, calories)

    fun formatSteps(steps: Int): String = "$steps"
}
