/*
 * Builds the home dashboard from data held in St. render reads grades, lessons, homework, tests
 * and absences once, derives the summary values, and adds only the widget cards whose ids appear
 * in St.prefs.widgets. render also stores a key of the current clock state in drawnKey, which
 * clockChanged compares against to decide when a full redraw is needed; tick only refreshes the
 * next-lesson pill between redraws. The optional quip for tomorrow is filled in from the week
 * cache or from an asynchronous fetch after the rest of the screen is built.
 */
package hu.dradatec.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.Funny;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Norm;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Kezdőlap. */
public final class DashboardScreen extends Screen {
    public DashboardScreen(MainActivity a) { super(a); }

    /**
     * Accent colours for the four KPI tiles, passed as each tile's highlight colour.
     */
    private static final int HL_PINK = 0xFFFF5FA2;
    private static final int HL_MINT = 0xFF45E3A0;
    private static final int HL_SKY = 0xFF5CC8FF;
    private static final int HL_YELLOW = 0xFFFFE14D;
    /**
     * Static, so a quip computed for one date and lesson set is reused across redraws and across
     * new instances of this screen.
     */
    private static final Map<String, String> QUIPS = new HashMap<>();
    /**
     * Key that the last render was built for; empty until the first render, so clockChanged
     * reports a change before that.
     */
    private String drawnKey = "";
    /**
     * Lesson shown in the hero pill, kept so tick can recompute its text; null when there is no
     * upcoming lesson.
     */
    private Models.Lesson heroLesson;

    /** Kulcs a napszakból, a mai órák állapotából (múlt/jövő/most) és a következő órából;
     *  ha változik, a képernyőt újra kell rajzolni. */
    private static String clockKey(List<Models.Lesson> lessons, LocalDateTime now) {
        // The hour is bucketed like the greeting in render: 0–4 gives 0, 5–10 gives 1, 11–17 gives
        // 2 and 18–23 gives 3, so the key changes exactly when the greeting would.
        int h = now.getHour();
        StringBuilder k = new StringBuilder((h < 5 ? 0 : h < 11 ? 1 : h < 18 ? 2 : 3) + "");
        LocalDate today = now.toLocalDate();
        // Each of today's lessons adds one letter: 'p' if it has ended, 'f' if it has not started,
        // otherwise 'n'. For example, at 9:30 with lessons 8:00–8:45, 9:00–9:45 and 10:00–10:45,
        // the letters are "pnf".
        for (Models.Lesson l : lessons)
            if (Dt.sameDay(l.start, today))
                k.append(!l.end.isAfter(now) ? 'p' : l.start.isAfter(now) ? 'f' : 'n');
        // The date, start time and subject of the next lesson follow '|', so the key also changes
        // when a different lesson becomes the next one, even on another day.
        Models.Lesson nx = nextLesson(lessons, now);
        k.append('|').append(nx == null ? "" : Dt.iso(nx.start.toLocalDate()) + nx.start.toLocalTime() + nx.subject);
        return k.toString();
    }

    /**
     * Returns the first lesson in list order whose end is still ahead and which is not marked off,
     * so a lesson already in progress counts. The result is only the earliest if St.lessons is in
     * time order.
     */
    private static Models.Lesson nextLesson(List<Models.Lesson> lessons, LocalDateTime now) {
        for (Models.Lesson l : lessons) if (l.end.isAfter(now) && !l.off) return l;
        return null;
    }

    /**
     * True once the day-part bucket, any lesson's state or the next lesson has moved on since
     * render set drawnKey.
     */
    @Override public boolean clockChanged(LocalDateTime now) {
        return !clockKey(St.lessons(), now).equals(drawnKey);
    }

    /**
     * Only updates the text of the existing pill, so countdowns move without rebuilding the
     * screen; when there was no next lesson at render time, both fields are null and nothing
     * happens.
     */
    @Override public void tick(LocalDateTime now) {
        if (heroPill != null && heroLesson != null) heroPill.setText(pillText(heroLesson, now));
    }

