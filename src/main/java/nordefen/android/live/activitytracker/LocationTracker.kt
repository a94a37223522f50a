/*
 * Delivers location fixes to a callback through whichever provider was chosen at construction: the
 * fused provider when Play Services report success, otherwise the platform GPS provider. start
 * registers a listener on the main looper, with a one-second interval and a ten-meter distance
 * filter, and stores the registration so stop can remove it. On each successful run, either
 * fusedCallback or platformListener is set, and stop clears both. isRunning prevents a second
 * registration while a run is active.
 */
package nordefen.android.live.activitytracker

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Granularity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Streams location fixes through the fused provider, falling back to the platform GPS
 * provider when Play Services are unavailable.
 */
class LocationTracker(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Decided once per instance; if Play Services become available later, this instance keeps
     * using the platform path.
     */
    private val fusedClient: FusedLocationProviderClient? =
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) ==
            ConnectionResult.SUCCESS
        ) {
            LocationServices.getFusedLocationProviderClient(appContext)
        } else {
            null
        }
    private var platformListener: LocationListener? = null

    private var fusedCallback: LocationCallback? = null

    /**
     * Set true only after registration succeeds, so a failed start leaves it false and start can
     * be tried again.
     */
    var isRunning: Boolean = false
        private set

    /** Starts streaming fixes. No-op without [PermissionUtils.hasAnyLocation]. */
    fun start(onFix: (Location) -> Unit) {
        // A second start while running is ignored, and its onFix is never called; the first
        // callback keeps receiving fixes.
        if (isRunning) return
        if (!PermissionUtils.hasAnyLocation(appContext)) {
            Log.d(TAG, "Location permission not granted, not starting updates")
            return
        }

        if (fusedClient != null) {
            // The minimum update interval equals the interval, so fixes are not delivered faster
            // than once a second. Not waiting for an accurate location lets the first coarse fixes
            // through immediately.
            val request =
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS)
                    .setMinUpdateIntervalMillis(UPDATE_INTERVAL_MS)
                    .setMinUpdateDistanceMeters(DISTANCE_FILTER_METERS)
                    // Fine granularity needs the fine permission; with approximate only, the granted level.
                    .setGranularity(
                        if (PermissionUtils.hasFineLocation(appContext)) Granularity.GRANULARITY_FINE
                        else Granularity.GRANULARITY_PERMISSION_LEVEL
                    )
                    .setWaitForAccurateLocation(false)
                    .build()

            val callback =
                object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        // One result can batch several locations; each is passed to onFix in
                        // order.
                        result.locations.forEach(onFix)
                    }
                }
            // Using the main looper means onFix runs on the main thread for both providers.
            fusedClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            fusedCallback = callback
        } else {
            // Without a LocationManager this returns silently, leaving isRunning false.
            val locationManager = appContext.getSystemService(LocationManager::class.java)
                ?: return
            val listener = LocationListener { location -> onFix(location) }
            try {
                // The platform path asks only the GPS provider. A thrown exception, such as a
                // missing provider, aborts start before the listener is stored.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    UPDATE_INTERVAL_MS,
                    DISTANCE_FILTER_METERS,
                    listener,
                    Looper.getMainLooper(),
                )
            } catch (e: Exception) {
                Log.w(TAG, "Platform location provider unavailable", e)
                return
            }
            platformListener = listener
        }
        isRunning = true
        Log.d(TAG, "Location updates started (fused=${fusedClient != null})")
    }

    /** Stops streaming. Safe to call repeatedly. */
    fun stop() {
        // Removal uses the exact objects that were registered, which is why start keeps them.
        fusedCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedCallback = null
        platformListener?.let {
            appContext.getSystemService(LocationManager::class.java)?.removeUpdates(it)
        }
        platformListener = null
        isRunning = false
    }

    companion object {
        private const val TAG = "ActivityTracker"
        /**
         * Shared by both paths; the distance is a Float because both request APIs take meters as
         * Float.
         */
        private const val UPDATE_INTERVAL_MS = 1_000L
        private const val DISTANCE_FILTER_METERS = 10f
    }
}
