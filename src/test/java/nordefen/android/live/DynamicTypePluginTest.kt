/*
 * Tests the DynamicType plugin through BridgeHarness, the way the web layer calls it. getScale
 * must answer the font scale in force at the moment of the call. A configuration change of the
 * font scale must reach a registered change listener while the same activity instance stays on
 * screen.
 */
package nordefen.android.live

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DynamicTypePluginTest {

    /** getScale reads the font scale at call time. */
    @Test
    fun getScaleAnswersTheCurrentFontScale() = BridgeHarness().use { app ->
        RuntimeEnvironment.setFontScale(1.3f)
        // The tolerance is needed because 1.3f widened to a double is not exactly 1.3.
        assertEquals(1.3, app.data("DynamicType", "getScale").getDouble("scale"), 1e-6)
        RuntimeEnvironment.setFontScale(0.85f)
        assertEquals(0.85, app.data("DynamicType", "getScale").getDouble("scale"), 1e-6)
    }

    /** A font-scale change reaches the web layer as a change event; the activity is kept. */
    @Test
    fun configurationChangeEmitsTheNewScale() = BridgeHarness().use { app ->
        assertEquals(100, app.bridge.webView.settings.textZoom)
        val listener = app.listen("DynamicType", "change")
        val before = app.activity

        // assertSame below fails if this change recreates the activity instead of delivering the
        // new configuration to it.
        app.controller.configurationChange(Configuration(app.activity.resources.configuration).apply { fontScale = 1.5f })
        app.settle()

        assertSame(before, app.activity)
        assertEquals(1.5, app.events(listener).single().getDouble("scale"), 1e-6)
    }
}
