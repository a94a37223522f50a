/*
 * Stand-in for the MapLibre Android SDK, whose renderer is native code for devices only and loads on
 * no JVM. It draws nothing: it keeps what the app hands it (style, route source and layer, camera
 * moves, the location component's state) so that the map can be checked. See README, "Stand-ins".
 */
package org.maplibre.android.location;

import android.location.Location;

/** The user's position puck: whether it is activated and shown, its mode and its last fix. */
public class LocationComponent {
    private LocationComponentActivationOptions options;
    private boolean enabled;
    private int renderMode;
    private Location lastKnownLocation;

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        this.options = options;
    }

    public boolean isLocationComponentActivated() {
        return options != null;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        if (options == null) throw new IllegalStateException("The location component is not activated");
        this.enabled = enabled;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void forceLocationUpdate(Location location) {
        lastKnownLocation = location;
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
