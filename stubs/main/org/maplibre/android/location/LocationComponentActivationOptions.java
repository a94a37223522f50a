/*
 * Stand-in for the MapLibre Android SDK, whose renderer is native code for devices only and loads on
 * no JVM. It draws nothing: it keeps what the app hands it (style, route source and layer, camera
 * moves, the location component's state) so that the map can be checked. See README, "Stand-ins".
 */
package org.maplibre.android.location;

import android.content.Context;
import org.maplibre.android.maps.Style;

public class LocationComponentActivationOptions {
    private final boolean useDefaultLocationEngine;

    private LocationComponentActivationOptions(boolean useDefaultLocationEngine) {
        this.useDefaultLocationEngine = useDefaultLocationEngine;
    }

    public boolean useDefaultLocationEngine() {
        return useDefaultLocationEngine;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public static class Builder {
        private boolean useDefaultLocationEngine = true;

        public Builder useDefaultLocationEngine(boolean use) {
            useDefaultLocationEngine = use;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(useDefaultLocationEngine);
        }
    }
}