    /**
     * Three cases. The lesson has started, so the text shows the time left until its end. It is on
     * another day, so it shows a relative day and the time. It is later today, so it shows the
     * start time, plus a countdown only within 90 minutes. At 13:45 with a 15:00 start, 75 minutes
     * gives the countdown; at 13:00, 120 minutes leaves it out.
     */
    private static String pillText(Models.Lesson nx, LocalDateTime now) {
        String subj = St.subjName(nx.subject);
        if (!nx.start.isAfter(now))
            return "Most: " + subj + " · még " + Dt.duration(Dt.minutesUntil(now, nx.end));
        if (!Dt.sameDay(nx.start, now.toLocalDate()))
            return "Következő óra: " + subj + " · " + Dt.relDay(nx.start) + " " + Dt.fmtTime(nx.start);
        long mins = Dt.minutesUntil(now, nx.start);
        return "Következő óra: " + subj + " · " + Dt.fmtTime(nx.start)
                + (mins <= 90 ? " (" + Dt.duration(mins) + " múlva)" : "");
    }

    @Override public String title() { return "ZsírKréta"; }

    /** Havi átlagpontok időrendben; minden pont az addigi összes jegy átlaga. */
    static List<Charts.Pt> monthlyTrend(List<Models.Grade> grades) {
        // Sorts a copy by date, so the caller's list is untouched.
        List<Models.Grade> sorted = new ArrayList<>(grades);
        sorted.sort((x, y) -> x.date.compareTo(y.date));
        List<Charts.Pt> pts = new ArrayList<>();
        Integer cur = null; List<Models.Grade> bucket = new ArrayList<>();
        for (Models.Grade g : sorted) {
            // A month index that grows monotonically: March 2024 gives 2024*12+2, and cur % 12 = 2
            // picks MONTHS[2].
            int key = g.date.getYear() * 12 + g.date.getMonthValue() - 1;
            // When the month changes, a point is emitted for the month just finished. bucket is
            // never cleared, so that point averages every grade up to that month. Months with no
            // grades get no point.
            if (cur != null && key != cur) {
                pts.add(new Charts.Pt(Dt.MONTHS[cur % 12], St.avgOf(bucket)));
            }
            cur = key; bucket.add(g);
        }
        // Emits the last month. With no grades, bucket is empty, cur stays null and the list is
        // returned empty.
        if (!bucket.isEmpty())
            pts.add(new Charts.Pt(Dt.MONTHS[cur % 12], St.avgOf(bucket)));
        return pts;
    }

