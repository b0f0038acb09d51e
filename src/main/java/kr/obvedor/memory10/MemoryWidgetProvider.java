/*
 * Draws the home-screen widget only from the JSON summary the bridge plugin saved under PREFS and
 * KEY, without recomputing anything. The system update, a resize and the plugin's updateAll all
 * call build, which reads a fresh Summary and fills a layout per size bucket through views. On API
 * 31 and later build gives the launcher a size-keyed map of all buckets; earlier versions pick one
 * bucket from the widget's reported options via sizeClass. Summary.read fills most fields only
 * when the stored date equals the device's current date.
 */
package kr.obvedor.memory10;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 저장된 오늘 요약만 표시하는 위젯. 재계산 없음.
 * API 31+에서는 크기별 RemoteViews 맵을 보내 런처가 레이아웃을 고르게 하고,
 * 그 이하에서는 위젯 옵션의 최소 폭/최대 높이로 크기를 고른다.
 */
public class MemoryWidgetProvider extends AppWidgetProvider {

    /**
     * Preferences file and key shared with MemoryWidgetPlugin, which writes the JSON string read
     * here.
     */
    static final String PREFS = "agl_memory_widget";
    static final String KEY = "summary";

    /**
     * Buckets are ordered so sizeClass can demote by subtracting one; views treats any value other
     * than 0 to 2 as XLARGE.
     */
    static final int SMALL = 0, MEDIUM = 1, LARGE = 2, XLARGE = 3;

    /** 폭/높이(dp) → 버킷 0~3. 작은 폭에서는 한 단계 강등한다. */
    static int sizeClass(float w, float h) {
        // Height alone sets the bucket first: below 100 SMALL, below 160 MEDIUM, below 240 LARGE,
        // otherwise XLARGE.
        int s = h < 100 ? SMALL : h < 160 ? MEDIUM : h < 240 ? LARGE : XLARGE;
        // Example: w=150, h=200 gives LARGE from the height, then the narrow width demotes it to
        // MEDIUM; h=80 stays SMALL because Math.max stops at zero.
        if (w < 180f) s = Math.max(SMALL, s - 1);
        return s;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Each id is rebuilt from the stored summary, the same path used by updateAll and by
        // resizes.
        for (int id : ids) mgr.updateAppWidget(id, build(ctx, mgr, id));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        // A resize re-runs build so devices below API 31 pick the bucket again from the new
        // options.
        mgr.updateAppWidget(id, build(ctx, mgr, id));
    }

