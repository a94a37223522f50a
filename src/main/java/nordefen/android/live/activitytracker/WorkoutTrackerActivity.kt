/*
 * Runs the screen for an in-progress workout: it shows live metrics or a route map and drives a
 * shared WorkoutManager, whose listener callback triggers a redraw. A launching intent may carry a
 * start request. After a short delay, that request walks a queue of permission steps, each
 * prompting at most once, and the workout starts when the queue empties. bindAll works out which
 * metrics, buttons and panels are visible, rebuilding metric views only when the type or list
 * changes, while a 100 ms ticker refreshes values between onStart and onStop. The map is built on
 * first use and then receives the activity lifecycle calls.
 */
package nordefen.android.live.activitytracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView
import nordefen.android.live.MainActivity
import nordefen.android.live.R

/**
 * Dedicated in-progress workout screen.
 *
 * Two modes: metrics (default) or a route map. The map is created lazily on the first switch so a
 * workout that never shows it never initializes MapLibre.
 */
class WorkoutTrackerActivity : AppCompatActivity(), WorkoutManager.Listener {

    // --- UI handles ---------------------------------------------------------------------------
    private lateinit var titleView: TextView
    /**
     * Panel that swaps places with mapContainer; exactly one of the two is visible after each
     * bindAll.
     */
    private lateinit var metricsColumn: View
    private lateinit var metricsContainer: LinearLayout
    private lateinit var locationDisabledNote: TextView
    private lateinit var mapContainer: FrameLayout

    private lateinit var stopButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var mapButton: ImageButton

    /**
     * Assigned in onCreate from WorkoutManager.init; every workout action, label and value on this
     * screen goes through it.
     */
    private lateinit var manager: WorkoutManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Filled only by rebuildMetrics and walked by bindValues on every tick, so a metric without an
     * entry here is never drawn.
     */
    private val metricViews = mutableMapOf<ActivityMetric, MetricView>()
    /**
     * Records what the current metric views were built for, so bindAll rebuilds only on change,
     * e.g. a type switch or location being disallowed, which removes the GPS metrics.
     */
    private var renderedType: WorkoutType? = null
    private var renderedMetrics: List<ActivityMetric> = emptyList()

    /**
     * Flipped by the map button and forced back to false by bindAll whenever the map is not
     * available.
     */
    private var showMap = false
    /**
     * Both stay null until ensureMap runs; every lifecycle forward uses a safe call, so those
     * calls do nothing before then.
     */
    private var mapView: MapView? = null
    private var mapController: RouteMapController? = null

    /** Start request carried by the launching intent, if any. */
    private var autoStart: AutoStart?= null

    /**
     * originalActivityType falls back to the raw type string when its extra is absent, and
     * trackLocation defaults to true in readAutoStart.
     */
    data class AutoStart(val type: WorkoutType, val originalActivityType: String,
        val trackLocation: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The UI shell uses a single theme, regardless of the system night mode.
        delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_workout_tracker)
        // The dedicated screen is kept on while it is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Edge-to-edge: keep the controls clear of the system bars and display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.trackerRoot)) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                or WindowInsetsCompat.Type.displayCutout())
            // Padding matches the union of system bars and cutout; returning CONSUMED keeps the
            // same insets from reaching child views.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        /**
         * Published before anything else so currentActivity can see this instance; onDestroy
         * clears it again.
         */
        current = WeakReference(this)
        manager = WorkoutManager.init(this)
        /**
         * Read once here and replaced only by onNewIntent when the new intent carries a start
         * type.
         */
        autoStart = readAutoStart(intent)

        titleView = findViewById(R.id.trackerTitle)
        metricsColumn = findViewById(R.id.metricsColumn)
        metricsContainer = findViewById(R.id.metricsContainer)
        locationDisabledNote = findViewById(R.id.locationDisabledNote)
        mapContainer = findViewById(R.id.mapContainer)
        stopButton = findViewById(R.id.stopButton)
        playPauseButton = findViewById(R.id.playPauseButton)
        mapButton = findViewById(R.id.mapButton)

