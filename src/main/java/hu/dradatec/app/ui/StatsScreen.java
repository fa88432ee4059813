/*
 * Builds the statistics screen from the loaded numeric grades, absences and lessons. render first
 * tallies everything it needs: averages, grade counts, the longest run of 4s and 5s, per-subject
 * and per-teacher averages, and month and weekday counts. It then appends a header row, two KPI
 * rows, a column of chart cards and a list of facts to the given container, in that fixed order.
 * With no grades it shows only an empty-state card and stops. card and fact build the repeated
 * pieces, and lastMonths turns month-keyed counts into chart items.
 */
package hu.dradatec.app.ui;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.Models.Absence;
import hu.dradatec.app.data.Models.Grade;
import hu.dradatec.app.data.Models.Lesson;
import hu.dradatec.app.data.Models.SubjectAvg;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** KPIs, charts and fun facts built from the loaded data. */
public final class StatsScreen extends Screen {
    public StatsScreen(MainActivity activity) {
        super(activity);
    }

    @Override public String title() {
        return "Statisztika";
    }

    /**
     * Appends a new card to c at full width and content height, then returns the card's body so
     * the caller can fill it. Cards therefore appear in the order this is called.
     */
    private LinearLayout card(LinearLayout c, String title, String sub) {
        LinearLayout body = Ui.card(c(), title, sub);
        c.addView(body, Ui.lp(-1, -2));
        return body;
    }

    /**
     * Keys are month indices (year*12 + month-1); the TreeMap copy sorts them and only the last 10
     * are kept. For example, March 2024 is 24290, and 24290 % 12 = 2 picks MONTHS[2]. Months with
     * no entries have no key, so no bar is drawn for them. An empty map gives an empty list.
     */
    private static List<Charts.Item> lastMonths(Map<Integer, Integer> m) {
        List<Integer> keys = new ArrayList<>(new TreeMap<>(m).keySet());
        List<Integer> slice = keys.subList(Math.max(0, keys.size() - 10), keys.size());
        List<Charts.Item> out = new ArrayList<>();
        for (Integer k : slice) out.add(new Charts.Item(Dt.MONTHS[k % 12], m.get(k)));
        return out;
    }

