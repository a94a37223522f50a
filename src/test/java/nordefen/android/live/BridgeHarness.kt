package nordefen.android.live

import android.os.Looper
import com.getcapacitor.Bridge
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import nordefen.android.live.shadows.ShadowSystemWebView
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity with its bridge, called the way the web layer calls it: messages into androidBridge. */
class BridgeHarness : AutoCloseable {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val bridge: Bridge get() = activity.bridge
    /** Posts a message as native-bridge.js does and returns its callback id. */
    fun post(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "cb-${next.incrementAndGet()}"
        val message = JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", options).put("type", "message")
        val androidBridge = shadowOf(bridge.webView).getJavascriptInterface("androidBridge")
        androidBridge.javaClass.getMethod("postMessage", String::class.java).invoke(androidBridge, message.toString())
        settle()
        return id
    }

    /** Registers a listener for [event] and returns its callback id (see [events]). */
    fun listen(plugin: String, event: String): String = post(plugin, "addListener", JSONObject().put("eventName", event))

    /** Calls [method] and waits for its answer: {success, data} or {success:false, error}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        val id = post(plugin, method, options)
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (replies(id).isEmpty() && System.nanoTime() < deadline) {
            TimeUnit.MILLISECONDS.sleep(10) // real time: Thread.sleep would advance the app's clock
            settle()
        }
        return replies(id).firstOrNull() ?: throw AssertionError("no answer to $plugin.$method")
    }

    fun data(plugin: String, method: String, options: JSONObject = JSONObject()): JSONObject =
        call(plugin, method, options).also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSONObject("data")

    fun error(plugin: String, method: String, options: JSONObject = JSONObject()): String =
        call(plugin, method, options).getJSONObject("error").getString("message")

    /** The data of every event delivered to the listener [callbackId], oldest first. */
    fun events(callbackId: String): List<JSONObject> = replies(callbackId).map { it.getJSONObject("data") }

    private fun replies(callbackId: String): List<JSONObject> = ShadowSystemWebView.evaluatedScripts()
        .filter { it.startsWith(PREFIX) }
        .map { JSONObject(it.substring(PREFIX.length, it.length - 1)) }
        .filter { it.optString("callbackId") == callbackId }

    /** Lets the plugin thread drain and the main looper run what is due. */
    fun settle() {
        val drained = CountDownLatch(1)
        bridge.execute(drained::countDown)
        assertTrue(drained.await(10, TimeUnit.SECONDS))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Advances the clock by [ms], running what falls due on the main looper. */
    fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    override fun close() = controller.close()

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("

        /** Callback ids stay unique across tests: the WebView stand-in keeps every script of the run. */
        private val next = AtomicInteger()
    }
}
