/*
 * Drives a MapLibre map that draws a workout route as a line and can show the user's position. The
 * map and its style load asynchronously in init. update stores the latest points and location as
 * pending, and render draws them once the map and route source exist, so data sent before loading
 * is drawn when the style finishes. The camera re-fits the route whenever its point count changes;
 * with fewer than two points it follows the location instead. The host must forward its lifecycle
 * calls to the on* methods.
 */
package nordefen.android.live.activitytracker

import android.location.Location
import android.os.Bundle
import android.view.Gravity
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import nordefen.android.live.R

class RouteMapController(
    private val mapView: MapView,
    private val hasLocationPermission: Boolean,
) {
    companion object {
        const val STYLE_URL = "https://tiles.openfreemap.org/styles/positron"
        private const val ROUTE_SOURCE_ID = "workout-route"
        private const val ROUTE_LAYER_ID = "workout-route-line"
        private const val DEFAULT_ZOOM = 16.0
        private const val MAX_AUTO_ZOOM = 17.0
        private const val ROUTE_WIDTH_DP = 4f
    }

    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * Stays null until the style has loaded and the line layer has been added; render does nothing
     * until then.
     */
    private var routeSource: GeoJsonSource? = null
    private var pendingPoints: List<RoutePoint> = emptyList()
    private var pendingLocation: RoutePoint? = null
    /**
     * Point count at the last fit, so the camera re-frames only when that count changes.
     */
    private var fittedRouteSize = 0
    /**
     * Whether the camera has been placed once; after that, single-location updates pan instead of
     * jumping.
     */
    private var positioned = false

    init {
        mapView.getMapAsync { mapLibre ->
            map = mapLibre
            mapLibre.uiSettings.isCompassEnabled = true
            mapLibre.uiSettings.isLogoEnabled = false
            // Attribution stays visible, bottom-left, inset 8dp from the left and bottom edges.
            mapLibre.uiSettings.isAttributionEnabled = true
            mapLibre.uiSettings.attributionGravity = Gravity.START or Gravity.BOTTOM
            // At a density of 2.75, this gives 22px.
            val eightDp = (8 * mapView.resources.displayMetrics.density).toInt()
            // Margins are left, top, right, bottom, so only the left and bottom margins are set.
            mapLibre.uiSettings.setAttributionMargins(eightDp, 0, 0, eightDp)
            mapLibre.setStyle(Style.Builder().fromUri(STYLE_URL)) { loadedStyle ->
                style = loadedStyle
                val source = GeoJsonSource(ROUTE_SOURCE_ID)
                loadedStyle.addSource(source)
                loadedStyle.addLayer(
                    LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID).withProperties(
                        PropertyFactory.lineColor(mapView.context.getColor(R.color.tracker_route)),
                        PropertyFactory.lineWidth(ROUTE_WIDTH_DP),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    )
                )
                routeSource = source
                if (hasLocationPermission) enableUserPuck(mapLibre, loadedStyle)
                // Draws whatever update stored before the style was ready.
                render()
            }
        }
    }

    private fun enableUserPuck(map: MapLibreMap, style: Style) {
        val component = map.locationComponent
        component.activateLocationComponent(
            LocationComponentActivationOptions.builder(mapView.context, style)
                // Fixes are fed via forceLocationUpdate in render().
                .useDefaultLocationEngine(false)
                .build()
        )
        component.isLocationComponentEnabled = true
        // Compass mode also shows the device heading on the puck.
        component.renderMode = RenderMode.COMPASS
    }

    fun update(points: List<RoutePoint>, currentLocation: RoutePoint?) {
        // Skips the update when the point count and location timestamp are unchanged and the map
        // is ready. A same-size list with moved coordinates is therefore not redrawn, and while
        // the map is null every update is stored.
        if (
            points.size == pendingPoints.size &&
            currentLocation?.timeMs == pendingLocation?.timeMs &&
            map != null
        ) return
        pendingPoints = points
        pendingLocation = currentLocation
        render()
    }

    private fun render() {
        val mapLibre = map ?: return
        val source = routeSource ?: return
        val points = pendingPoints
        val location = pendingLocation

        // The component is only activated when permission was granted at style load, so fixes are
        // fed only in that case.
        if (location != null &&
            hasLocationPermission &&
            mapLibre.locationComponent.isLocationComponentActivated
        ) {
            mapLibre.locationComponent.forceLocationUpdate(
                Location("workout").apply {
                    latitude = location.latitude
                    longitude = location.longitude
                    time = location.timeMs
                    // Accuracy and speed are copied only when present, leaving the Location
                    // defaults otherwise.
                    location.horizontalAccuracy?.let { accuracy = it }
                    location.speed?.let { speed = it }
                }
            )
        }

        // A line needs at least two points; with fewer, the camera centres on the current location
        // instead.
        if (points.size >= 2) {
            source.setGeoJson(LineString.fromLngLats(points.map { point ->
                Point.fromLngLat(point.longitude, point.latitude)
            }))
            // Re-frame when the route changes; panning in between stays manual.
            if (points.size != fittedRouteSize) {
                fittedRouteSize = points.size
                positioned = true
                fitRoute(mapLibre, points)
            }
        } else if (location != null) {
            val latLng = LatLng(location.latitude, location.longitude)
            // The first fix jumps straight to zoom 16; later fixes animate a pan and keep the
            // user's zoom.
            if (!positioned) {
                positioned = true
                mapLibre.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM)
                )
            } else {
                mapLibre.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            }
        }
    }

    private fun fitRoute(map: MapLibreMap, points: List<RoutePoint>) {
        val bounds = LatLngBounds.Builder().apply {
            points.forEach { include(LatLng(it.latitude, it.longitude)) }
        }.build()
        // Padding is 10% of the shorter side, but at least 32px: a 1080x600 view gives 60px, and a
        // 200px side gives 20, raised to 32.
        val padding = (minOf(mapView.width, mapView.height) * 0.1f).toInt().coerceAtLeast(32)
        // When no camera can be computed, the fallback below frames the bounds directly with the
        // same padding.
        val target = map.getCameraForLatLngBounds(
            bounds,
            intArrayOf(padding, padding, padding, padding),
        )
        map.animateCamera(
            if (target != null) {
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder(target)
                        .zoom(minOf(target.zoom, MAX_AUTO_ZOOM))
                        .build()
                )
            } else {
                CameraUpdateFactory.newLatLngBounds(bounds, padding)
            }
        )
    }

    /**
     * MapView needs these lifecycle callbacks forwarded from the host in the matching order.
     */
    fun onStart() = mapView.onStart()
    fun onResume() = mapView.onResume()
    fun onPause() = mapView.onPause()
    fun onStop() = mapView.onStop()
    fun onLowMemory() = mapView.onLowMemory()
    fun onDestroy() = mapView.onDestroy()
    fun onSaveInstanceState(outState: Bundle) = mapView.onSaveInstanceState(outState)
}
