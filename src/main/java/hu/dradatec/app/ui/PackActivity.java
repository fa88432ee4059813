/*
 * Shows a fullscreen screen with the next school day's lessons and the gear to pack for each, as
 * tappable tick chips. onCreate builds the header and layout picker, then hands nextDay to
 * Async.run; on success paint() renders at scale 1 and waits for a layout pass that measures the
 * body height, and fit() then picks the largest scale whose content fits that height. Gear comes
 * from St.prefs.packAll (common to every lesson) and St.prefs.packItems (per subject), and
 * homework from St.homework(). Ticks live only in the checked set, which every rebuild reads, so
 * they survive rescaling and layout switches.
 */
package hu.dradatec.app.ui;

import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import hu.dradatec.app.R;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Norm;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fullscreen pack-for-tomorrow screen. Only checked-item state is in-memory; packAll / packItems
 * are read from St.prefs. Auto-fits layout so the whole screen shows without scrolling.
 */
public class PackActivity extends AppCompatActivity {

    // [value, label]
    private static final String[][] LAYOUTS = {
            {"list", "Lista"}, {"grid", "Rács"}, {"strip", "Idősáv"}, {"check", "Csak lista"},
    };

    /**
     * Result of nextDay: the day shown, its lessons, whether they are random developer lessons,
     * and the note under the title. The default note applies when tomorrow itself has lessons.
     */
    private static final class Plan { LocalDate day; List<Models.Lesson> lessons = new ArrayList<>(); boolean fake; String note = "Holnapi órák"; }

    private LinearLayout page;
    private TextView titleView, noteView;
    private FrameLayout bodyFrame;
    private Plan plan;
    /**
     * Keys are "<lesson id>|<gear>" for lesson chips and "sum|<name>" for summary chips, so the
     * same item ticks separately in each card and in the summary.
     */
    private final Set<String> checked = new HashSet<>(); // in-memory only
    /**
     * Makes sure fit() runs only once per paint, even if the layout listener fires again before it
     * is removed.
     */
    private boolean fitted = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Content is drawn edge to edge, which is why the insets listener below pads the page
        // itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        Theme.apply(St.prefs, dark);
        getWindow().getDecorView().setBackgroundColor(Theme.bg);

        // Runs fullscreen: hide bars, show them again on swipe.
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        ic.hide(WindowInsetsCompat.Type.systemBars());

        page = Ui.vbox(this, 0);
        page.setBackgroundColor(Theme.bg);
        // Pad the whole page clear of system bars + display cutout (hole-punch camera etc.).
        ViewCompat.setOnApplyWindowInsetsListener(page, (v, w) -> {
            // Cutout and bar insets are combined so the padding clears whichever is larger on each
            // side; returning CONSUMED keeps child views from applying the same insets again.
            Insets bars = w.getInsets(WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left + Ui.dp(14), bars.top + Ui.dp(10),
                    bars.right + Ui.dp(14), bars.bottom + Ui.dp(10));
            return WindowInsetsCompat.CONSUMED;
        });

        // Header: title block (weekday + note) and close button
        LinearLayout head = Ui.hbox(this, 10);
        LinearLayout titles = Ui.vbox(this, 2);
        titleView = Ui.text(this, "🎒 …", 24, Theme.text, true);
        noteView = Ui.small(this, "Betöltés…");
        titles.addView(titleView, Ui.lp(-2, -2));
        titles.addView(noteView, Ui.lp(-2, -2));
        head.addView(titles, Ui.grow());
        head.addView(Ui.iconButton(this, R.drawable.ic_close, Theme.text, this::finish));
        page.addView(head, Ui.lp(-1, -2));

