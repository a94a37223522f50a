package nordefen.android.live.activitytracker

import org.json.JSONObject

// Decides which location fixes join the recorded route and tracks the total distance.
internal class RouteRecorder(
    private val workoutStartMs: Long,
    private val distanceFn: (RoutePoint, RoutePoint) -> Double = RoutePoint.Companion::androidDistance,
) {
    private val accepted = mutableListOf<RoutePoint>()

    var totalDistanceMeters: Double = 0.0
        private set

    // The most recent fix offered, accepted or not.
    var latestFix: RoutePoint? = null
        private set

    /**
     * Returns the live backing list, so a held reference sees later additions and clears.
     */
    val points: List<RoutePoint>
        get() = accepted

    // Restores saved points from this workout (timestamped at or after its start) and
    // recomputes the total distance from them.
    fun restore(saved: List<RoutePoint>) {
        accepted.clear()
        accepted.addAll(saved.filter { it.timeMs >= workoutStartMs })
        totalDistanceMeters = 0.0
        // With fewer than two restored points the total stays 0.
        for (i in 1 until accepted.size) {
            totalDistanceMeters += distanceFn(accepted[i - 1], accepted[i])
        }
        latestFix = accepted.lastOrNull()
    }

    fun offer(fix: RoutePoint): Boolean {
        // Recorded before any check, so instantSpeed can use the reported speed of a fix that is
        // then rejected.
        latestFix = fix

        // Fixes timestamped before the workout began are ignored.
        if (fix.timeMs < workoutStartMs) return false

        // A fix without an accuracy cannot be judged and is dropped.
        val accuracy = fix.horizontalAccuracy ?: return false
        if (accuracy > ACCURACY_THRESHOLD_METERS) return false

        // A fix at or below the stationary speed threshold becomes the latest fix above but
        // never joins the route, except the very first fix, which anchors the route.
        if (fix.speed != null && fix.speed <= SPEED_THRESHOLD_MPS && accepted.isNotEmpty()) return false

        val previous = accepted.lastOrNull()
        if (previous == null) {
            accepted.add(fix)
            return true
        }

        // Rejected fixes never move the anchor, so the next fix is measured against the last
        // accepted point.
        val distance = distanceFn(previous, fix)
        val deltaSeconds = (fix.timeMs - previous.timeMs) / 1_000.0
        // A zero or negative interval yields MAX_VALUE so the plausibility check rejects it.
        // Example: 120 m in 2 s is 60 m/s, above the 50 m/s cap.
        val impliedSpeed = if (deltaSeconds > 0) distance / deltaSeconds else Double.MAX_VALUE
        // Steps shorter than the larger of the two accuracies, and never less than 2 m, count as
        // jitter. Example: accuracies 8 and 12 m give a 12 m floor, so a 10 m step is dropped.
        val jitterFloor = maxOf(MIN_DISTANCE_METERS, (previous.horizontalAccuracy ?: 0f).coerceAtLeast(accuracy).toDouble())

        if (distance < jitterFloor || impliedSpeed > MAX_PLAUSIBLE_SPEED_MPS || deltaSeconds <= 0) {
            return false
        }

        accepted.add(fix)
        totalDistanceMeters += distance
        return true
    }

    // Instant speed: the latest fix's reported speed while it is fresh, significant and above
    // its own accuracy; otherwise distance over time between the two newest accepted points.
    fun instantSpeed(nowMs: Long): Double {
        if (accepted.size < 2) return 0.0
        val newest = accepted[accepted.size - 1]

        // No recent accepted point means the workout is treated as stopped.
        if (nowMs - newest.timeMs > MAX_FIX_AGE_MS) return 0.0

        latestFix?.let { fix ->
            val fresh = nowMs - fix.timeMs <= MAX_FIX_AGE_MS
            val speed = fix.speed
            // With no speedAccuracy the reported speed only has to reach 0.5 m/s.
            if (fresh &&
                speed != null &&
                speed >= MIN_SIGNIFICANT_SPEED_MPS &&
                speed > (fix.speedAccuracy ?: 0f)
            ) {
                return speed.toDouble()
            }
        }

        val prior = accepted[accepted.size - 2]
        val deltaSeconds = (newest.timeMs - prior.timeMs) / 1_000.0
        // Example: 15 m between points 3,000 ms apart gives 5.0.
        return if (deltaSeconds > 0) distanceFn(prior, newest) / deltaSeconds else 0.0
    }

    fun clear() {
        accepted.clear()
        totalDistanceMeters = 0.0
        latestFix = null
    }

    companion object {
        const val ACCURACY_THRESHOLD_METERS = 50f
        const val SPEED_THRESHOLD_MPS = 0.1f
        const val MIN_DISTANCE_METERS = 2.0
        const val MAX_PLAUSIBLE_SPEED_MPS = 50.0
        const val MIN_SIGNIFICANT_SPEED_MPS = 0.5f
        const val MAX_FIX_AGE_MS = 15_000L

        // Converts each point to its event shape, using the preceding point for derived speed.
        fun toEventPoints(points: List<RoutePoint>, distanceFn: (RoutePoint, RoutePoint) -> Double = RoutePoint.Companion::androidDistance): List<JSONObject> =
            points.mapIndexed { i, point ->
                point.toEventJson(points.getOrNull(i - 1), distanceFn)
            }

        // Keeps points with a valid accuracy within the threshold, inside [startMs, endMs],
        // and with strictly increasing timestamps. The result may be empty.
        fun filterForHealthConnect(points: List<RoutePoint>, startMs: Long, endMs: Long): List<RoutePoint> = buildList {
            points.forEach { point ->
                val accuracy = point.horizontalAccuracy ?: return@forEach
                if (accuracy < 0f || accuracy > ACCURACY_THRESHOLD_METERS) return@forEach
                if (point.timeMs < startMs || point.timeMs > endMs) return@forEach
                // A point whose timestamp equals or precedes the last kept one is dropped, not
                // reordered.
                if (isEmpty() || point.timeMs > last().timeMs) add(point)
            }
        }
    }
}
