package nordefen.android.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The app starts with its four plugins on the bridge, and the web layer can call them. */
    @Test
    fun startsWithTheFourPluginsOnTheBridge() = BridgeHarness().use { app ->
        val plugins = listOf("GoogleFit", "HealthConnect", "DynamicType", "ActivityTracker")
        plugins.forEach { assertNotNull(it, app.bridge.getPlugin(it)) }
        println("MainActivity started; plugins registered on the bridge: $plugins")

        assertEquals(false, app.data("ActivityTracker", "isVisible").getBoolean("visible"))
    }
}
