/*
 * Exposes three JavaScript-callable methods to the web app under the name MemoryWidget. update
 * turns the day's summary into one JSON string in the widget provider's shared preferences and
 * then redraws every placed widget, so the widget shows only what the last call sent. openUrl
 * hands an https link to an outside browsing activity, and requestPin asks the launcher to pin the
 * widget; both resolve with booleans instead of rejecting.
 */
package kr.obvedor.memory10;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 웹앱이 오늘 요약을 native로 넘기는 브릿지.
 * 네이티브는 마지막 값을 SharedPreferences에 저장만 하고, 위젯은 그 값을 그대로 보여준다.
 */
@CapacitorPlugin(name = "MemoryWidget")
public class MemoryWidgetPlugin extends Plugin {

    /**
     * Every key is written with a default, so a missing argument stores an empty string, zero or
     * "none", and the new object fully replaces the previously stored summary.
     */
    @PluginMethod
    public void update(PluginCall call) {
        try {
            JSONObject root = new JSONObject();
            root.put("date", call.getString("date", ""));
            root.put("routine", call.getString("routine", "none"));
            root.put("reviewsLeft", call.getInt("reviewsLeft", 0));
            root.put("conceptName", call.getString("conceptName", ""));
            root.put("activeMin", call.getInt("activeMin", 0));
            root.put("learned", call.getInt("learned", 0));
            root.put("total", call.getInt("total", 0));
            root.put("d7Text", call.getString("d7Text", ""));
            root.put("resumeText", call.getString("resumeText", ""));
            root.put("week", call.getString("week", ""));

            // The checklist array is copied through its text form and stored only when sent;
            // Summary.read later uses at most its first three entries.
            JSArray check = call.getArray("checklist", null);
            if (check != null) root.put("checklist", new JSONArray(check.toString()));

            // A ref without an id is dropped entirely, which makes the widget hide its reference
            // link.
            JSObject ref = call.getObject("ref", null);
            if (ref != null && ref.has("id")) {
                JSONObject r = new JSONObject();
                r.put("id", ref.getString("id"));
                r.put("title", ref.optString("title", ""));
                root.put("ref", r);
            }

            Context ctx = getContext();
            // apply updates the in-memory preferences at once, so the updateAll call right after
            // reads the new summary before the disk write finishes.
            ctx.getSharedPreferences(MemoryWidgetProvider.PREFS, Context.MODE_PRIVATE)
                    .edit().putString(MemoryWidgetProvider.KEY, root.toString()).apply();
            MemoryWidgetProvider.updateAll(ctx);
            call.resolve(new JSObject());
        } catch (Exception e) {
            // Any exception, such as a JSON error, rejects with a fixed message; if it happens
            // before the write, the old summary stays in place.
            call.reject("widget update failed");
        }
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        JSObject ret = new JSObject();
        String url = call.getString("url", "");
        // A missing or non-https URL resolves with opened false instead of rejecting.
        if (url == null || !url.startsWith("https://")) {
            ret.put("opened", false);
            call.resolve(ret);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the browser start even when the plugin's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            ret.put("opened", true);
        } catch (ActivityNotFoundException e) {
            ret.put("opened", false);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPin(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            Context ctx = getContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            // The API check comes first so isRequestPinAppWidgetSupported, which exists only from
            // API 26, is not called on older versions.
            boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && mgr.isRequestPinAppWidgetSupported();
            ret.put("supported", supported);
            // requested only means the launcher accepted the pin request; with null callbacks the
            // app is not told whether the user actually pinned it.
            boolean requested = supported
                    && mgr.requestPinAppWidget(new ComponentName(ctx, MemoryWidgetProvider.class), null, null);
            ret.put("requested", requested);
        } catch (Exception e) {
            ret.put("supported", false);
            ret.put("requested", false);
        }
        call.resolve(ret);
    }
}
