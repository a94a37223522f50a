/*
 * Stand-in for the MapLibre Android SDK, whose renderer is native code for devices only and loads on
 * no JVM. It draws nothing: it keeps what the app hands it (style, route source and layer, camera
 * moves, the location component's state) so that the map can be checked. See README, "Stand-ins".
 */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    /** Pans to [latLng] and keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder().target(latLng).zoom(zoom).build();
    }

    /** Frames [bounds] with [padding] on every side; with no room for that, centres on them. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            CameraPosition fitted = map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
            return fitted != null ? fitted : new CameraPosition.Builder(map.getCameraPosition()).target(bounds.getCenter()).build();
        };
    }
}
