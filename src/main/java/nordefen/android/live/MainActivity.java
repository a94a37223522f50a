/*
 * Starts the Capacitor host activity by registering four plugin classes, including the font-scale
 * bridge and the activity tracker, then running BridgeActivity's own setup, which builds the
 * bridge that loads them.
 */
package nordefen.android.live;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import nordefen.android.live.activitytracker.ActivityTrackerPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created.
        registerPlugin(GoogleFitPlugin.class);
        registerPlugin(HealthConnectPlugin.class);
        registerPlugin(DynamicTypePlugin.class);
        registerPlugin(ActivityTrackerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
