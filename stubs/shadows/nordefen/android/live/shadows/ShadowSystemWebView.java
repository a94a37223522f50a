/*
 * Stand-in for the device's system WebView, which Robolectric lacks: it names an installed WebView
 * package (Capacitor's bridge checks its version) and keeps every script the app evaluates, in order,
 * where a device would run them. Registered for every run in src/test/resources/robolectric.properties.
 * See README.
 */
package nordefen.android.live.shadows;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
    private static final List<String> evaluated = new ArrayList<>();

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "133.0.6943.137";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (evaluated) {
            evaluated.add(script);
        }
    }

    /** Every script evaluated in this run, oldest first. */
    public static List<String> evaluatedScripts() {
        synchronized (evaluated) {
            return new ArrayList<>(evaluated);
        }
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        synchronized (evaluated) {
            evaluated.clear();
        }
    }
}
