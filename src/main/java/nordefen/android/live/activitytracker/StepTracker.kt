package nordefen.android.live.activitytracker

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.provider.Settings
import android.util.Log

/** Counts steps using the device pedometer (no GPS). Manages its own sensor lifecycle. */
class StepTracker(context: Context) : SensorEventListener {

    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(SensorManager::class.java)
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    var currentSteps: Int = 0
        private set
    var isRunning: Boolean = false
        private set

    // Persisted-state support for resume-after-termination/boot.
    private var restoredSteps = 0
    private var rebootOffset = 0
    var baseline: WorkoutStateStore.StepBaseline? = null
        private set

    // Called whenever the step count changes.
    var onStepsChanged: ((steps: Int) -> Unit)? = null

    // Called when a fresh baseline is captured (first tick, or after the counter reset).
    var onBaselineEstablished: ((WorkoutStateStore.StepBaseline) -> Unit)? = null

    fun isAvailable(): Boolean = sensor != null

    /**
     * Start or resume counting from the saved baseline and restored step count. Pass a null baseline to start fresh.
     * Steps are counted as the sensor-relative delta from the baseline, so gaps while the process is dead are
     * preserved whenever the baseline is still valid (same boot); a reboot accrues a best-effort partial delta.
     */
    fun start(saved: WorkoutStateStore.StepBaseline?, savedSteps: Int) {
        // A second start while running is ignored, so it can't overwrite the restored count or the
        // baseline.
        if (isRunning) return
        restoredSteps = savedSteps
        currentSteps = savedSteps
        val boot = currentBootCount()
        // The counter only counts since boot, so a saved baseline is reused only when the boot
        // count still matches.
        if (saved != null && saved.bootCount == boot) {
            baseline = saved
            rebootOffset = saved.offsetSteps
        } else {
            baseline = null
            // After a reboot the old baseline is dropped, and counting resumes from savedSteps
            // once the first tick re-anchors.
            rebootOffset = if (saved != null) savedSteps else 0
        }
        if (sensorManager == null || sensor == null) {
            Log.d(TAG, "Step counter not available on this device")
            return
        }
        if (!PermissionUtils.hasActivityRecognition(appContext)) {
            Log.d(TAG, "ACTIVITY_RECOGNITION not granted, steps stay at $savedSteps")
            return
        }
        // registerListener returns false on failure; isRunning then stays false, so stop() skips
        // unregistering and start() can be retried.
        isRunning = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        Log.d(TAG, "Step tracking started (running=$isRunning, restored=$savedSteps, baseline=$baseline)")
    }

    /** Request a sensor flush so [currentSteps] catches up with the latest sensor reading. */
    fun refresh() {
        if (isRunning) sensorManager?.flush(this)
    }

    /** Stop counting and return the final step count. */
    fun stop(): Int {
        if (isRunning) sensorManager?.unregisterListener(this)
        isRunning = false
        return currentSteps
    }

    fun reset() {
        stop()
        currentSteps = 0
        restoredSteps = 0
        rebootOffset = 0
        baseline = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER || event.values.isEmpty()) return
        val counter = event.values[0]
        var b = baseline
        if (b == null || counter < b.counterAtStart) {
            // First tick, or the counter reset (device reboot): re-anchor.
            if (b != null) rebootOffset = currentSteps
            b = WorkoutStateStore.StepBaseline(counter, currentBootCount(), rebootOffset)
            baseline = b
            onBaselineEstablished?.invoke(b)
        }
        // maxOf keeps the count from dropping below the restored value. With offset 120,
        // counterAtStart 5000 and counter 5030, steps = 150.
        val steps = maxOf(restoredSteps, b.offsetSteps + (counter - b.counterAtStart).toInt())
        if (steps != currentSteps) {
            currentSteps = steps
            onStepsChanged?.invoke(steps)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /** Changing across boots marks the step-counter reference invalid for the previous boot baseline. */
    private fun currentBootCount(): Int =
        try {
            // Returns -1 when the setting is absent or can't be read. Two -1 reads compare equal,
            // so a saved baseline is then kept.
            Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
        } catch (e: Exception) {
            -1
        }

    companion object {
        private const val TAG = "ActivityTracker"
    }
}
