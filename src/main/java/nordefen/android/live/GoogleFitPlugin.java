package nordefen.android.live;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor bridge registered under the name "GoogleFit". The web layer calls no method of it.
 */
@CapacitorPlugin(name = "GoogleFit")
public class GoogleFitPlugin extends Plugin {
}