    @Override public void render(LinearLayout c) {
        List<Grade> grades = St.numericGrades();
        List<Absence> abs = St.absences();

        // Every calculation below relies on at least one grade; in particular n is never zero in
        // the percentage.
        if (grades.isEmpty()) {
            LinearLayout b = Ui.card(c());
            b.addView(Ui.empty(c(), "Még nincs elég adat."));
            c.addView(b, Ui.lp(-1, -2));
            return;
        }

        List<Integer> vals = grades.stream().map(g -> g.value).collect(Collectors.toList());
        // Unweighted mean; the orElse fallback cannot be reached after the empty check.
        Double simple = vals.stream().mapToInt(v -> v).average().orElse(0);
        Double wavg = St.avgOf(grades);
        int n = grades.size();
        // The array is indexed by the grade value itself, so values must lie in 0–5; slot 0 is
        // never read afterwards.
        int[] counts = new int[6];
        for (int v : vals) counts[v]++;
        // Scanning from 5 down with a strict > makes ties go to the higher grade: with counts[5]=3
        // and counts[4]=3, the result stays 5.
        int mostCommon = 5;
        for (int v = 5; v >= 1; v--) if (counts[v] > counts[mostCommon]) mostCommon = v;

        // Sorted from highest to lowest average, so best is the first entry and worst the last.
        // With a single subject, both are the same entry.
        List<SubjectAvg> sa = St.bySubject().stream().filter(s -> s.avg != null)
                .sorted((a, b) -> Double.compare(b.avg, a.avg)).collect(Collectors.toList());
        SubjectAvg best = sa.isEmpty() ? null : sa.get(0);
        SubjectAvg worst = sa.isEmpty() ? null : sa.get(sa.size() - 1);

        // per-teacher averages
        Map<String, List<Grade>> t = new LinkedHashMap<>();
        // Grades with an empty teacher are skipped. Teachers with fewer than two grades are then
        // dropped, and the rest are sorted by average with only the top 8 kept.
        for (Grade g : grades) if (!g.teacher.isEmpty())
            t.computeIfAbsent(g.teacher, k -> new ArrayList<>()).add(g);
        List<Charts.Item> teacherAvgs = t.entrySet().stream()
                .filter(e -> e.getValue().size() >= 2)
                .map(e -> new Charts.Item(St.teacherName(e.getKey()),
                        St.avgOf(e.getValue())))
                .sorted((a, b) -> Double.compare(b.value, a.value))
                .limit(8).collect(Collectors.toList());

        // month and weekday distributions
        Map<Integer, Integer> byMonth = new TreeMap<>();
        int[] byWd = new int[5];
        for (Grade g : grades) {
            // Same month-index key that lastMonths decodes.
            byMonth.merge(g.date.getYear() * 12 + g.date.getMonthValue() - 1, 1, Integer::sum);
            int wd = Dt.wd(g.date);
            // Only indices 0–4 fit byWd; any other index is ignored.
            if (wd < 5) byWd[wd]++;
        }
        long excused = abs.stream().filter(a -> a.ok).count();
        long na = abs.stream().filter(a -> a.na).count();
        // Derived by subtraction: 10 absences with 6 excused and 1 marked na give 3 unexcused.
        long unexcused = abs.size() - excused - na;
        Map<Integer, Integer> absByMonth = new TreeMap<>();
        for (Absence a : abs) absByMonth.merge(a.date.getYear() * 12 + a.date.getMonthValue() - 1, 1, Integer::sum);

        // streak of 4-5s
        int streak = 0, longest = 0;
        // Counts the current run of 4s and 5s and resets it to 0 on any lower grade. Walking
        // backwards gives the same longest run: for 5,4,3,5,5,4 the result is 3.
        for (int i = grades.size() - 1; i >= 0; i--) {
            streak = grades.get(i).value >= 4 ? streak + 1 : 0;
            longest = Math.max(longest, streak);
        }

        int[] byWdLesson = new int[5];
        for (Lesson l : St.lessons()) {
            // Lessons flagged off are left out of the weekday counts.
            if (l.off) continue;
            int wd = Dt.wd(l.start);
            if (wd < 5) byWdLesson[wd]++;
        }
        LinearLayout top = Ui.hbox(c(), 10);
        top.addView(Ui.muted(c(), n + " jegy alapján"), Ui.grow());
        top.addView(Ui.button(c(), "📸 Story kép", 1,
                () -> StoryDialog.open(act)));
        c.addView(top, Ui.lp(-1, -2));

        LinearLayout kpis1 = Ui.hbox(c(), Theme.gap);
        LinearLayout kpis2 = Ui.hbox(c(), Theme.gap);
        // The percentage uses float division, so 12 fives out of 40 grades show as 30%.
        long fives = counts[5];
        kpis1.addView(Ui.kpi(c(), Fmt.f2(wavg),
                St.prefs.weighted ? "Súlyozott átlag" : "Egyszerű átlag",
                "egyszerű: " + Fmt.f2(simple), Theme.muted), Ui.lp(0, -1, 1));
        kpis1.addView(Ui.kpi(c(), Fmt.f1(Fmt.median(vals)), "Medián",
                "leggyakoribb: " + mostCommon + "-es (" + counts[mostCommon] + " db)", Theme.muted), Ui.lp(0, -1, 1));
        kpis2.addView(Ui.kpi(c(), String.valueOf(longest), "Leghosszabb 4–5-ös sorozat",
                "egymás után", Theme.muted), Ui.lp(0, -1, 1));
        kpis2.addView(Ui.kpi(c(), String.valueOf(fives), "Ötösök",
                Math.round(fives * 100f / n) + "%-a az összes jegynek", Theme.g[5]), Ui.lp(0, -1, 1));
        c.addView(kpis1, Ui.lp(-1, -2));
        c.addView(kpis2, Ui.lp(-1, -2));

        // grade distribution donut
        List<Charts.Item> dist = new ArrayList<>();
        // Slices are added from 5 down to 1, each in its grade colour, with the total count in the
        // centre.
        for (int v = 5; v >= 1; v--) dist.add(new Charts.Item(v + "-es", counts[v], Theme.g[v]));
        card(c, "Jegyek eloszlása", null).addView(Charts.donut(c(), dist, String.valueOf(n)), Ui.lp(-1, -2));

        card(c, "Átlag alakulása", null).addView(
                Charts.line(c(), DashboardScreen.monthlyTrend(grades), St.prefs.targetAvg), Ui.lp(-1, -2));

        List<Charts.Item> sbars = new ArrayList<>();
        // sa is already sorted by descending average, so the bars keep that order. 5.0 is passed
        // as the scale maximum.
        for (SubjectAvg s : sa) sbars.add(new Charts.Item(St.subjName(s.subject), s.avg, Theme.gradeColor(s.avg)));
        card(c, "Tantárgyak sorrendje", null).addView(
                Charts.hbars(c(), sbars, 5.0, Fmt::f2, null), Ui.lp(-1, -2));

        // The empty message appears when no teacher has at least two grades.
        card(c, "Tanárok szerinti átlag", "legalább 2 jegy").addView(teacherAvgs.isEmpty()
                ? Ui.empty(c(), "Nincs elég adat") : Charts.hbars(c(), teacherAvgs, 5.0, Fmt::f2, null), Ui.lp(-1, -2));

        card(c, "Jegyek havonta", null).addView(Charts.bars(c(), lastMonths(byMonth)), Ui.lp(-1, -2));

        List<Charts.Item> wd = new ArrayList<>();
        // Labels use the first three characters of each day name, so each name needs at least
        // three characters.
        for (int i = 0; i < 5; i++) wd.add(new Charts.Item(Dt.DAYS[i].substring(0, 3), byWd[i]));
        card(c, "Jegyek a hét napjain", null).addView(Charts.bars(c(), wd), Ui.lp(-1, -2));

        List<Charts.Item> af = new ArrayList<>();
        af.add(new Charts.Item("Igazolt", excused, Theme.g[5]));
        af.add(new Charts.Item("Igazolatlan", unexcused, Theme.g[1]));
        af.add(new Charts.Item("Nem igazolandó", na, Theme.muted));
        card(c, "Mulasztások igazolása", null).addView(Charts.donut(c(), af, String.valueOf(abs.size())), Ui.lp(-1, -2));

        List<Charts.Item> monthAbs = lastMonths(absByMonth);
        // Falls back to a message when there are no absences; bar values are shown rounded to
        // whole numbers.
        card(c, "Mulasztások havonta", null).addView(monthAbs.isEmpty()
                ? Ui.empty(c(), "Nincs mulasztás") : Charts.bars(c(), monthAbs, Theme.g[2],
                v -> String.valueOf(Math.round(v))), Ui.lp(-1, -2));

        List<Charts.Item> lwd = new ArrayList<>();
        for (int i = 0; i < 5; i++) lwd.add(new Charts.Item(Dt.DAYS[i].substring(0, 3), byWdLesson[i]));
        card(c, "Órák a hét napjain", "a betöltött hét").addView(Charts.bars(c(), lwd), Ui.lp(-1, -2));

        LinearLayout fb = card(c, "Érdekességek", null);
        LinearLayout facts = Ui.vbox(c(), 8);
        if (best != null) facts.addView(fact("★", best.avg, "Legjobb tárgy",
                St.subjName(best.subject) + " · " + Fmt.f2(best.avg)), Ui.lp(-1, -2));
        if (worst != null) facts.addView(fact("!", worst.avg, "Legnagyobb fejlődési lehetőség",
                St.subjName(worst.subject) + " · " + Fmt.f2(worst.avg)), Ui.lp(-1, -2));
        // Positive when the figure in wavg is above the plain mean. A null value is passed for the
        // badge, unlike the subject facts.
        facts.addView(fact("Σ", null, "Súlyozott/egyszerű különbség",
                Fmt.f2(wavg - simple)), Ui.lp(-1, -2));
        fb.addView(facts, Ui.lp(-1, -2));
    }

    /**
     * One fact row: a centred 36-sized badge coloured from v, then a bold title over a small line
     * of text, with the text taking the remaining width.
     */
    private LinearLayout fact(String badge, Double v, String t, String b) {
        LinearLayout li = Ui.item(c());
        TextView bg = Ui.gradeBadge(c(), badge, v, 36, 16);
        bg.setGravity(Gravity.CENTER);
        li.addView(bg);
        li.addView(Rows.twoLine(c(), Ui.bold(c(), t), Ui.small(c(), b)), Ui.grow());
        return li;
    }
}
