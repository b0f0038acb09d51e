package kr.obvedor.memory10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithThePluginAndLoadsTheWebApp() {
        MainActivity activity = AndroidHost.startApp().get();
        // Runs whatever setup posted to the main looper, so the bridge and the web view's load are
        // settled before the assertions read them.
        ShadowLooper.idleMainLooper();

        Bridge bridge = activity.getBridge();
        assertNotNull("BridgeActivity fell back to its no-webview layout", bridge);
        assertTrue(bridge.getPlugin("MemoryWidget").getInstance() instanceof MemoryWidgetPlugin);
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