        // Layout segmented control
        String[] valsArr = new String[LAYOUTS.length]; String[] labs = new String[LAYOUTS.length];
        // Splits the [value, label] pairs into the two parallel arrays the segmented control
        // takes.
        for (int i = 0; i < LAYOUTS.length; i++) { valsArr[i] = LAYOUTS[i][0]; labs[i] = LAYOUTS[i][1]; }
        page.addView(Ui.seg(this, valsArr, labs, St.prefs.packLayout, val -> {
            // The choice is saved at once. plan is null while loading is still running; paint()
            // reads packLayout later anyway, so nothing more is needed then.
            St.prefs.packLayout = val; St.persist();
            if (plan != null) refit(); // recheck that this mode fits
        }), Ui.margin(Ui.lp(-1, -2), 0, 10, 0, 10));

        bodyFrame = new FrameLayout(this);
        // Height 0 with weight 1 gives the body all space left under the header and picker; that
        // height is the budget fit() measures against.
        page.addView(bodyFrame, Ui.lp(-1, 0, 1));
        setContentView(page);

        // Placeholder only; build() or the error callback clears it with removeAllViews.
        bodyFrame.addView(Ui.muted(this, "Betöltés…"), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // On failure the body shows the exception message, or a generic Hungarian text when the
        // message is null.
        Async.run(this::nextDay,
                p -> { plan = p; paint(); },
                e -> { bodyFrame.removeAllViews(); bodyFrame.addView(Ui.body(this,
                        e.getMessage() == null ? "Hiba a betöltéskor" : e.getMessage()),
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)); });
    }

    // ---------- data ----------

    private List<Models.Lesson> lessonsOn(LocalDate d) throws Exception {
        // Week data is cached under the ISO date of that week's Monday, so several days of one
        // week cost a single fetch.
        LocalDate ws = Dt.mondayOf(d);
        String key = Dt.iso(ws);
        Models.Raw wr = St.weekCache.get(key);
        if (wr == null) { wr = St.fetchWeek(ws, false); St.weekCache.put(key, wr); }
        List<Models.Lesson> ls = St.fillTestLessons(Norm.lessons(wr.data), ws);
        List<Models.Lesson> out = new ArrayList<>();
        // Keeps only lessons that fall on the requested day and are not marked off.
        for (Models.Lesson l : ls) if (Dt.sameDay(l.start, d) && !l.off) out.add(l);
        return out;
    }

    /** Next school day's lessons; dev fallback builds 5–7 pseudo-random subjects. */
    private Plan nextDay() throws Exception {
        LocalDate base = Dt.today().plusDays(1);
        Plan p = new Plan();
        // Tomorrow is tried first; any lesson on it ends the search.
        List<Models.Lesson> holnap = lessonsOn(base);
        if (!holnap.isEmpty()) { p.day = base; p.lessons = holnap; return p; }

        // Dev fallback: no school tomorrow → pack for random lessons.
        if (St.prefs.devMode && St.prefs.devFillLessons) {
            p.day = base; p.lessons = randomLessons(base); p.fake = true; return p;
        }

        // Otherwise look up to two weeks ahead
        for (int i = 2; i <= 14; i++) {
            LocalDate d = base.plusDays(i - 1);
            List<Models.Lesson> ls = lessonsOn(d);
            if (!ls.isEmpty()) { p.day = d; p.lessons = ls; p.note = "Holnap nincs óra, a következő tanítási nap:"; return p; }
        }
        // Nothing found within 14 days: the plan keeps tomorrow's date with an empty lesson list.
        p.day = base; p.note = "Holnap nincs óra.";
        return p;
    }

    /** 5–7 pseudo-random lessons for developer mode, preferring subjects with gear. */
    private List<Models.Lesson> randomLessons(LocalDate d) {
        List<String> subjects = St.allSubjects();
        // Prefer subjects the user has gear for, if there are at least three.
        List<String> knownWithGear = subjects.stream().filter(s -> !ownGear(s).isEmpty()).collect(Collectors.toList());
        // Fewer than three subjects with gear falls back to all subjects. Either way a copy is
        // made, because picks are removed from it.
        List<String> all = knownWithGear.size() >= 3 ? new ArrayList<>(knownWithGear) : new ArrayList<>(subjects);
        Random rnd = new Random();
        // Capped by the pool size, e.g. 4 subjects give 4 lessons; an empty subject list gives
        // none.
        int count = Math.min(all.size(), 5 + rnd.nextInt(3)); // 5–7 lessons
        List<Models.Lesson> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Models.Lesson l = new Models.Lesson();
            int idx = rnd.nextInt(all.size());
            // Removing the pick means no subject appears twice.
            l.subject = all.remove(idx);
            l.id = "fake" + i;
            // Lesson i starts at 8:00 plus 55·i minutes and lasts 45: i = 2 runs 9:50–10:35.
            l.start = d.atTime(8, 0).plusMinutes(i * 55L);
            l.end = l.start.plusMinutes(45);
            l.nr = i+1; l.room = ""; l.teacher = ""; l.sub = ""; l.name = l.subject; l.topic = "";
            out.add(l);
        }
        return out;
    }


    // ---------- gear / homework helpers ----------

    private List<String> commonGear() { return St.prefs.packAll; }
    private List<String> ownGear(String subj) {
        // A subject without an entry gets a fresh empty list, so callers never see null.
        List<String> v = St.prefs.packItems.get(subj); return v == null ? new ArrayList<>() : v;
    }
    private boolean isCommon(String g) {
        // Case-insensitive match against the common list.
        for (String c : commonGear()) if (c.equalsIgnoreCase(g)) return true;
        return false;
    }
    /** Common + subject extras, deduped (common wins on case-insensitive clash). */
    private List<String> gearOf(String subj) {
        // Example: common ["Pen"], own ["pen", "Ruler"] gives ["Pen", "Ruler"]. Repeats within the
        // subject's own list are not removed.
        List<String> s = new ArrayList<>(commonGear());
        for (String g : ownGear(subj)) if (!isCommon(g)) s.add(g);
        return s;
    }

    /**
     * Used to compare subject names ignoring case and surrounding spaces; null becomes "".
     */
    private static String norm(String t) { return t == null ? "" : t.trim().toLowerCase(Locale.ROOT); }

    /** Open homework for this subject due on the given day, markup stripped. */
    private List<String> hwFor(String subj, LocalDate d) {
        List<String> out = new ArrayList<>();
        for (Models.Homework h : St.homework()) {
            // Skips finished homework and homework due on any other day.
            if (h.done || !Dt.sameDay(h.due, d)) continue;
            if (!norm(h.subject).equals(norm(subj))) continue;
            // HTML is stripped and whitespace runs collapse to one space; entries left empty are
            // dropped, and the user's own ones get a "(saját)" suffix.
            String t = Fmt.stripHtml(h.text).replaceAll("\\s+", " ").trim();
            if (!t.isEmpty()) out.add(t + (h.own ? "  (saját)" : ""));
        }
        return out;
    }

    /** Distinct gear across all lessons → [{name, count}] preserving common order first. */
    private Map<String, Object[]> summary(List<Models.Lesson> lessons) {
        // Insertion order puts common gear first, then subject gear in order of first appearance.
        Map<String, Object[]> m = new LinkedHashMap<>(); // key lower-case, value [name,count]
        // Common items always count 1, however many lessons also list them.
        for (String g : commonGear()) m.put(g.toLowerCase(Locale.ROOT), new Object[]{g, 1});
        for (Models.Lesson l : lessons) for (String g : ownGear(l.subject)) {
            String k = g.toLowerCase(Locale.ROOT);
            // Non-common gear already present counts one more lesson. Example: Math and Physics
            // both list "Calculator" → ["Calculator", 2], shown as "Calculator ×2".
            if (m.containsKey(k) && !isCommon(g)) { Object[] v = m.get(k); v[1] = (int)v[1] + 1; }
            else if (!m.containsKey(k)) m.put(k, new Object[]{g, 1});
        }
        return m;
    }

    // ---------- paint master ----------

    private void paint() {
        titleView.setText("🎒 " + Dt.DAYS[Dt.wd(plan.day)]);
        noteView.setText(plan.note + (plan.fake ? " · véletlen órák (developer)" : ""));
        // A first render at scale 1 is needed so the body gets a real size; fit() cannot measure
        // against a zero height.
        fitted = false;
        build(1.0f);
        bodyFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Passes without a height are ignored; the listener removes itself on the first
                // usable pass, so each paint fits once.
                if (bodyFrame.getHeight() == 0 || fitted) return;
                bodyFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                fitted = true;
                fit();
            }
        });
    }

    /** Find the largest content scale <= maxScale that the measured height fits, then render. */
    private void fit() {
        // Each candidate is built as a throwaway tree and measured at the exact body width with
        // unlimited height; the first one, going largest to smallest, that is no taller than the
        // body wins.
        int maxH = bodyFrame.getHeight();
        int w = bodyFrame.getWidth();
        float[] scales = {1.5f, 1.35f, 1.2f, 1.1f, 1.0f, 0.92f, 0.85f, 0.78f, 0.7f, 0.62f};
        float pick = 0.62f;
        float cap = maxScale();
        // Example: grid caps at 1.0, so 1.5–1.1 are skipped; if 1.0 measures 900 px against 800 px
        // and 0.92 measures 780 px, 0.92 is picked. If nothing fits, 0.62 is used and the scroll
        // view takes over.
        for (float s : scales) {
            if (s > cap) continue;
            View v = content(s);
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (v.getMeasuredHeight() <= maxH) { pick = s; break; }
        }
        build(pick);
    }

    /** Upper scale limit for the current layout. */
    private float maxScale() {
        // Unknown layout values fall to the default cap of 1.5, matching content(), which renders
        // them as the list.
        switch (St.prefs.packLayout) {
            case "grid": return 1.0f;
            case "strip": return 1.2f;
            default: return 1.5f;
        }
    }

    /** Swap the scrollable fit body to `scale`. Scroll view only triggers if even 0.62 won't fit. */
    private void build(float scale) {
        // Content is always wrapped in a ScrollView; at a scale that fits it just never scrolls.
        bodyFrame.removeAllViews();
        View inner = content(scale);
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bodyFrame.addView(sv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The active layout's content, at a scaled point size. Scales via Theme.fs: fontScale is a
     *  user multiplier on top of the auto `scale`, so it actually resizes text. */
    private View content(float scale) {
        float prev = Theme.fs;
        // Example: fontScale 1.2 at scale 0.85 gives 1.02. A fontScale of zero or less counts as
        // 1.
        Theme.fs = (St.prefs.fontScale > 0 ? (float) St.prefs.fontScale : 1f) * scale;
        LinearLayout c;
        try {
            c = Ui.vbox(this, 12);
            switch (St.prefs.packLayout) {
                case "grid": c.addView(grid(), Ui.lp(-1, -2)); c.addView(summaryBox(), Ui.lp(-1, -2)); break;
                case "strip": c.addView(strip(scale), Ui.lp(-1, -2)); break;
                case "check": c.addView(checkLayout(), Ui.lp(-1, -2)); break;
                default: c.addView(list(), Ui.lp(-1, -2)); c.addView(summaryBox(), Ui.lp(-1, -2)); break;
            }
        } finally { Theme.fs = prev; }
        return c;
    }

    private void refit() {
        // paint() resets fitted too, then re-renders at 1.0 and runs fit() again for the new
        // layout's cap.
        fitted = false;
        paint();
    }

    // ---------- shared rendering pieces ----------

    private TextView chk(String key, String name) {
        TextView ct = Ui.text(this, (checked.contains(key) ? "☑ " : "☐ ") + name, 15,
                checked.contains(key) ? Theme.muted : Theme.text, true);
        ct.setBackground(Ui.shape(Theme.surface2, 20, checked.contains(key) ? Theme.g[5] : Theme.border, 1));
        ct.setPadding(Ui.dp(12), Ui.dp(7), Ui.dp(12), Ui.dp(7));
        // checked items are struck through
        if (checked.contains(key)) ct.setPaintFlags(ct.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A click updates this chip in place rather than rebuilding, so the chosen scale stays.
        // remove() returning false means the key was absent, so it is added instead.
        ct.setOnClickListener(v -> {
            if (!checked.remove(key)) checked.add(key);
            boolean now = checked.contains(key);
            ct.setText((now ? "☑ " : "☐ ") + name);
            ct.setTextColor(now ? Theme.muted : Theme.text);
            ct.setBackground(Ui.shape(Theme.surface2, 20, now ? Theme.g[5] : Theme.border, 1));
            // Strike-through is added or cleared with a bitwise flag so the view's other paint
            // flags stay untouched.
            ct.setPaintFlags(now ? ct.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : ct.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        });
        return ct;
    }

    /** Flex-wrap view of checkbox chips for a lesson's full gear set. */
    private View gearChips(Models.Lesson l) {
        List<String> gear = gearOf(l.subject);
        Ui.Flow f = Ui.flow(this, 6);
        if (gear.isEmpty()) f.addView(Ui.small(this, "nincs felszerelés megadva"));
        // Keying by lesson id lets the same gear in two lessons be ticked independently.
        for (String g : gear) f.addView(chk(l.id + "|" + g, g));
        return f;
    }

    /** Subject dot + "1. Matek" with time/room. stacked = time stacks under (used in grid). */
    private View head(Models.Lesson l, boolean timeRight, boolean stacked) {
        // The room is appended only when it is present and non-empty.
        String when = Dt.fmtTime(l.start) + (l.room != null && !l.room.isEmpty() ? " · " + l.room : "");
        LinearLayout row = Ui.hbox(this, 8);
        row.addView(Ui.dot(this, Theme.subjColor(l.subject)));
        // Lessons without a number get no "n. " prefix.
        String title = (l.nr != null ? l.nr + ". " : "") + St.subjName(l.subject);
        // stacked only matters with timeRight; strip passes both false since its card shows the
        // time above.
        if (stacked && timeRight) {
            LinearLayout col = Ui.vbox(this, 2);
            col.addView(Ui.text(this, title, 17, Theme.text, true), Ui.lp(-1, -2));
            col.addView(Ui.small(this, when), Ui.lp(-1, -2));
            row.addView(col, Ui.grow());
        } else {
            row.addView(Ui.text(this, title, 17, Theme.text, true), Ui.grow());
            if (timeRight) row.addView(Ui.small(this, when));
        }
        return row;
    }

    /** Boxed homework block (reused across layouts). */
    private View hwBox(Models.Lesson l) {
        List<String> hw = hwFor(l.subject, plan.day);
        // Returns null when there is no homework, so every caller must check or filter first.
        if (hw.isEmpty()) return null;
        LinearLayout box = Ui.vbox(this, 4);
        box.setBackground(Ui.shape(Theme.withAlpha(Theme.g[3], 0.14f), 10));
        box.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        for (String t : hw) box.addView(Ui.text(this, "📝 " + t, 14, Theme.text, false), Ui.lp(-1, -2));
        return box;
    }

    /** One lesson's full card — used by list/grid. */
    private View lessonCard(Models.Lesson l, boolean compact) {
        LinearLayout card = Ui.card(this);
        // compact is passed as stacked, so grid cards put the time under the title to save width.
        card.addView(head(l, true, compact), Ui.lp(-1, -2));
        View hw = hwBox(l); if (hw != null) card.addView(hw, Ui.lp(-1, -2));
        card.addView(gearChips(l), Ui.lp(-1, -2));
        return card;
    }

    private View summaryBox() {
        LinearLayout box = Ui.card(this);
        box.setBackground(Ui.shape(Theme.accentSoft, Theme.radius, Theme.accent, 1));
        box.addView(Ui.h3(this, "Összesen be kell pakolni"), Ui.lp(-1, -2));
        Map<String, Object[]> sum = summary(plan.lessons);
        Ui.Flow f = Ui.flow(this, 6);
        // Empty only when there is neither common gear nor gear for any lesson's subject.
        if (sum.isEmpty()) f.addView(Ui.small(this, "Nincs felszerelés megadva"));
        for (Object[] e : sum.values())
            f.addView(chk("sum|" + e[0], e[0] + ((int) e[1] > 1 ? " ×" + e[1] : "")));
        box.addView(f, Ui.lp(-1, -2));
        return box;
    }

    // ---------- layouts ----------

    private View list() {
        LinearLayout col = Ui.vbox(this, 10);
        if (plan.lessons.isEmpty()) col.addView(Ui.empty(this, "Nincs óra"));
        for (Models.Lesson l : plan.lessons) col.addView(lessonCard(l, false), Ui.lp(-1, -2));
        return col;
    }

    private View grid() {
        LinearLayout w = Ui.vbox(this, 10);
        if (plan.lessons.isEmpty()) w.addView(Ui.empty(this, "Nincs óra"));
        for (int i = 0; i < plan.lessons.size(); i += 2) {
            LinearLayout row = Ui.hbox(this, 10);
            // Baseline alignment is off and gravity is top so cards of different heights line up
            // at their tops.
            row.setBaselineAligned(false);
            row.setGravity(Gravity.TOP);
            for (int j = i; j < Math.min(i + 2, plan.lessons.size()); j++)
                row.addView(lessonCard(plan.lessons.get(j), true), Ui.lp(0, -2, 1));
            // A lone last card gets an empty weighted partner so it keeps half the width instead
            // of stretching across.
            if (row.getChildCount() == 1) row.addView(new View(this), Ui.lp(0, 1, 1));
            w.addView(row, Ui.lp(-1, -2));
        }
        return w;
    }

    private View strip(float scale) {
        // Cards scroll sideways; fit() measures only height, so the row may be wider than the
        // screen.
        HorizontalScrollView sc = new HorizontalScrollView(this);
        sc.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.hbox(this, 10);
        row.setGravity(Gravity.TOP);
        if (plan.lessons.isEmpty()) row.addView(Ui.empty(this, "Nincs óra"));
        for (Models.Lesson l : plan.lessons) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.text(this, Dt.fmtTime(l.start), 13, Theme.muted, true), Ui.lp(-2, -2));
            card.addView(head(l, false, false), Ui.lp(-1, -2));
            View hw = hwBox(l); if (hw != null) card.addView(hw, Ui.lp(-1, -2));
            List<String> gear = gearOf(l.subject);
            if (gear.isEmpty()) card.addView(Ui.small(this, "–"));
            for (String g : gear) card.addView(chk(l.id + "|" + g, g), Ui.lp(-2, -2));
            // Card width grows with scale but never drops below 190 dp: 1.2 gives 228 dp, 0.7
            // stays at 190 dp.
            row.addView(card, Ui.lp(Ui.dp(190 * Math.max(1f, scale)), -2));
        }
        sc.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return sc;
    }

    private View checkLayout() {
        LinearLayout col = Ui.vbox(this, 10);
        // Shows only the totals and homework, with no per-lesson gear.
        col.addView(summaryBox(), Ui.lp(-1, -2));
        List<Models.Lesson> withHw = plan.lessons.stream()
                .filter(l -> !hwFor(l.subject, plan.day).isEmpty()).collect(Collectors.toList());
        if (!withHw.isEmpty()) {
            LinearLayout box = Ui.card(this);
            box.addView(Ui.h3(this, "Házik"), Ui.lp(-1, -2));
            for (Models.Lesson l : withHw) {
                box.addView(Ui.bold(this, St.subjName(l.subject)), Ui.lp(-1, -2));
                box.addView(hwBox(l), Ui.lp(-1, -2));
            }
            col.addView(box, Ui.lp(-1, -2));
        }
        return col;
    }
}