    @Override public void render(LinearLayout root) {
        List<Models.Grade> grades = St.numericGrades();
        List<Models.Lesson> lessons = St.lessons();
        List<Models.Homework> homework = St.homework();
        List<Models.TestItem> tests = St.tests();
        List<Models.Absence> absences = St.absences();
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = LocalDate.now();
        // Copied into a set so each widget check below is a simple membership test.
        Set<String> widgets = new HashSet<>(St.prefs.widgets);

        Double avg = St.avgOf(grades);
        double target = St.prefs.targetAvg;
        // The first eight grades in the order St.numericGrades returns; this list feeds the "Friss
        // jegyek" card.
        List<Models.Grade> latest = grades.subList(0, Math.min(8, grades.size()));
        List<Models.Grade> recent = new ArrayList<>(), older = new ArrayList<>();
        for (Models.Grade g : grades)
            (ChronoUnit.DAYS.between(g.date, now) < 30 ? recent : older).add(g);
        Double avgOlder = St.avgOf(older);
        // Overall average minus the average of grades older than 30 days. It is null unless both
        // averages exist and at least one recent grade exists. For example, 4.20 overall against
        // 4.00 older gives "▲ 0.20".
        Double trend = (avg != null && avgOlder != null && !recent.isEmpty()) ? avg - avgOlder : null;

        List<Models.Lesson> todayLessons = lessons.stream().filter(l -> Dt.sameDay(l.start, today)).collect(Collectors.toList());
        Models.Lesson nx = nextLesson(lessons, now);
        // Set here, so clockChanged stays false until the state captured for this render goes
        // stale.
        drawnKey = clockKey(lessons, now);
        // Open homework is work that is not done and is due today or later.
        List<Models.Homework> openHw = homework.stream().filter(h -> !h.done && !h.due.toLocalDate().isBefore(today)).collect(Collectors.toList());
        // Capped at five, so the KPI count of upcoming tests never exceeds 5.
        List<Models.TestItem> upcoming = tests.stream().filter(t -> !t.date.toLocalDate().isBefore(today)).limit(5).collect(Collectors.toList());
        // An absence counts as unexcused only when it is neither ok nor na.
        long unexcused = absences.stream().filter(a -> !a.ok && !a.na).count();

        int h = now.getHour();
        String greeting = h < 5 ? "Még ébren?" : h < 11 ? "Jó reggelt" : h < 18 ? "Szia" : "Jó estét";

        UpdateCard.addTo(root, act);
        NotifyCard.addSetupTo(root, act);

        // ── Hero ──
        root.addView(hero(greeting, now, nx), Ui.lp(-1, -2));

        // ── Holnapi szórakoztató zárósor ──
        if (St.prefs.funnyQuips) {
            // The empty host is added now to reserve the quip's position above the widgets;
            // showQuip may fill it later.
            LinearLayout quipHost = Ui.vbox(c(), 0);
            root.addView(quipHost, Ui.lp(-1, -2));
            showQuip(quipHost, today);
        }

        if (widgets.contains("avg")) {
            LinearLayout col = Ui.vbox(c(), Theme.gap);
            LinearLayout r1 = Ui.hbox(c(), Theme.gap), r2 = Ui.hbox(c(), Theme.gap);
            String sub = trend == null ? "cél: " + Fmt.f2(target)
                    : ((trend >= 0 ? "▲ " : "▼ ") + Fmt.f2(Math.abs(trend)) + " 30 napja");
            int subColor = trend == null ? Theme.muted : (trend >= 0 ? Theme.g[5] : Theme.g[1]);
            // Ui.lp(0, -1, 1) appears to give each tile zero width with weight 1, so the two tiles
            // in a row share its width equally; -1 and -2 match Android's MATCH_PARENT and
            // WRAP_CONTENT.
            r1.addView(Ui.kpi(c(), Fmt.f2(avg), "Összátlag", sub, subColor, HL_YELLOW), Ui.lp(0, -1, 1));
            r1.addView(Ui.kpi(c(), grades.size() + "", "Érdemjegy", recent.size() + " az elmúlt 30 napban",
                    Theme.muted, HL_SKY), Ui.lp(0, -1, 1));
            r2.addView(Ui.kpi(c(), absences.size() + "", "Mulasztás",
                    unexcused > 0 ? unexcused + " igazolatlan" : "minden igazolt",
                    unexcused > 0 ? Theme.g[1] : Theme.g[5], HL_PINK), Ui.lp(0, -1, 1));
            r2.addView(Ui.kpi(c(), openHw.size() + "", "Nyitott házi",
                    upcoming.size() + " közelgő számonkérés", Theme.muted, HL_MINT), Ui.lp(0, -1, 1));
            col.addView(r1, Ui.lp(-1, -2));
            col.addView(r2, Ui.lp(-1, -2));
            root.addView(col, Ui.lp(-1, -2));
        }

        if (widgets.contains("next")) {
            LinearLayout cd = Ui.card(c(), "Mai órák", todayLessons.isEmpty() ? "" : todayLessons.size() + " óra");
            if (todayLessons.isEmpty()) {
                cd.addView(Ui.empty(c(), "Ma nincs óra az órarendben 🎉"));
            } else {
                LinearLayout col = Ui.vbox(c(), 8);
                for (Models.Lesson l : todayLessons)
                    col.addView(Rows.lesson(c(), l, !l.end.isAfter(now), l == nx), Ui.lp(-1, -2));
                cd.addView(col, Ui.lp(-1, -2));
            }
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("grades")) {
            LinearLayout cd = Ui.card(c(), "Friss jegyek", null);
            // Assumes the card's first child is its header row, to which the "Mind" link is added.
            addLink((LinearLayout) cd.getChildAt(0), "Mind", "grades");
            if (latest.isEmpty()) cd.addView(Ui.empty(c(), "Még nincs jegy"));
            else {
                LinearLayout col = Ui.vbox(c(), 8);
                for (Models.Grade g : latest) col.addView(Rows.grade(c(), g), Ui.lp(-1, -2));
                cd.addView(col, Ui.lp(-1, -2));
            }
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("homework")) {
            LinearLayout cd = Ui.card(c(), "Házi feladatok", null);
            addLink((LinearLayout) cd.getChildAt(0), "Mind", "homework");
            if (openHw.isEmpty()) cd.addView(Ui.empty(c(), "Nincs függő házi 🙌"));
            else {
                LinearLayout col = Ui.vbox(c(), 8);
                // Shows at most six items, while the KPI tile counts all open homework.
                for (Models.Homework hw : openHw.subList(0, Math.min(6, openHw.size())))
                    col.addView(Rows.homeworkBrief(c(), hw), Ui.lp(-1, -2));
                cd.addView(col, Ui.lp(-1, -2));
            }
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("tests")) {
            LinearLayout cd = Ui.card(c(), "Számonkérések", null);
            if (upcoming.isEmpty()) cd.addView(Ui.empty(c(), "Nincs bejelentett számonkérés"));
            else {
                LinearLayout col = Ui.vbox(c(), 8);
                for (Models.TestItem t : upcoming) col.addView(Rows.test(c(), t), Ui.lp(-1, -2));
                cd.addView(col, Ui.lp(-1, -2));
            }
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("trend")) {
            LinearLayout cd = Ui.card(c(), "Átlag alakulása", "cél: " + Fmt.f2(target));
            cd.addView(Charts.line(c(), monthlyTrend(grades), target), Ui.lp(-1, -2));
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("subjects")) {
            // Subjects without an average are dropped, and the rest are sorted from highest to
            // lowest average.
            List<Models.SubjectAvg> subj = St.bySubject().stream().filter(a -> a.avg != null)
                    .sorted((a, b) -> Double.compare(b.avg, a.avg)).collect(Collectors.toList());
            LinearLayout cd = Ui.card(c(), "Tantárgyi átlagok", null);
            List<Charts.Item> items = new ArrayList<>();
            for (Models.SubjectAvg a : subj)
                items.add(new Charts.Item(St.subjName(a.subject), a.avg, Theme.gradeColor(a.avg)));
            // Bars are scaled against a maximum of 5.0, the top grade.
            cd.addView(Charts.hbars(c(), items, 5.0, Fmt::f2, null), Ui.lp(-1, -2));
            root.addView(cd, Ui.lp(-1, -2));
        }

        if (widgets.contains("absences")) {
            // LinkedHashMap: egyező darabszámnál a beszúrási sorrend marad meg.
            Map<String, Integer> perSubj = new LinkedHashMap<>();
            for (Models.Absence a : absences) perSubj.merge(a.subject, 1, Integer::sum);
            // Counts are sorted in descending order, and the top five are kept. Stream sorting
            // keeps ties in encounter order, which the LinkedHashMap makes the order of first
            // appearance.
            List<Charts.Item> abs = perSubj.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue()).limit(5)
                    .map(e -> new Charts.Item(St.subjName(e.getKey()), e.getValue()))
                    .collect(Collectors.toList());
            LinearLayout cd = Ui.card(c(), "Hiányzások tantárgyanként", null);
            if (abs.isEmpty()) cd.addView(Ui.empty(c(), "Nincs hiányzás 👏"));
            else cd.addView(Charts.hbars(c(), abs, null,
                    v -> String.valueOf(Math.round(v)), null), Ui.lp(-1, -2));
            root.addView(cd, Ui.lp(-1, -2));
        }

