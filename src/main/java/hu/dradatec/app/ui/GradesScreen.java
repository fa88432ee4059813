/*
 * Builds the grades screen: a filter header, a collapsible "what if" calculator, a card of term
 * and year-end grades, and one expandable card per subject. `render` builds the header once and
 * keeps `summary` and `body`. `renderBody` then clears and rebuilds everything under the header
 * from the static state. That state is the query, the term, the open subjects, the simulated
 * grades and the calculator flag. Every click, text or focus handler first changes that state and
 * then calls `renderBody`. Because the state is static, it is shared by every instance and
 * survives a new `GradesScreen` being created.
 */
package hu.dradatec.app.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Models.Grade;
import hu.dradatec.app.data.Models.SubjectAvg;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/** Grades screen with filters and grade simulators. */
public final class GradesScreen extends Screen {
    /**
     * `query` is stored lowercased by the search input; `term` is one of "all", "1" or "2",
     * matching the segment keys in `render`.
     */
    private static String query = "", term = "all";
    /**
     * Subject keys whose cards are expanded; toggled by the card header and filled when a
     * subject-level simulation is added.
     */
    private static final Set<String> open = new HashSet<>();
    /**
     * Simulated grades shared by the calculator and the subject cards; they live only in memory
     * and are never passed to `St.persist`.
     */
    private static final List<Sim> sim = new ArrayList<>();
    private static boolean calcOpen;
    private TextView summary;
    private LinearLayout body;

    /** A simulated grade: subject, value 1..5, weight percent. */
    private static final class Sim {
        /**
         * Identifies the sim so a tapped chip can remove exactly this entry, and forms the
         * "sim"-prefixed grade id.
         */
        final long id = System.nanoTime();
        final String subject;
        final int value;
        final int weight;
        Sim(String subject, int value, int weight) {
            this.subject = subject; this.value = value; this.weight = weight;
        }
        /**
         * Converts the weight percent to the fraction `Grade` uses (200 becomes 2.0), dates the
         * grade now, and sets the text fields to empty strings rather than leaving them null.
         */
        Grade asGrade() {
            Grade g = new Grade();
            g.value = value; g.weight = weight / 100.0; g.subject = subject;
            g.date = LocalDateTime.now();
            g.topic = ""; g.teacher = ""; g.mode = ""; g.kind = ""; g.type = "";
            g.text = ""; g.id = "sim" + id;
            return g;
        }
    }

    public GradesScreen(MainActivity a) { super(a); }
    @Override
    public String title() { return "Jegyek"; }

    /**
     * Month is made zero-based, so September to December (8..11) plus January (0) count as the
     * first term. For example, October gives m=9, which is first; March gives m=2, which is
     * second. Comparing `term.equals("1")` with `first` selects either half.
     */
    private static boolean inTerm(Grade g) {
        if (term.equals("all")) return true;
        int m = g.date.getMonthValue() - 1;
        boolean first = m >= 8 || m == 0;
        return term.equals("1") == first;
    }
    private static List<Grade> simOf(String subject) {
        return sim.stream().filter(s -> s.subject.equals(subject)).map(Sim::asGrade)
                .collect(Collectors.toList());
    }

    /**
     * `ok` means the target is already reached; `five` and `four` count extra grades of that
     * value, and -1 means no count was computed.
     */
    private static final class Need {
        boolean ok;
        long five = -1, four = -1;
    }

    /**
     * Solves (sum + k·v) / (weights + k) ≥ target for k, giving k ≥ (target·weights − sum) / (v −
     * target). In weighted mode k counts weight-1.0 grades. Example: grades 3 and 4 unweighted
     * with target 4 give sum=7, weights=2 and average 3.5. `five` = ceil(1/1) = 1, and `four`
     * stays -1 because 4 > 4 fails. An empty list gives ok=false and five=0. A target of 5 leaves
     * both counts at -1.
     */
    private static Need needed(List<Grade> g, double target) {
        boolean w = St.prefs.weighted;
        double sum = 0, weights = 0;
        for (Grade x : g) {
            double wt = w ? x.weight : 1;
            weights += wt; sum += x.value * wt;
        }
        Need r = new Need();
        if (weights > 0 && sum / weights >= target) { r.ok = true; return r; }
        if (5 > target) r.five = (long) Math.ceil((target * weights - sum) / (5 - target));
        if (4 > target) r.four = (long) Math.ceil((target * weights - sum) / (4 - target));
        return r;
    }