        // Autosize lets the title shrink down to 60% of its nominal size (at least 8sp).
        val titleMaxSp = pxToSp(resources.getDimension(R.dimen.tracker_title_size))
        /**
         * Example: if the title dimension resolves to 30sp, text sizes run from 18sp up to 30sp in
         * 1sp steps; for a 10sp dimension, 6 is raised to the 8sp floor.
         */
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            titleView,
            (titleMaxSp * 0.6f).toInt().coerceAtLeast(8),
            titleMaxSp.toInt(),
            1,
            TypedValue.COMPLEX_UNIT_SP
        )

        // On compact-height screens the metrics sit side by side, otherwise stacked.
        metricsContainer.orientation =
            if (resources.getBoolean(R.bool.tracker_compact_height)) {
                LinearLayout.HORIZONTAL
            } else {
                LinearLayout.VERTICAL
            }

        playPauseButton.setOnClickListener {
            // With no workout, the tap is ignored; otherwise it pauses an active workout and
            // resumes a paused one.
            val workout = manager.currentWorkout ?: return@setOnClickListener
            if (workout.isActive) manager.pauseWorkout() else manager.resumeWorkout()
        }
        // Stop ends the workout and returns to the main app.
        stopButton.setOnClickListener {
            // The workout is stopped before the screen finishes, so returning to the main app
            // never leaves it running.
            manager.stopWorkout()
            returnToApp()
        }
        mapButton.setOnClickListener {
            // The map is built at most once; later toggles only change visibility through bindAll.
            showMap = !showMap
            if (showMap) ensureMap()
            bindAll()
        }

        // Back only moves the task to the background; the workout is not stopped.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Passing true moves the whole task back, whatever activity is at its root.
                moveTaskToBack(true)
            }
        })

        // A start request is only acted on when no workout is running yet.
        autoStart?.let { auto ->
            if (manager.currentWorkout == null) {
                // Set right away so the bindAll below already hides GPS metrics before any workout
                // exists.
                manager.locationTrackingAllowed = auto.trackLocation
                // Posted on mainHandler, so onDestroy's removeCallbacksAndMessages drops a chain
                // that has not started yet.
                mainHandler.postDelayed({ runPermissionChain(auto) }, AUTO_START_DELAY_MS)
            }
        }
        bindAll()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see the new one; an intent without a start type returns
        // here and keeps the previous request.
        setIntent(intent)
        val auto = readAutoStart(intent) ?: return
        autoStart = auto
        // Same guard as in onCreate; runPermissionChain also refuses to start while a chain is
        // already running.
        if (manager.currentWorkout == null) {
            manager.locationTrackingAllowed = auto.trackLocation
            mainHandler.postDelayed({ runPermissionChain(auto) }, AUTO_START_DELAY_MS)
        }
        bindAll()
    }

    override fun onStart() {
        super.onStart()
        // Set before anything that may build the map, so ensureMap knows whether the new
        // controller needs a start and resume catch-up.
        isStarted = true
        manager.addListener(this)
        manager.refreshAfterForeground()
        bindAll()
        // Starts the ticker right away; it reposts itself every UI_TICK_MS until onStop removes
        // it.
        mainHandler.post(ticker)
        mapController?.onStart()
    }

    private var isStarted = false

    override fun onResume() {
        super.onResume()
        mapController?.onResume()
    }

    override fun onPause() {
        mapController?.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Undoes onStart in reverse: ticker off, listener off, then state saved each time the
        // screen goes out of view.
        isStarted = false
        // UI ticks only run while the screen is visible.
        mainHandler.removeCallbacks(ticker)
        manager.removeListener(this)
        manager.saveState()
        mapController?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapController?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapController?.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Null clears every pending callback, both the ticker and any delayed permission chain
        // start.
        mainHandler.removeCallbacksAndMessages(null)
        mapController?.onDestroy()
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    // --- Permissions ----------------------------------------------------------------------------
    //
    // Steps, in this order: Health Connect write, activity recognition, location, notifications.
    // Each prompt is shown at most once; the store remembers which ones were asked. Once all
    // steps are done, the requested workout is started.

    /** Continues the permission chain once the system prompts return. */
    private val runtimePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The grant result is not inspected; the chain simply moves on, and a denied prompt is
            // not shown again because its step marked it as asked beforehand.
            continuePermissionChain()
        }

    /** Pending steps; a step returns true when it launched a prompt and the chain must wait. */
    private val permissionSteps = ArrayDeque<() -> Boolean>()

    /**
     * Set while steps remain or a prompt is pending; cleared only once the queue drains.
     */
    private var permissionChainRunning = false

    private fun runPermissionChain(request: AutoStart) {
        // A second request, an existing workout or a finishing screen makes this a no-op.
        if (permissionChainRunning || manager.currentWorkout != null || isFinishing) return
        permissionChainRunning = true
        val store = manager.store
        val type = request.type
        // The steps are rebuilt for every chain; each one checks its conditions when it runs, not
        // when it is queued.
        permissionSteps.clear()
        permissionSteps.addLast {
            // Returns true at once and finishes in a coroutine, which either continues the chain
            // directly when nothing is missing (without marking the step as asked) or marks it and
            // shows the prompt.
            val writer = HealthConnectWriter(this)
            if (writer.isAvailable() && !store.wasPermissionAsked(ASKED_HEALTH_CONNECT)) {
                lifecycleScope.launch {
                    val missing = writer.missingPermissions()
                    if (missing.isEmpty()) {
                        continuePermissionChain()
                    } else {
                        store.markPermissionAsked(ASKED_HEALTH_CONNECT)
                        healthConnectLauncher.launch(missing)
                    }
                }
                // True because the coroutine calls continuePermissionChain itself; returning false
                // would let the next step run alongside it.
                true
            } else {
                false
            }
        }
        permissionSteps.addLast {
            // Applies only on API 29 or later, for step-tracking types on a device with a step
            // sensor, when the permission is not granted and was never asked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ActivityMetricsConfiguration.tracksSteps(type) &&
                PermissionUtils.hasStepCounterSensor(this) &&
                !PermissionUtils.hasActivityRecognition(this) &&
                !store.wasPermissionAsked(ASKED_ACTIVITY_RECOGNITION)
            ) {
                // Marked before launching, so a dismissed prompt is still never repeated by a
                // later chain.
                store.markPermissionAsked(ASKED_ACTIVITY_RECOGNITION)
                runtimePermissionLauncher.launch(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION))
                true
            } else {
                false
            }
        }
        permissionSteps.addLast {
            // Runs only if the request allows tracking and the type tracks distance; fine and
            // coarse location are requested together.
            if (request.trackLocation &&
                ActivityMetricsConfiguration.tracksDistance(type) &&
                !PermissionUtils.hasAnyLocation(this) &&
                !store.wasPermissionAsked(ASKED_LOCATION)
            ) {
                store.markPermissionAsked(ASKED_LOCATION)
                runtimePermissionLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
                true
            } else {
                false
            }
        }
        permissionSteps.addLast {
            // Applies only on API 33 or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !PermissionUtils.granted(this, Manifest.permission.POST_NOTIFICATIONS) &&
                !store.wasPermissionAsked(ASKED_NOTIFICATIONS)
            ) {
                store.markPermissionAsked(ASKED_NOTIFICATIONS)
                runtimePermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                true
            } else {
                false
            }
        }
        // Runs the first steps synchronously; the loop stops at the first prompt it shows.
        continuePermissionChain()
    }

    /**
     * Each launcher result calls back in here, so the loop resumes with the next queued step.
     * Example: no Health Connect (false), activity recognition prompts (true, wait), its result
     * returns, then location and notifications are checked.
     */
    private fun continuePermissionChain() {
        // A prompt result that reaches a recreated screen, with no chain of its own, starts nothing.
        if (isFinishing || isDestroyed || !permissionChainRunning) return
        while (permissionSteps.isNotEmpty()) {
            if (permissionSteps.removeFirst().invoke()) return
        }
        permissionChainRunning = false
        // Uses the latest request, which onNewIntent may have replaced while a prompt was open.
        val auto = autoStart ?: return
        // Only starts if nothing else started a workout meanwhile.
        if (manager.currentWorkout == null) {
            manager.locationTrackingAllowed = auto.trackLocation
            manager.startWorkout(auto.type, auto.originalActivityType)
        }
        bindAll()
    }

    // --- UI -------------------------------------------------------------------------------------

    override fun onWorkoutStateChanged() {
        bindAll()
    }

    /**
     * Fallback order: the running workout's type, then the requested type, then walking.
     */
    private fun currentType(): WorkoutType = manager.currentWorkout?.type
        ?: autoStart?.type ?: WorkoutType.WALKING

    private fun bindAll() {
        val workout = manager.currentWorkout
        val effectiveType = currentType()
        val route = ActivityMetricsConfiguration.tracksDistance(effectiveType)

        // With location tracking disallowed, the GPS-derived metrics are hidden and the note shown.
        val locationDenied = !manager.locationTrackingAllowed && route
        val mapAvailable = manager.locationTrackingAllowed && route

        titleView.text = manager.displayTitle(autoStart?.type, autoStart?.originalActivityType)

        val metrics = ActivityMetricsConfiguration.metricsFor(effectiveType)
            .filterNot { locationDenied && it in GPS_ONLY_METRICS }
        // List equality is order-sensitive, so a reordered metric list also triggers a rebuild.
        if (effectiveType != renderedType || metrics != renderedMetrics) {
            rebuildMetrics(effectiveType, metrics)
        }

        locationDisabledNote.visibility = if (locationDenied) View.VISIBLE else View.GONE
        locationDisabledNote.text = manager.labelOrNull(WorkoutManager.LABEL_LOCATION_DISABLED_NOTE)
            ?: "Location tracking is disabled by your organization, so distance and route are not recorded."

        // With no workout, the state counts as active and shows the pause icon; stop appears only
        // for an existing, paused workout, and INVISIBLE keeps its layout space.
        val active = workout?.isActive ?: true
        stopButton.visibility = if (workout == null || active) View.INVISIBLE else View.VISIBLE
        playPauseButton.setBackgroundResource(
            if (active) R.drawable.bg_circle_active else R.drawable.bg_circle_paused
        )
        playPauseButton.setImageResource(
            if (active) R.drawable.ic_workout_pause else R.drawable.ic_workout_play
        )

        mapButton.visibility = if (mapAvailable) View.VISIBLE else View.INVISIBLE
        // Keeps the map from staying visible after it becomes unavailable.
        if (!mapAvailable) showMap = false
        mapContainer.visibility = if (showMap) View.VISIBLE else View.GONE
        metricsColumn.visibility = if (showMap) View.GONE else View.VISIBLE

        bindValues()
    }

    /**
     * Views are created from scratch; the metricViews entries are replaced together with the
     * children.
     */
    private fun rebuildMetrics(type: WorkoutType, metrics: List<ActivityMetric>) {
        renderedType = type
        renderedMetrics = metrics
        metricsContainer.removeAllViews()
        metricViews.clear()
        // The orientation was fixed in onCreate from the compact-height flag.
        val horizontal = metricsContainer.orientation == LinearLayout.HORIZONTAL

        // Stacked layout: equal gaps above the first and below the last metric, with the
        // separators centered between neighbours.
        if (!horizontal) metricsContainer.addView(spacer())
        // Stacked, three metrics give spacer, m1, spacer, divider, spacer, m2, spacer, divider,
        // spacer, m3, spacer: six equal spacers. Side by side, they give m1, divider, m2, divider,
        // m3.
        metrics.forEachIndexed { index, metric ->
            if (index > 0) {
                if (horizontal) {
                    metricsContainer.addView(verticalDivider())
                } else {
                    metricsContainer.addView(spacer())
                    metricsContainer.addView(horizontalDivider())
                    metricsContainer.addView(spacer())
                }
            }
            val metricView = MetricView(this)
            metricViews[metric] = metricView
            val params = if (horizontal) {
                // Zero width with weight 1 splits the row equally between metrics.
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
            } else {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            metricsContainer.addView(metricView, params)
        }
        if (!horizontal) metricsContainer.addView(spacer())
        if (horizontal) metricsContainer.gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * The two text sizes are re-read from resources on every call, i.e. on each 100 ms tick.
     */
    private fun bindValues() {
        val workout = manager.currentWorkout
        val distanceTextSize = pxToSp(resources.getDimension(R.dimen.tracker_metric_value_distance))
        val otherTextSize = pxToSp(resources.getDimension(R.dimen.tracker_metric_value_other))
        // The flag before the click lambda is true only for tempo metrics while a workout exists;
        // the lambda flips manager.showLiveTempo.
        metricViews.forEach { (metric, view) ->
            view.bind(manager.metricLabel(metric), manager.formattedValue(metric),
                manager.metricUnit(metric),
                if (metric == ActivityMetric.DISTANCE) distanceTextSize else otherTextSize,
                metric.isTempo && workout != null) {
                manager.showLiveTempo = !manager.showLiveTempo
            }
        }
        // The route is only pushed to the map while the map is shown.
        if (showMap) mapController?.update(manager.routePoints, manager.currentLocation)
    }

    /** Flexible filler that shares the leftover height equally. */
    private fun spacer(): View = Space(this).apply {
        // Zero height with weight 1 gives each spacer an equal share of the leftover height.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        )
    }

    private fun horizontalDivider(): View = View(this).apply {
        setBackgroundColor(getColor(R.color.tracker_divider))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1)
        )
    }

    private fun verticalDivider(): View = View(this).apply {
        setBackgroundColor(getColor(R.color.tracker_divider))
        // One dp wide and inset by 12dp at the top and bottom.
        layoutParams = LinearLayout.LayoutParams(dp(1), ViewGroup.LayoutParams.MATCH_PARENT).apply {
            topMargin = dp(12)
            bottomMargin = dp(12)
        }
    }

    /**
     * Truncates: at density 2.75, dp(1) is 2 and dp(12) is 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** Converts a pixel dimension to SP units. */
    private fun pxToSp(px: Float): Float =
        px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.displayMetrics)

    /**
     * Re-posts itself on each run; onStop removes it, and onStart posts it again.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            bindValues()
            mainHandler.postDelayed(this, UI_TICK_MS)
        }
    }

    /**
     * Idempotent: after the first call it returns immediately.
     */
    private fun ensureMap() {
        if (mapController != null) return
        // MapLibre is initialised before the first MapView is created.
        MapLibre.getInstance(applicationContext)
        val view = MapView(this)
        mapContainer.addView(view, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ))
        // Null state, so nothing is restored into a map created mid-session.
        view.onCreate(null)
        mapView = view
        // Receives whether any location permission exists at creation time; the value is not
        // refreshed later.
        val controller = RouteMapController(view, PermissionUtils.hasAnyLocation(this))
        mapController = controller
        // Brings a controller created while the screen is visible up to the started and resumed
        // state that it missed.
        if (isStarted) {
            controller.onStart()
            controller.onResume()
        }
        controller.update(manager.routePoints, manager.currentLocation)
    }

    private fun returnToApp() {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and removes
        // activities above it.
        startActivity(Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun readAutoStart(intent: Intent?): AutoStart? {
        // No start type extra means no request, whatever the other extras hold.
        val typeRaw = intent?.getStringExtra(EXTRA_AUTO_START_TYPE) ?: return null
        val original = intent.getStringExtra(EXTRA_ORIGINAL_TYPE) ?: typeRaw
        return AutoStart(
            WorkoutType.fromRaw(typeRaw), original,
            intent.getBooleanExtra(EXTRA_TRACK_LOCATION, true)
        )
    }

    /**
     * Registered in a property initializer, i.e. during construction, which
     * registerForActivityResult requires to happen before the activity starts.
     */
    private val healthConnectLauncher: ActivityResultLauncher<Set<String>> =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) {
            continuePermissionChain()
        }

    companion object {
        /**
         * Keys shared by createIntent and readAutoStart.
         */
        private const val EXTRA_AUTO_START_TYPE = "autoStartType"
        private const val EXTRA_ORIGINAL_TYPE = "originalActivityType"
        private const val EXTRA_TRACK_LOCATION = "trackLocation"

        // Keys under which the store remembers that a permission prompt was shown.
        private const val ASKED_HEALTH_CONNECT = "healthConnectWrite"
        private const val ASKED_NOTIFICATIONS = "notifications"
        private const val ASKED_ACTIVITY_RECOGNITION = "activityRecognition"
        private const val ASKED_LOCATION = "location"

        /** Metrics that depend on location tracking. */
        private val GPS_ONLY_METRICS = setOf(
            ActivityMetric.DISTANCE, ActivityMetric.SPEED, ActivityMetric.PACE
        )

        // Refresh interval of the metric values.
        private const val UI_TICK_MS = 100L

        /** Delay before the permission chain of a start request begins. */
        private const val AUTO_START_DELAY_MS = 500L

        /**
         * A weak reference, so holding it does not keep a destroyed screen alive.
         */
        private var current: WeakReference<WorkoutTrackerActivity> ?= null

        /**
         * Returns null for an instance that is finishing or destroyed, even while the reference is
         * still set.
         */
        val currentActivity: WorkoutTrackerActivity? get() = current?.get()?.takeIf {
            !it.isFinishing && !it.isDestroyed
        }

        /** True while the screen itself is alive. */
        val isAlive: Boolean get() = currentActivity != null

        /**
         * A null autoStart gives a plain intent, which readAutoStart maps back to no request.
         */
        fun createIntent(context: Context, autoStart: AutoStart?): Intent =
            Intent(context, WorkoutTrackerActivity::class.java).apply {
                autoStart?.let {
                    putExtra(EXTRA_AUTO_START_TYPE, it.type.rawValue)
                    putExtra(EXTRA_ORIGINAL_TYPE, it.originalActivityType)
                    putExtra(EXTRA_TRACK_LOCATION, it.trackLocation)
                }
            }

    }
}
