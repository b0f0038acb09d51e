/*
 * Tests how the widget provider turns a stored summary into views for each size class. Summaries
 * are written as JSON to the provider's shared preferences, then either rendered directly through
 * Summary.read and views or drawn by placing a widget in the shadow AppWidgetManager. A summary
 * dated TODAY shows its fields, while one dated 2000-01-01 falls back to placeholder text. Other
 * tests pin down sizeClass, the Summary defaults, the progress bar with a zero total, layout
 * choice from widget options on API 30, and the intents sent by taps.
 */
package kr.obvedor.memory10;

import static kr.obvedor.memory10.MemoryWidgetProvider.LARGE;
import static kr.obvedor.memory10.MemoryWidgetProvider.MEDIUM;
import static kr.obvedor.memory10.MemoryWidgetProvider.SMALL;
import static kr.obvedor.memory10.MemoryWidgetProvider.XLARGE;
import static kr.obvedor.memory10.MemoryWidgetProvider.sizeClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MemoryWidgetProviderTest {
    /**
     * Date format yyyy-MM-dd for the current day; a summary with this date counts as today's in
     * these tests.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    /**
     * The %s slot takes the date in store(); the ref id holds a space and a slash so the tap test
     * can check how the link encodes it.
     */
    static final String SUMMARY = "{'date':'%s','routine':'started','reviewsLeft':3,"
            + "'conceptName':'간격 반복','activeMin':12,'learned':4,'total':10,'d7Text':'',"
            + "'resumeText':'2단계','week':'5일','checklist':['a','b','c','d'],"
            + "'ref':{'id':'a b/c','title':'교재'}}";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));

    private void store(String date) {
        storeJson(String.format(SUMMARY, date));
    }

    private void storeJson(String json) {
        // commit writes synchronously, so the following Summary.read sees the new value at once.
        ctx.getSharedPreferences(MemoryWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MemoryWidgetProvider.KEY, json).commit();
    }

    private View show(int size) {
        MemoryWidgetProvider.Summary s = MemoryWidgetProvider.Summary.read(ctx);
        // Applying the RemoteViews into a fresh FrameLayout gives a real view tree, so tests can
        // read text and visibility from it.
        return MemoryWidgetProvider.views(ctx, size, s).apply(ctx, new FrameLayout(ctx));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsTodaysSummaryThenPlaceholdersWhenStale() throws Exception {
        // Confirms the manifest's receiver points at the widget info XML, which placing a widget
        // relies on.
        ActivityInfo receiver = ctx.getPackageManager().getReceiverInfo(
                new ComponentName(ctx, MemoryWidgetProvider.class), PackageManager.GET_META_DATA);
        assertEquals(R.xml.memory_widget_info,
                receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        store(TODAY);
        // Placing the widget draws it at once from the stored summary.
        int id = widgets.createWidget(MemoryWidgetProvider.class, R.layout.widget_medium);
        assertEquals("진행 중 · 간격 반복", text(widgets.getViewFor(id), R.id.w_line));

        store("2000-01-01");
        // Changing preferences alone does not redraw a placed widget; updateAll is what refreshes
        // it to the placeholder.
        MemoryWidgetProvider.updateAll(ctx);
        assertEquals("오늘 아직 시작 전", text(widgets.getViewFor(id), R.id.w_line));
    }

    @Test
    public void eachSizeShowsTodaysFields() {
        store(TODAY);
        View medium = show(MEDIUM);
        assertEquals("간격 반복", text(medium, R.id.w_concept));
        assertEquals("기억 확인 3개 · 약 12분", text(medium, R.id.w_bottom));
        // The medium layout has no ref view at all, whereas the stale large view below has one but
        // hides it.
        assertNull(medium.findViewById(R.id.w_ref));

        View large = show(LARGE);
        assertEquals("기억 확인 3개 · 약 12분 · 배운 개념 4/10", text(large, R.id.w_bottom));
        assertEquals("오늘 개념 참고: 교재 ›", text(large, R.id.w_ref));
        assertEquals("이어서 하기 ›", text(large, R.id.w_cta));

        View xlarge = show(XLARGE);
        // The third checklist item, "c", lands in w_check3.
        assertEquals("c", text(xlarge, R.id.w_check3));
        assertEquals("최근 7일 5일 · 약 12분", text(xlarge, R.id.w_week));
        // The empty d7Text is shown as placeholder text rather than blank.
        assertEquals("7일 확인 아직 없음", text(xlarge, R.id.w_d7));
    }

    @Test
    public void staleSummaryShowsPlaceholdersAndHidesTheRef() {
        store("2000-01-01");
        assertEquals(View.GONE, show(MEDIUM).findViewById(R.id.w_bottom).getVisibility());
        View large = show(LARGE);
        assertEquals("배운 개념 4/10", text(large, R.id.w_bottom));
        assertEquals(View.GONE, large.findViewById(R.id.w_ref).getVisibility());

        View xlarge = show(XLARGE);
        assertEquals("앱을 열면 오늘 할 일을 보여 줘요", text(xlarge, R.id.w_concept));
        assertEquals("· 기억 확인", text(xlarge, R.id.w_check1));
        assertEquals("최근 7일 5일", text(xlarge, R.id.w_week));
        assertEquals("앱 열기 ›", text(xlarge, R.id.w_cta));
    }

    @Test
    public void sizeRules() {
        // Worked mappings: (300, 90) and (150, 50) give SMALL, (180, 240) gives XLARGE, and (150,
        // 200) gives MEDIUM.
        assertEquals(SMALL, sizeClass(300, 90));
        assertEquals(XLARGE, sizeClass(180, 240));
        assertEquals(MEDIUM, sizeClass(150, 200));
        assertEquals(SMALL, sizeClass(150, 50));

        // A default Summary is not today, so bottomLine is empty whichever flag is passed; once
        // today is set, the empty fields give fallback text and "0분".
        MemoryWidgetProvider.Summary s = new MemoryWidgetProvider.Summary();
        assertEquals("", s.bottomLine(false));
        assertEquals("", s.bottomLine(true));
        s.today = true;
        assertEquals("오늘의 개념 없음", s.conceptLine());
        assertEquals("기억 확인 없음 · 약 0분", s.bottomLine(true));
    }

    @Test
    public void progressKeepsAPositiveMaxWhenTotalIsZero() {
        // With learned 5 and total 0, the bar's max is kept at 1 and the progress is capped at it,
        // while the text still shows the raw 5/0.
        storeJson("{'learned':5,'total':0}");
        View xlarge = show(XLARGE);
        ProgressBar bar = xlarge.findViewById(R.id.w_progress);
        assertEquals(1, bar.getMax());
        assertEquals(1, bar.getProgress());
        assertEquals("배운 개념 5/0", text(xlarge, R.id.w_progress_text));
    }

    @Test
    public void belowApi31TheWidgetOptionsChooseTheLayout() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30 by reflection and restored in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            store(TODAY);
            int id = widgets.createWidget(MemoryWidgetProvider.class, R.layout.widget_medium);
            // With no size options yet, the placed widget draws the medium bottom line.
            assertEquals("기억 확인 3개 · 약 12분", text(widgets.getViewFor(id), R.id.w_bottom));

            Bundle opts = new Bundle();
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300);
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            mgr.updateAppWidgetOptions(id, opts);
            // After storing the new options, the provider callback is invoked directly; minimum
            // width 250 and maximum height 300 then select a layout that contains w_d7, as the
            // XLARGE view does.
            widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(ctx, mgr, id, opts);
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.w_d7));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tapsOpenTheAppAndTheRefLinkReachesTheBridge() {
        store(TODAY);
        View large = show(LARGE);
        // A tap on the root opens MainActivity with no data; a tap on the ref sends a
        // custom-scheme URI whose id is percent-encoded, "a b/c" becoming a%20b%2Fc.
        large.findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(ctx, MainActivity.class), open.getComponent());
        assertNull(open.getData());

        large.findViewById(R.id.w_ref).performClick();
        Intent ref = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri uri = Uri.parse("kr.obvedor.memory10://ref/a%20b%2Fc");
        assertEquals(uri, ref.getData());
        // Starting the app with that intent makes the bridge expose the same URI as its intent
        // URI.
        MainActivity app = AndroidHost.startApp(ref).get();
        assertEquals(uri, app.getBridge().getIntentUri());
    }
}