    /** Little up/down change indicator with the formatted difference. */
    private TextView diff(Double before, Double after) {
        // Changes smaller than 0.005 get the muted color, since they print as 0.00; a zero
        // difference still shows the up arrow because the arrow only tests d ≥ 0.
        if (before == null || after == null) return Ui.small(c(), "");
        double d = after - before;
        int color = d >= 0.005 ? Theme.g[5] : (d <= -0.005 ? Theme.g[1] : Theme.muted);
        return Ui.text(c(), (d >= 0 ? "▲ " : "▼ ") + Fmt.f2(Math.abs(d)), 13, color, true);
    }

    @Override
    public void render(LinearLayout root) {
        // `summary` and `body` must be assigned before the `renderBody` call at the end, which
        // writes to both.
        summary = Ui.muted(c(), "");
        root.addView(summary, Ui.lp(-1, -2));

        EditText qIn = Ui.input(c(), "Keresés tantárgy vagy téma szerint…", query);
        // Only the body is rebuilt, so the input itself stays in place while typing.
        Ui.onText(qIn, s -> { query = s.toLowerCase(Locale.ROOT); renderBody(); });
        root.addView(qIn, Ui.lp(-1, -2));

        root.addView(Ui.seg(c(), new String[]{"all", "1", "2"},
                new String[]{"Egész év", "1. félév", "2. félév"}, term, v -> { term = v; renderBody(); }),
                Ui.lp(-1, -2));

        body = Ui.vbox(c(), Theme.gap);
        root.addView(body, Ui.lp(-1, -2));
        renderBody();
    }

