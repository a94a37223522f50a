/*
 * Measures elapsed time from an injectable millisecond clock as an accumulated total plus the open
 * span since the last start. A non-null runningSinceMs means running, and start is ignored while
 * running. setElapsed replaces the total and leaves the timer paused.
 */
package nordefen.android.live.activitytracker

/**
 * Pausable elapsed-time accumulator. Accumulates on pause/resume and exposes
 * [elapsedMs] for live ticker use.
 *
 * [clock] defaults to [System.currentTimeMillis].
 */
class WorkoutTimer(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private var accumulatedMs: Long = 0L
    private var runningSinceMs: Long? = null

    val isRunning: Boolean get() = runningSinceMs != null
    // For example, with accumulated 5000, a start at 10000 and a clock at 12000, the result is
    // 7000.
    val elapsedMs: Long
        get() = accumulatedMs + (runningSinceMs?.let { clock() - it } ?: 0L)

    fun start() { if (runningSinceMs == null) runningSinceMs = clock() }

    fun pause() {
        runningSinceMs?.let { accumulatedMs += clock() - it }
        runningSinceMs = null
    }

    fun reset() {
        runningSinceMs = null
        accumulatedMs = 0L
    }

    fun setElapsed(elapsedMs: Long) {
        runningSinceMs = null
        // Negative input clamps to zero.
        accumulatedMs = elapsedMs.coerceAtLeast(0L)
    }
}