        // Without this, switching every widget off would leave only the hero card and the optional
        // quip.
        if (widgets.isEmpty()) {
            LinearLayout cd = Ui.card(c());
            cd.addView(Ui.empty(c(), "Minden widget ki van kapcsolva. Beállítások → Kezdőlap."));
            root.addView(cd, Ui.lp(-1, -2));
        }
    }

    private void addLink(LinearLayout header, String label, String section) {
        TextView lnk = Ui.text(c(), label, 13, Theme.accent, true);
        lnk.setPadding(Ui.dp(8), Ui.dp(4), 0, Ui.dp(4));
        // act.show receives the section id, so the link opens that screen.
        lnk.setOnClickListener(v -> act.show(section));
        header.addView(lnk, Ui.lp(-2, -2));
    }

    /**
     * Assigned by hero and read by tick.
     */
    private TextView heroPill;

    private View hero(String greeting, LocalDateTime now, Models.Lesson nx) {
        HeroCard card = new HeroCard(c());
        card.setOrientation(LinearLayout.VERTICAL);
        // The padding is never less than 18dp, even if Theme.pad is smaller.
        int p = Ui.dp(Math.max(Theme.pad, 18));
        card.setPadding(p, p, p, p);
        LinearLayout top = Ui.hbox(c(), 10);
        LinearLayout hl = Ui.vbox(c(), 4);
        hl.addView(Ui.text(c(), greeting + ",", 15, Theme.withAlpha(Theme.onAccent, 0.85f), false), Ui.lp(-2, -2));
        hl.addView(Ui.text(c(), St.shownName() + "! " + St.prefs.emoji, 26, Theme.onAccent, true), Ui.lp(-2, -2));
        top.addView(hl, Ui.grow());
        TextView storyBtn = Ui.text(c(), "📸 Story", 13, Theme.onAccent, true);
        storyBtn.setBackground(Ui.ripple(Ui.shape(Theme.withAlpha(Theme.onAccent, 0.2f), 20), 20));
        storyBtn.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(8));
        storyBtn.setOnClickListener(v -> StoryDialog.open(act));
        top.addView(storyBtn, Ui.lp(-2, -2));
        top.setGravity(Gravity.TOP);
        card.addView(top, Ui.lp(-1, -2));
        card.addView(Ui.text(c(), Dt.longDay(now.toLocalDate()), 14, Theme.withAlpha(Theme.onAccent, 0.85f), false),
                Ui.margin(Ui.lp(-2, -2), 0, 6, 0, 0));

        // Both fields are reset on every render, so tick never updates a pill from an earlier
        // layout.
        this.heroLesson = nx;
        heroPill = null;
        if (nx != null) {
            TextView pill = Ui.text(c(), pillText(nx, now), 13, Theme.onAccent, true);
            this.heroPill = pill;
            pill.setBackground(Ui.shape(Theme.withAlpha(Theme.onAccent, 0.18f), 20));
            pill.setPadding(Ui.dp(12), Ui.dp(7), Ui.dp(12), Ui.dp(7));
            pill.setSingleLine(true);
            pill.setEllipsize(TextUtils.TruncateAt.END);
            card.addView(pill, Ui.margin(Ui.lp(-2, -2), 0, 14, 0, 0));
        }
        return card;
    }

    private void showQuip(LinearLayout host, LocalDate today) {
        LocalDate tomorrow = today.plusDays(1);
        // The week cache is keyed by the ISO date of the Monday of tomorrow's week, so tomorrow's
        // lessons are found even when tomorrow falls in the next week.
        LocalDate ws = Dt.mondayOf(tomorrow);
        Models.Raw cachedWeek = St.weekCache.get(Dt.iso(ws));
        // A cache hit fills the quip at once, without a fetch.
        if (cachedWeek != null) { fillQuip(host, tomorrow, ws, cachedWeek); return; }
        // The fetched week is cached before the attachment check, so a later render can use it
        // even if this screen is already gone.
        Async.run(() -> St.fetchWeek(ws, false), w -> {
            St.weekCache.put(Dt.iso(ws), w);
            // Csak akkor építünk, ha a host még a képernyőn van.
            if (!host.isAttachedToWindow()) return;
            fillQuip(host, tomorrow, ws, w);
        }, e -> { /* hiba esetén nincs zárósor */ });
    }

    private void fillQuip(LinearLayout host, LocalDate tomorrow, LocalDate ws, Models.Raw week) {
        // Normalises the week's lessons, passes them through fillTestLessons with the week's
        // Monday, then keeps only tomorrow's.
        List<Models.Lesson> day = St.fillTestLessons(Norm.lessons(week.data), ws).stream()
                .filter(l -> Dt.sameDay(l.start, tomorrow)).collect(Collectors.toList());
        // The quip key is tomorrow's date followed by the concatenated lesson ids, so a change to
        // tomorrow's timetable produces a new quip.
        String key = Dt.iso(tomorrow) + day.stream().map(l -> l.id).collect(Collectors.joining());
        List<Models.TestItem> dayTests = St.tests().stream()
                .filter(t -> Dt.sameDay(t.date, tomorrow)).collect(Collectors.toList());
        List<Models.Homework> dayHw = St.homework().stream()
                .filter(h -> !h.done && Dt.sameDay(h.due, tomorrow)).collect(Collectors.toList());
        // Funny.tomorrowQuip runs only when the key is new; afterwards the stored text is
        // returned.
        String quip = QUIPS.computeIfAbsent(key, k -> Funny.tomorrowQuip(
                tomorrow, day, dayTests, dayHw, St::subjName));
        // Clearing first means a repeated fill replaces the card instead of stacking a second one.
        host.removeAllViews();
        LinearLayout cd = Ui.card(c());
        LinearLayout row = Ui.hbox(c(), 12);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.text(c(), "💬", 22, Theme.text, false));
        LinearLayout col = Ui.vbox(c(), 4);
        col.addView(Ui.small(c(), "Holnapi órák alapján"), Ui.lp(-1, -2));
        col.addView(Ui.text(c(), quip, 15, Theme.text, true), Ui.lp(-1, -2));
        row.addView(col, Ui.grow());
        cd.addView(row, Ui.lp(-1, -2));
        host.addView(cd, Ui.lp(-1, -2));
    }

    /** Színátmenetes, lekerekített hero kártya két áttetsző díszkörrel. */
    static final class HeroCard extends LinearLayout {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        HeroCard(Context c) {
            super(c);
            // A diagonal gradient from top-left to bottom-right, going from the accent darkened
            // 22% toward black, through the accent, to the strong accent.
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                    Theme.mix(Theme.accent, 0xFF000000, 0.22f), Theme.accent, Theme.accentStrong});
            bg.setCornerRadius(Ui.dp(Theme.radius + 6));
            setBackground(bg);
            // LinearLayout skips onDraw by default, so the circles would not be drawn without this
            // call.
            setWillNotDraw(false);
            // Clipping to the background outline cuts the overhanging circles off at the rounded
            // corners.
            setClipToOutline(true);
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }

        /**
         * Runs after the background is drawn and before the children, so the circles sit between
         * them. One circle is centred 10dp in from the top-right corner with a 90dp radius; the
         * other is centred 20dp from the left and 10dp below the bottom edge, with a 70dp radius.
         */
        @Override protected void onDraw(Canvas cv) {
            circlePaint.setColor(Theme.withAlpha(Theme.onAccent, 0.1f));
            cv.drawCircle(getWidth() - Ui.dp(10), Ui.dp(10), Ui.dp(90), circlePaint);
            cv.drawCircle(Ui.dp(20), getHeight() + Ui.dp(10), Ui.dp(70), circlePaint);
            super.onDraw(cv);
        }
    }
}
