/*
 * Stand-in for the MapLibre Android SDK, whose renderer is native code for devices only and loads on
 * no JVM. It draws nothing: it keeps what the app hands it (style, route source and layer, camera
 * moves, the location component's state) so that the map can be checked. See README, "Stand-ins".
 */
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.location.LocationComponent;

/** The map: its settings, its style once loaded, and where its camera stands. */
public class MapLibreMap {
    /** Width in pixels of the whole world at zoom 0 (Web Mercator with 512 px tiles). */
    private static final double WORLD_SIZE = 512.0;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent();
    private Style style;
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /** Loads the style asynchronously, as on a device, then hands it to the callback. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            style = builder.build();
            callback.onStyleLoaded(style);
        });
    }

    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void animateCamera(CameraUpdate update) {
        // No animation: the camera lands where the animation would end.
        cameraPosition = update.getCameraPosition(this);
    }

    /**
     * The camera that shows [bounds] inside the view less [padding] (left, top, right, bottom);
     * null while the view has no room for it.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double width = view.getWidth() - padding[0] - padding[2];
        double height = view.getHeight() - padding[1] - padding[3];
        if (width <= 0 || height <= 0) return null;
        double west = x(bounds.getLonWest());
        double east = x(bounds.getLonEast());
        double north = y(bounds.getLatNorth());
        double south = y(bounds.getLatSouth());
        double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
        LatLng center = new LatLng(latitude((north + south) / 2), (bounds.getLonWest() + bounds.getLonEast()) / 2);
        return new CameraPosition.Builder().target(center).zoom(Math.log(scale) / Math.log(2)).build();
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360 * WORLD_SIZE;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_SIZE;
    }

    private static double latitude(double y) {
        double n = Math.PI - 2 * Math.PI * y / WORLD_SIZE;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }
}
