/*
 * Stand-in for the MapLibre Android SDK, whose renderer is native code for devices only and loads on
 * no JVM. It draws nothing: it keeps what the app hands it (style, route source and layer, camera
 * moves, the location component's state) so that the map can be checked. See README, "Stand-ins".
 */
package org.maplibre.android.style.layers;

public final class PropertyFactory {
    private PropertyFactory() {
    }

    public static PropertyValue<Integer> lineColor(int color) {
        return new PropertyValue<>("line-color", color);
    }

    public static PropertyValue<Float> lineWidth(Float width) {
        return new PropertyValue<>("line-width", width);
    }

    public static PropertyValue<String> lineCap(String cap) {
        return new PropertyValue<>("line-cap", cap);
    }

    public static PropertyValue<String> lineJoin(String join) {
        return new PropertyValue<>("line-join", join);
    }
}