    /** 웹이 bridge로 값을 갱신한 뒤 native 쪽에서 즉시 갱신할 때 사용한다. */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, MemoryWidgetProvider.class);
        // Covers every placed instance of this provider; with none placed the loop does nothing.
        for (int id : mgr.getAppWidgetIds(cn)) {
            mgr.updateAppWidget(id, build(ctx, mgr, id));
        }
    }

    static RemoteViews build(Context ctx, AppWidgetManager mgr, int id) {
        // The summary is read once and shared by every layout built in this call.
        Summary s = Summary.read(ctx);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each key is the smallest size for its layout, and its bucket matches sizeClass at
            // that point, e.g. 40x240 is XLARGE by height but demoted to LARGE by the narrow
            // width.
            Map<SizeF, RemoteViews> map = new HashMap<>();
            map.put(new SizeF(40f, 40f), views(ctx, SMALL, s));
            map.put(new SizeF(40f, 160f), views(ctx, MEDIUM, s));
            map.put(new SizeF(40f, 240f), views(ctx, LARGE, s));
            map.put(new SizeF(180f, 100f), views(ctx, MEDIUM, s));
            map.put(new SizeF(180f, 160f), views(ctx, LARGE, s));
            map.put(new SizeF(180f, 240f), views(ctx, XLARGE, s));
            return new RemoteViews(map); // API 31+ 동적 레이아웃
        }

        // Below API 31 only one layout can be sent, so the bucket comes from the reported minimum
        // width and maximum height; missing options default to 250 and 110, which gives MEDIUM.
        Bundle o = mgr.getAppWidgetOptions(id);
        int minW = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        int maxH = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        return views(ctx, sizeClass(minW, maxH), s);
    }

    static RemoteViews views(Context ctx, int size, Summary s) {
        int layout = size == SMALL ? R.layout.widget_small
                : size == MEDIUM ? R.layout.widget_medium
                : size == LARGE ? R.layout.widget_large : R.layout.widget_xlarge;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);

        if (size == SMALL) {
            // SMALL has a single line: the status, plus the concept only when the summary is
            // today's and the concept is non-empty.
            String line = s.today && !s.concept.isEmpty() ? s.status + " · " + s.concept : s.status;
            v.setTextViewText(R.id.w_line, line);
        } else {
            // The header shows the device's current date, not the stored date.
            v.setTextViewText(R.id.w_date,
                    new SimpleDateFormat("M월 d일 (E)", Locale.KOREAN).format(new Date()));
            v.setTextViewText(R.id.w_status, s.status);
            v.setTextViewText(R.id.w_concept, s.conceptLine());
            if (size == MEDIUM || size == LARGE) {
                String bot = s.bottomLine(size == LARGE);
                v.setTextViewText(R.id.w_bottom, bot);
                // An empty bottom line, e.g. MEDIUM on a stale day, is hidden instead of leaving a
                // blank row.
                v.setViewVisibility(R.id.w_bottom, bot.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (size == XLARGE) {
                // On a stale day XLARGE shows fixed placeholder checklist labels, and the week
                // line leaves out the active minutes.
                v.setTextViewText(R.id.w_check1, s.today ? s.checklist[0] : "· 기억 확인");
                v.setTextViewText(R.id.w_check2, s.today ? s.checklist[1] : "· 오늘의 개념");
                v.setTextViewText(R.id.w_check3, s.today ? s.checklist[2] : "· 마무리");
                v.setTextViewText(R.id.w_week, "최근 7일 " + s.week
                        + (s.today ? " · 약 " + s.activeMin + "분" : ""));
            }

            // 참고 링크 — ref 딥링크로 앱을 연다.
            if (size != MEDIUM) {
                // Reached for LARGE and XLARGE only; refId is filled only for today's summary, so
                // a stale day hides the link.
                if (!s.refId.isEmpty()) {
                    v.setViewVisibility(R.id.w_ref, View.VISIBLE);
                    v.setTextViewText(R.id.w_ref, "오늘 개념 참고" +
                            (s.refTitle.isEmpty() ? "" : ": " + s.refTitle) + " ›");
                    // Uri.encode keeps the id a single path segment, e.g. "a/b" becomes "a%2Fb".
                    Intent rIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("kr.obvedor.memory10://ref/" + Uri.encode(s.refId)),
                            ctx, MainActivity.class);
                    rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 1 keeps this PendingIntent apart from the root click's code 0;
                    // a mutability flag such as FLAG_IMMUTABLE is required when targeting API 31+.
                    PendingIntent rPending = PendingIntent.getActivity(ctx, 1, rIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    v.setOnClickPendingIntent(R.id.w_ref, rPending);
                } else {
                    v.setViewVisibility(R.id.w_ref, View.GONE);
                }
            }

            if (size == LARGE || size == XLARGE) {
                // The button switches to the resume wording only when today's summary has resume
                // text.
                v.setTextViewText(R.id.w_cta, s.today && !s.resume.isEmpty()
                        ? "이어서 하기 ›" : "앱 열기 ›");
            }
            if (size == XLARGE) {
                // The max is kept at least 1 and progress is clamped to it: total 0 gives an empty
                // bar while the text still shows the raw 0/0, and learned 12 of total 10 fills the
                // bar.
                int total = Math.max(s.total, 1);
                v.setProgressBar(R.id.w_progress, total, Math.min(s.learned, total), false);
                v.setTextViewText(R.id.w_progress_text, "배운 개념 " + s.learned + "/" + s.total);
                // d7, like learned and total, is kept even from a stale summary; empty text shows
                // a fixed placeholder.
                v.setTextViewText(R.id.w_d7, s.d7.isEmpty() ? "7일 확인 아직 없음" : s.d7);
            }
        }

        // Tapping the root opens MainActivity in every size; CLEAR_TOP clears anything above an
        // existing MainActivity in its task.
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.w_root, pending);
        return v;
    }

    /**
     * The defaults describe the not-started, no-data state and are what the widget shows when
     * nothing is stored or parsing fails early.
     */
    static class Summary {
        boolean today = false;
        String status = "오늘 아직 시작 전", concept = "";
        int reviewsLeft = 0, activeMin = 0, learned = 0, total = 0;
        String d7 = "", resume = "", refId = "", refTitle = "";
        String[] checklist = {"", "", ""};
        String week = "";

        static Summary read(Context ctx) {
            Summary s = new Summary();
            // Locale.US keeps the yyyy-MM-dd digits comparable to the stored date string.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            try {
                SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String raw = p.getString(KEY, null);
                // With nothing stored yet the defaults are returned.
                if (raw == null) return s;
                JSONObject o = new JSONObject(raw);

                // These four are taken from any stored day, so progress and the weekly text
                // survive past midnight.
                s.learned = o.optInt("learned", 0);
                s.total = o.optInt("total", 0);
                s.d7 = o.optString("d7Text", "");
                s.week = o.optString("week", "");

                // A missing or different date leaves today false and every per-day field at its
                // default.
                if (!today.equals(o.optString("date"))) return s;
                s.today = true;

                String routine = o.optString("routine", "none");
                // Any routine other than done or started, including a missing one, shows the
                // not-started status.
                s.status = "done".equals(routine) ? "오늘 루틴 완료 ✓"
                        : "started".equals(routine) ? "진행 중" : "오늘 아직 시작 전";
                s.concept = o.optString("conceptName", "");
                s.reviewsLeft = o.optInt("reviewsLeft", 0);
                s.activeMin = o.optInt("activeMin", 0);
                s.resume = o.optString("resumeText", "");

                JSONArray checklist = o.optJSONArray("checklist");
                if (checklist != null) {
                    // Only the first three entries are used; a shorter array leaves the remaining
                    // slots empty.
                    for (int i = 0; i < 3 && i < checklist.length(); i++) s.checklist[i] = checklist.optString(i, "");
                }

                JSONObject r = o.optJSONObject("ref");   // 오늘 개념 참고 링크
                if (r != null) { s.refId = r.optString("id", ""); s.refTitle = r.optString("title", ""); }
            } catch (Exception ignored) { }
            return s;
        }

        String conceptLine() {
            // A stale summary shows an open-the-app prompt instead of the previous day's concept.
            if (!today) return "앱을 열면 오늘 할 일을 보여 줘요";
            return concept.isEmpty() ? "오늘의 개념 없음" : concept;
        }

        String bottomLine(boolean large) {
            String learnedText = total > 0 ? "배운 개념 " + learned + "/" + total : "";
            // A stale day shows only the learned count, and only for large; medium gets an empty
            // string, which views hides.
            if (!today) return large ? learnedText : "";
            String revText = reviewsLeft > 0 ? "기억 확인 " + reviewsLeft + "개" : "기억 확인 없음";
            // Example: 3 reviews, 12 minutes and 5 of 20 learned give the review count, about 12
            // minutes and, for large only, 5/20; zero reviews switch to the no-reviews text.
            return revText + " · 약 " + activeMin + "분"
                    + (large && !learnedText.isEmpty() ? " · " + learnedText : "");
        }
    }
}
