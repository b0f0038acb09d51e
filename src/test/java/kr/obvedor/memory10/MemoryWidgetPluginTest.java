/*
 * Tests the widget plugin end to end through the running app's bridge rather than by calling
 * plugin methods directly. Each test starts a fresh app in @Before, and the call helper posts a
 * plugin message, drains the loopers and parses the answer the bridge evaluates back into the web
 * view. The update tests read the stored summary from the provider's shared preferences and the
 * redrawn widget view. The openUrl and requestPin tests check the resolved data against the
 * started activities and the widget ids the shadow AppWidgetManager holds.
 */
package kr.obvedor.memory10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Calls the plugin as the web app does: a JSON message to the bridge's androidBridge interface. */
@RunWith(RobolectricTestRunner.class)
public class MemoryWidgetPluginTest {
    private Bridge bridge;
    private Context ctx;
    private AppWidgetManager mgr;

    @Before
    public void startApp() {
        bridge = AndroidHost.startApp().get().getBridge();
        ctx = bridge.getContext();
        mgr = AppWidgetManager.getInstance(ctx);
    }

    /** Returns the data that the call resolved with, as the web view receives it. */
    private JSONObject call(String method, String options) throws Exception {
        // Every call reuses callbackId 1; tests make one call at a time, so the last evaluated
        // script is always the answer to the call just made.
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("type", "message").put("callbackId", "1").put("pluginId", "MemoryWidget")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // The plugin may do its work on another looper's thread, so every looper is drained first,
        // then the main looper once more so a result posted back to it is evaluated.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        ShadowLooper.idleMainLooper();
        String js = webView.getLastEvaluatedJavascript();
        // The evaluated script wraps the answer in a function call; cutting between the first '('
        // and the last ')' keeps the whole JSON argument, even if it holds parentheses itself.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // A rejected call fails here with the full script as the message, so tests never read data
        // from an error.
        assertTrue(js, answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Null means update has not written a summary yet.
     */
    private String stored() {
        return ctx.getSharedPreferences(MemoryWidgetProvider.PREFS, Context.MODE_PRIVATE)
                .getString(MemoryWidgetProvider.KEY, null);
    }

    @Test
    public void updateStoresTheSummaryAndRedrawsPlacedWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(mgr);
        // A widget must be placed before the call so there is a view that update can redraw; the
        // id is used to fetch it afterwards.
        int id = widgets.createWidget(MemoryWidgetProvider.class, R.layout.widget_medium);

        // Options use single quotes, which org.json parses leniently; TODAY makes the summary
        // count as today's, so the line shows routine and concept text instead of a placeholder.
        JSONObject data = call("update", "{'date':'" + MemoryWidgetProviderTest.TODAY + "',"
                + "'routine':'done','conceptName':'간격 반복','checklist':['a'],"
                + "'ref':{'id':'r1','title':'교재','extra':1}}");
        assertEquals(0, data.length());
        JSONObject summary = new JSONObject(stored());
        assertEquals("[\"a\"]", summary.getJSONArray("checklist").toString());
        // Of the ref only id and title are stored, so the extra field is dropped.
        assertEquals("{\"id\":\"r1\",\"title\":\"교재\"}", summary.getJSONObject("ref").toString());
        TextView line = widgets.getViewFor(id).findViewById(R.id.w_line);
        assertEquals("오늘 루틴 완료 ✓ · 간격 반복", line.getText().toString());
    }

    @Test
    public void updateFillsDefaultsAndDropsARefWithoutId() throws Exception {
        // The ref has no id, so the stored JSON holds neither ref nor checklist, only a default
        // for each other field; the exact string also fixes the key order.
        call("update", "{'ref':{'title':'교재'}}");
        assertEquals("{\"date\":\"\",\"routine\":\"none\",\"reviewsLeft\":0,\"conceptName\":\"\","
                + "\"activeMin\":0,\"learned\":0,\"total\":0,\"d7Text\":\"\",\"resumeText\":\"\","
                + "\"week\":\"\"}", stored());
    }

    @Test
    public void openUrlOpensOnlyHttpsLinksInTheBrowser() throws Exception {
        assertEquals("{\"opened\":true}", call("openUrl", "{'url':'https://example.org/a'}").toString());
        Intent view = shadowOf(bridge.getActivity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Checked as a bit, since other flags may be set on the intent too.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A plain http link and a missing url both resolve with opened false rather than
        // rejecting.
        assertEquals("{\"opened\":false}", call("openUrl", "{'url':'http://example.org/a'}").toString());
        assertEquals("{\"opened\":false}", call("openUrl", "{}").toString());
        // The first intent was already taken above, so null proves neither refused call started an
        // activity.
        assertNull(shadowOf(bridge.getActivity().getApplication()).getNextStartedActivity());
    }

    @Test
    public void requestPinAsksOnlyALauncherThatCanPin() throws Exception {
        ComponentName provider = new ComponentName(ctx, MemoryWidgetProvider.class);
        // The shadow manager starts with pinning unsupported, so the plugin reports both flags
        // false and no widget is created.
        assertEquals("{\"supported\":false,\"requested\":false}", call("requestPin", "{}").toString());
        assertEquals(0, mgr.getAppWidgetIds(provider).length);

        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        // Once supported, the request goes through and the shadow manager lists exactly one widget
        // for the provider.
        assertEquals("{\"supported\":true,\"requested\":true}", call("requestPin", "{}").toString());
        assertEquals(1, mgr.getAppWidgetIds(provider).length);
    }
}