    /**
     * A grade passes when it is in the selected term and the query is empty or occurs in its
     * topic, subject key and subject display name joined together. Subjects left with no grades
     * are dropped, and their averages are recomputed from the filtered grades only.
     */
    private void renderBody() {
        body.removeAllViews();
        String q = query.trim();
        List<SubjectAvg> bySubject = new ArrayList<>();
        for (SubjectAvg s : St.bySubject()) {
            List<Grade> filtered = s.list.stream().filter(GradesScreen::inTerm)
                    .filter(g -> q.isEmpty() || (g.topic + g.subject + St.subjName(g.subject))
                            .toLowerCase(Locale.ROOT).contains(q))
                    .collect(Collectors.toList());
            if (!filtered.isEmpty()) bySubject.add(new SubjectAvg(s.subject, filtered, St.avgOf(filtered)));
        }
        // The flattened filtered grades feed the count and average in the summary line and the
        // calculator's overall figures.
        List<Grade> all = new ArrayList<>();
        for (SubjectAvg s : bySubject) all.addAll(s.list);
        summary.setText(all.size() + " jegy · átlag " + Fmt.f2(St.avgOf(all)));

        body.addView(calculator(bySubject, all), Ui.lp(-1, -2));

        // Term and year-end grades come straight from `St.termGrades` and ignore the search and
        // term filters.
        List<Grade> terms = St.termGrades();
        if (!terms.isEmpty()) {
            LinearLayout card = Ui.card(c(), "Félévi és év végi jegyek", null);
            LinearLayout list = Ui.vbox(c(), 8);
            for (Grade t : terms) {
                LinearLayout row = Ui.item(c());
                TextView badge = Ui.gradeBadge(c(),
                        t.value == null ? "·" : String.valueOf(t.value),
                        t.value == null ? null : t.value.doubleValue(), 36, 16);
                // A null value becomes "·" and a null color input, and the badge gets an
                // accent-colored border.
                badge.setBackground(Ui.shape(Theme.gradeColor(t.value == null ? null : t.value.doubleValue()),
                        10, Theme.accent, 2));
                row.addView(badge);
                row.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(t.subject)),
                        Ui.small(c(), t.mode.isEmpty() ? t.type : t.mode)), Ui.grow());
                list.addView(row, Ui.lp(-1, -2));
            }
            card.addView(list, Ui.lp(-1, -2));
            body.addView(card, Ui.lp(-1, -2));
        }

        if (bySubject.isEmpty()) {
            LinearLayout card = Ui.card(c());
            card.addView(Ui.empty(c(), "Nincs a szűrésnek megfelelő jegy"));
            body.addView(card, Ui.lp(-1, -2));
        }
        for (SubjectAvg s : bySubject) body.addView(subjectCard(s, bySubject), Ui.lp(-1, -2));
    }

    /** The calculator card: summary plus simulator, rebuilt from state. */
    private View calculator(List<SubjectAvg> bySubject, List<Grade> all) {
        LinearLayout card = Ui.card(c());

        LinearLayout head = Ui.hbox(c(), 8);
        head.setMinimumHeight(Ui.dp(32));
        LinearLayout titles = Ui.vbox(c(), 2);
        titles.addView(Ui.h3(c(), "🧮 Jegyszámoló"), Ui.lp(-2, -2));
        titles.addView(Ui.small(c(), "mi lenne az átlag, ha…"), Ui.lp(-2, -2));
        head.addView(titles, Ui.grow());
        ImageView chev = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 24);
        chev.setRotation(calcOpen ? 180 : 0);
        head.addView(chev);
        head.setOnClickListener(v -> { calcOpen = !calcOpen; renderBody(); });
        card.addView(head, Ui.lp(-1, -2));

        if (!calcOpen) return card;

        card.addView(simForm(null, bySubject), Ui.lp(-1, -2));
        if (sim.isEmpty()) {
            card.addView(Ui.small(c(),
                    "Válassz tantárgyat, jegyet és súlyozást (%), majd koppints a Kipróbálra. "
                            + "Tantárgyanként is kipróbálhatsz jegyet lent."),
                    Ui.lp(-1, -2));
            return card;
        }

        card.addView(simChips(sim, true), Ui.lp(-1, -2));
        // A sim joins the overall figures only if its subject is still visible under the current
        // filters.
        List<Grade> withSim = new ArrayList<>(all);
        for (Sim x : sim)
            if (bySubject.stream().anyMatch(b -> b.subject.equals(x.subject)))
                withSim.add(x.asGrade());
        Double liveAll = St.avgOf(all), liveAllNew = St.avgOf(withSim);
        List<Double> averages = new ArrayList<>(), averagesNew = new ArrayList<>();
        for (SubjectAvg ba : bySubject) {
            List<Grade> sub = new ArrayList<>(ba.list);
            sub.addAll(simOf(ba.subject));
            // Subjects with a null average are left out, so the "average of subject averages"
            // divides only by subjects that have one.
            if (ba.avg != null) averages.add(ba.avg);
            Double sa = St.avgOf(sub);
            if (sa != null) averagesNew.add(sa);
        }
        Double liveSubj = averages.isEmpty() ? null
                : averages.stream().mapToDouble(d -> d).average().getAsDouble();
        Double liveSubjNew = averagesNew.isEmpty() ? null
                : averagesNew.stream().mapToDouble(d -> d).average().getAsDouble();
        card.addView(summaryItem("Összes jegy átlaga",
                Fmt.f2(liveAll) + " → " + Fmt.f2(liveAllNew), diff(liveAll, liveAllNew)),
                Ui.lp(-1, -2));
        card.addView(summaryItem("Tantárgyi átlagok átlaga",
                Fmt.f2(liveSubj) + " → " + Fmt.f2(liveSubjNew),
                diff(liveSubj, liveSubjNew)), Ui.lp(-1, -2));

        // Rows are shown only for visible subjects that have at least one sim.
        for (SubjectAvg ba : bySubject) {
            if (sim.stream().noneMatch(x -> x.subject.equals(ba.subject))) continue;
            List<Grade> sub = new ArrayList<>(ba.list);
            sub.addAll(simOf(ba.subject));
            Double newAvg = St.avgOf(sub);
            LinearLayout row = Ui.item(c());
            row.addView(Ui.bold(c(), St.subjName(ba.subject)), Ui.grow());
            row.addView(Ui.body(c(), Fmt.f2(ba.avg) + " → "));
            row.addView(Ui.bold(c(), Fmt.f2(newAvg)));
            row.addView(diff(ba.avg, newAvg));
            card.addView(row, Ui.lp(-1, -2));
        }

        card.addView(Ui.smallButton(c(), "Összes kipróbált jegy törlése", 2,
                () -> { sim.clear(); renderBody(); }), Ui.lp(-2, -2));
        return card;
    }

    /** Two-line label/value row for the calculator summary. */
    private View summaryItem(String label, String value, View diff) {
        LinearLayout row = Ui.item(c());
        row.addView(Rows.twoLine(c(), Ui.small(c(), label), Ui.bold(c(), value)), Ui.grow());
        row.addView(diff);
        return row;
    }

    /** A row of tappable sim chips; tapping one removes it. */
    private View simChips(List<Sim> list, boolean withSubject) {
        Ui.Flow chips = Ui.flow(c(), 6);
        for (Sim x : list) {
            TextView chip = Ui.chip(c(), (withSubject ? St.subjName(x.subject) + " · " : "")
                    + x.value + " · " + x.weight + "%  ✕");
            // Removal matches on the captured sim's id; it clears that chip's entry from the
            // shared list even when the chips were built from a per-subject copy.
            chip.setOnClickListener(v -> { sim.removeIf(y -> y.id == x.id); renderBody(); });
            chips.addView(chip);
        }
        return chips;
    }

    /** Simulator form: optional subject select, grade select, weight field, add button. */
    private View simForm(String lockedSubject, List<SubjectAvg> bySubject) {
        LinearLayout col = Ui.vbox(c(), 8);
        String[] subject = { lockedSubject != null ? lockedSubject
                : (bySubject.isEmpty() ? null : bySubject.get(0).subject) };

        if (lockedSubject == null) {
            List<String> names = bySubject.stream().map(s -> St.subjName(s.subject))
                    .collect(Collectors.toList());
            col.addView(Ui.select(c(), names, 0, i -> subject[0] = bySubject.get(i).subject),
                    Ui.lp(-1, -2));
        }

        int[] grade = { 5 };
        LinearLayout row = Ui.hbox(c(), 8);
        // Picker index 0..4 maps to grade 5..1, e.g. index 2 ("3-as") gives 5−2=3.
        row.addView(Ui.select(c(), Arrays.asList("5-ös", "4-es", "3-as", "2-es", "1-es"), 0,
                i -> grade[0] = 5 - i), Ui.lp(0, -2, 1));
        EditText w = Ui.numberInput(c(), "Súly %", "100");
        row.addView(w, Ui.lp(0, -2, 1));
        row.addView(Ui.button(c(), "+ Kipróbál", 1, () -> {
            Double weight = Fmt.parse(w.getText().toString());
            if (subject[0] == null) { act.toast("Nincs tantárgy"); return; }
            if (weight == null || weight < 10 || weight > 500) {
                act.toast("A súlyozás 10 és 500% között legyen"); return;
            }
            sim.add(new Sim(subject[0], grade[0], (int) Math.round(weight)));
            if (lockedSubject == null) calcOpen = true; else open.add(lockedSubject);
            renderBody();
        }));
        col.addView(row, Ui.lp(-1, -2));
        return col;
    }

    /**
     * The goal is the per-subject override from prefs, or the default target when none is stored.
     */
    private View subjectCard(SubjectAvg s, List<SubjectAvg> bySubject) {
        double defaultTarget = St.prefs.targetAvg;
        Double goal = St.prefs.subjectGoals.get(s.subject);
        if (goal == null) goal = defaultTarget;
        final double g = goal;
        boolean isOpen = open.contains(s.subject);
        LinearLayout card = Ui.card(c());

        double trend = 0;
        // Trend is the average of the first three grades minus the average of the rest, and needs
        // at least four grades. For example, 5,5,4 then 3,3 gives 4.67−3.00=1.67, which shows
        // "javuló"; a zero result shows no label.
        if (s.list.size() >= 4) {
            Double firstAvg = St.avgOf(s.list.subList(0, 3));
            Double restAvg = St.avgOf(s.list.subList(3, s.list.size()));
            if (firstAvg != null && restAvg != null) trend = firstAvg - restAvg;
        }

        LinearLayout head = Ui.hbox(c(), 12);
        head.addView(Ui.gradeBadge(c(), Fmt.f2(s.avg), s.avg, 56, 16));
        LinearLayout names = Ui.vbox(c(), 3);
        TextView name = Ui.h3(c(), St.subjName(s.subject));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(name, Ui.lp(-1, -2));
        LinearLayout meta = Ui.hbox(c(), 6);
        meta.addView(Ui.small(c(), s.list.size() + " jegy"));
        if (trend != 0)
            meta.addView(Ui.text(c(), trend > 0 ? "▲ javuló" : "▼ romló", 12,
                    trend > 0 ? Theme.g[5] : Theme.g[1], true));
        names.addView(meta, Ui.lp(-1, -2));
        head.addView(names, Ui.grow());
        ImageView chev = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 24);
        chev.setRotation(isOpen ? 180 : 0);
        head.addView(chev);
        card.addView(head, Ui.lp(-1, -2));

        Ui.Flow preview = Ui.flow(c(), 6);
        // The collapsed card previews at most the first eight grades.
        for (int i = 0; i < Math.min(8, s.list.size()); i++) preview.addView(Ui.gradeChip(c(), s.list.get(i)));
        card.addView(preview, Ui.lp(-1, -2));
        head.setOnClickListener(v -> {
            // `remove` returns false when the subject was not open, so one call both closes an
            // open card and, via `add`, opens a closed one.
            if (!open.remove(s.subject)) open.add(s.subject);
            renderBody();
        });

        if (!isOpen) return card;

        card.addView(Ui.divider(c()));

        // The needed counts use only the real grades of the filtered list; simulated grades do not
        // affect them.
        Need need = needed(s.list, g);
        LinearLayout goalRow = Ui.hbox(c(), 10);
        goalRow.addView(Ui.muted(c(), "Cél ennél a tárgynál:"), Ui.grow());
        EditText goalIn = Ui.numberInput(c(), "", Fmt.num(g));
        goalIn.setGravity(android.view.Gravity.CENTER);
        // The goal is saved when the field loses focus, clamped to 1..5; unparsable input stores
        // the default target. The rebuild is posted rather than run directly because it removes
        // the very view whose focus callback is running.
        goalIn.setOnFocusChangeListener((v, has) -> {
            if (has) return;
            Double val = Fmt.parse(goalIn.getText().toString());
            St.prefs.subjectGoals.put(s.subject,
                    val != null ? Math.min(5, Math.max(1, val)) : defaultTarget);
            St.persist();
            v.post(this::renderBody);
        });
        goalIn.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // Pressing Done clears focus, which triggers the save above; returning false leaves the
        // editor's default handling in place.
        goalIn.setOnEditorActionListener((v, a, e) -> { v.clearFocus(); return false; });
        goalRow.addView(goalIn, Ui.lp(Ui.dp(84), -2));
        card.addView(goalRow, Ui.lp(-1, -2));
        Ui.Flow needs = Ui.flow(c(), 6);
        if (need.ok) needs.addView(Ui.chip(c(), "✓ a cél teljesítve", 1));
        else {
            if (need.five >= 0) needs.addView(Ui.chip(c(), need.five + " db 5-ös kell", 2));
            if (need.four >= 0) needs.addView(Ui.chip(c(), need.four + " db 4-es kell", 2));
        }
        card.addView(needs, Ui.lp(-1, -2));

        card.addView(Ui.small(c(), "Jegy kipróbálása ennél a tárgynál:"), Ui.lp(-1, -2));
        card.addView(simForm(s.subject, bySubject), Ui.lp(-1, -2));
        List<Sim> ms = sim.stream().filter(x -> x.subject.equals(s.subject))
                .collect(Collectors.toList());
        if (!ms.isEmpty()) {
            card.addView(simChips(ms, false), Ui.lp(-1, -2));
            List<Grade> both = new ArrayList<>(s.list);
            both.addAll(simOf(s.subject));
            Double newAvg = St.avgOf(both);
            LinearLayout nrow = Ui.item(c());
            nrow.addView(Ui.muted(c(), "Új átlag ennél a tárgynál"), Ui.grow());
            nrow.addView(Ui.bold(c(), Fmt.f2(s.avg) + " → " + Fmt.f2(newAvg)));
            nrow.addView(diff(s.avg, newAvg));
            card.addView(nrow, Ui.lp(-1, -2));
            card.addView(Ui.smallButton(c(), "Kipróbált jegyek törlése", 2,
                    () -> { sim.removeIf(x -> x.subject.equals(s.subject)); renderBody(); }),
                    Ui.lp(-2, -2));
        }

        // The full grade list falls back to the mode, then "Érdemjegy", when a grade has no topic.
        LinearLayout list = Ui.vbox(c(), 8);
        for (Grade grade : s.list) {
            LinearLayout row = Ui.item(c());
            row.addView(Ui.gradeChip(c(), grade));
            TextView sub = Ui.small(c(), grade.mode + " · " + St.teacherName(grade.teacher));
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            TextView topic = Ui.bold(c(), grade.topic.isEmpty()
                    ? (grade.mode.isEmpty() ? "Érdemjegy" : grade.mode) : grade.topic);
            topic.setMaxLines(2);
            topic.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(Rows.twoLine(c(), topic, sub), Ui.grow());
            row.addView(Ui.small(c(), Dt.fmtFull(grade.date)));
            list.addView(row, Ui.lp(-1, -2));
        }
        card.addView(list, Ui.lp(-1, -2));
        return card;
    }
}
