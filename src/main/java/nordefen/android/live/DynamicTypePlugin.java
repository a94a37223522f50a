package nordefen.android.live;

import android.content.res.Configuration;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge exposing the system font scale.
 *
 *   - getScale()  → { scale: <float> } — current Configuration.fontScale.
 *   - change      → emits { scale } whenever the configuration changes.
 */
@CapacitorPlugin(name = "DynamicType")
public class DynamicTypePlugin extends Plugin {

    @Override
    public void load() {
        // Pin the WebView text zoom to 100%; the web layer receives the
        // font scale through this plugin instead.
        bridge.getWebView().getSettings().setTextZoom(100);
    }

    @PluginMethod
    public void getScale(PluginCall call) {
        JSObject res = new JSObject();
        res.put("scale", currentScale());
        call.resolve(res);
    }

    /**
     * Fires on every configuration change, including ones that leave fontScale unchanged, so
     * listeners can receive the same scale more than once.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        JSObject res = new JSObject();
        res.put("scale", newConfig.fontScale);
        notifyListeners("change", res);
    }

    /**
     * Read at call time, so getScale reflects the current configuration rather than a value cached
     * at load.
     */
    private float currentScale() {
        return getContext().getResources().getConfiguration().fontScale;
    }
}
