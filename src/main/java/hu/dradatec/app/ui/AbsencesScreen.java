package hu.dradatec.app.ui;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Hiányzások és késések: összesítés, szűrő, napokra bontott lista. */
public final class AbsencesScreen extends Screen {
    /**
     * Static, so the chosen filter survives rerenders and new screen instances. Any value other
     * than "open", "ok" or "late" shows everything.
     */
    private static String tab = "all"; // all | open | ok | late

    public AbsencesScreen(MainActivity a) { super(a); }

    @Override public String title() { return "Hiányzás"; }

    /** Neither excused nor "not required"; the same rule as the dashboard's "igazolatlan" count. */
    private static boolean open(Models.Absence a) { return !a.ok && !a.na; }

    /** Status chip text and tone: excused 1, unexcused 3, pending 2, not required 0. */
    private static String label(Models.Absence a) {
        return a.ok ? "igazolt" : a.na ? "nem igazolandó"
                : a.status.equalsIgnoreCase("Igazolatlan") ? "igazolatlan" : "igazolásra vár";
    }
    private static int tone(Models.Absence a) {
        return a.ok ? 1 : a.na ? 0 : a.status.equalsIgnoreCase("Igazolatlan") ? 3 : 2;
    }

    @Override public void render(LinearLayout root) {
        List<Models.Absence> abs = St.absences();
        // A positive late value is a late arrival, not a missed lesson.
        List<Models.Absence> lates = abs.stream().filter(a -> a.late > 0).collect(Collectors.toList());
        root.addView(Ui.muted(c(), (abs.size() - lates.size()) + " mulasztott óra · "
                + lates.size() + " késés"), Ui.lp(-1, -2));

        if (abs.isEmpty()) {
            LinearLayout c = Ui.card(c());
            c.addView(Ui.empty(c(), "Nincs mulasztás 🎉"));
            root.addView(c, Ui.lp(-1, -2));
            return;
        }

        root.addView(summary(abs, lates), Ui.lp(-1, -2));

        root.addView(Ui.seg(c(), new String[]{"all", "open", "ok", "late"},
                new String[]{"Mind", "Igazolatlan", "Igazolt", "Késés"}, tab, v -> {
            tab = v; act.rerender();
        }), Ui.lp(-1, -2));

        List<Models.Absence> filtered = abs.stream().filter(a -> {
            switch (tab) {
                case "open": return open(a);
                case "ok":   return a.ok;
                case "late": return a.late > 0;
                default:     return true;
            }
        }).collect(Collectors.toList());

        if (filtered.isEmpty()) {
            LinearLayout empty = Ui.card(c());
            empty.addView(Ui.empty(c(), "Itt nincs semmi 🎉"));
            root.addView(empty, Ui.lp(-1, -2));
        }

        // The list is newest first, so the day cards follow in that order too.
        Map<LocalDate, List<Models.Absence>> byDay = new LinkedHashMap<>();
        for (Models.Absence a : filtered) byDay.computeIfAbsent(a.date.toLocalDate(), d -> new ArrayList<>()).add(a);
        for (Map.Entry<LocalDate, List<Models.Absence>> e : byDay.entrySet()) {
            LocalDate d = e.getKey();
            String when = Dt.longDay(d) + (d.getYear() != Dt.today().getYear() ? " " + d.getYear() : "");
            LinearLayout card = Ui.card(c(), when, String.valueOf(e.getValue().size()));
            LinearLayout list = Ui.vbox(c(), 8);
            for (Models.Absence a : e.getValue()) list.addView(row(a), Ui.lp(-1, -2));
            card.addView(list, Ui.lp(-1, -2));
            root.addView(card, Ui.lp(-1, -2));
        }
    }

    private LinearLayout summary(List<Models.Absence> abs, List<Models.Absence> lates) {
        long ok = 0, unx = 0, wait = 0, na = 0;
        for (Models.Absence a : abs) {
            switch (tone(a)) {
                case 1: ok++; break;
                case 3: unx++; break;
                case 2: wait++; break;
                default: na++;
            }
        }
        LinearLayout card = Ui.card(c(), "Összesítés", abs.size() + " bejegyzés");
        Ui.Flow chips = Ui.flow(c(), 6f);
        chips.addView(Ui.chip(c(), ok + " igazolt", 1));
        chips.addView(Ui.chip(c(), unx + " igazolatlan", unx > 0 ? 3 : 0));
        if (wait > 0) chips.addView(Ui.chip(c(), wait + " igazolásra vár", 2));
        if (na > 0) chips.addView(Ui.chip(c(), na + " nem igazolandó", 0));
        card.addView(chips, Ui.lp(-1, -2));
        if (!lates.isEmpty()) {
            int minutes = lates.stream().mapToInt(a -> a.late).sum();
            card.addView(Ui.small(c(), "Késés: " + lates.size() + " alkalommal, összesen "
                    + Dt.duration(minutes)), Ui.lp(-1, -2));
        }
        return card;
    }

    /** dot | subject + lesson·teacher·type | status chip */
    private LinearLayout row(Models.Absence a) {
        LinearLayout row = Ui.item(c());
        row.addView(Ui.dot(c(), Theme.subjColor(a.subject)));
        List<String> meta = new ArrayList<>();
        if (a.late > 0) meta.add(a.late + " perc késés");
        if (a.nr != null) meta.add(a.nr + ". óra");
        if (!a.teacher.isEmpty()) meta.add(St.teacherName(a.teacher));
        if (!a.type.isEmpty()) meta.add(a.type);
        TextView info = Ui.small(c(), meta.isEmpty() ? "—" : String.join(" · ", meta));
        info.setMaxLines(2);
        info.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(Rows.twoLine(c(), Ui.bold(c(), St.subjName(a.subject)), info), Ui.grow());
        row.addView(Ui.chip(c(), label(a), tone(a)));
        return row;
    }
}
