/*
 * Renders the homework screen: a count line, a card of upcoming tests, a three-way tab switch and
 * one card per homework item that matches the selected tab. The tab lives in a static field, so it
 * persists across instances of this screen. Both the tab switch and each item's checkbox change
 * state and then call act.rerender().
 */
package hu.dradatec.app.ui;

import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

/** Nyitott/Kész/Lejárt házi feladat + közelgő számonkérések. */
public final class HomeworkScreen extends Screen {
    /**
     * Static, so the chosen tab survives a new HomeworkScreen. Any value other than "done" or
     * "late" uses the open filter.
     */
    private static String tab = "open"; // open | done | late

    public HomeworkScreen(MainActivity act) { super(act); }

    @Override public String title() { return "Házi"; }

    @Override public void render(LinearLayout root) {
        LocalDate today = Dt.today();
        List<Models.Homework> hw = St.homework();

        List<Models.Homework> filtered = hw.stream().filter(h -> {
            // Only the date part is compared and the check is strict, so an item due today still
            // counts as open. For example, an item due yesterday and not done appears under
            // "late".
            boolean late = h.due.toLocalDate().isBefore(today);
            switch (tab) {
                case "done": return h.done;
                case "late": return !h.done && late;
                default:     return !h.done && !late;
            }
        }).collect(Collectors.toList());

        // Tests dated today or later count as upcoming.
        List<Models.TestItem> upcomingTests = St.tests().stream()
                .filter(t -> !t.date.toLocalDate().isBefore(today)).collect(Collectors.toList());

        // The header count applies the open-tab rule to all homework, whichever tab is active.
        long openCount = hw.stream().filter(h -> !h.done && !h.due.toLocalDate().isBefore(today)).count();
        root.addView(Ui.muted(c(), openCount + " nyitott házi · " + upcomingTests.size() + " számonkérés"), Ui.lp(-1,-2));

        if (!upcomingTests.isEmpty()) {
            LinearLayout tc = Ui.card(c(), "Közelgő számonkérések", String.valueOf(upcomingTests.size()));
            LinearLayout cl = Ui.vbox(c(), 8);
            for (Models.TestItem t : upcomingTests) cl.addView(Rows.test(c(), t), Ui.lp(-1,-2));
            tc.addView(cl, Ui.lp(-1,-2));
            root.addView(tc, Ui.lp(-1,-2));
        }

        root.addView(Ui.seg(c(), new String[]{"open","late","done"}, new String[]{"Nyitott","Lejárt","Kész"}, tab, v -> {
            // The static tab is written first, so the rerender filters by the new value.
            tab = v; act.rerender();
        }), Ui.lp(-1,-2));

        if (filtered.isEmpty()) {
            LinearLayout empty = Ui.card(c());
            empty.addView(Ui.empty(c(), "Itt nincs semmi 🎉"));
            root.addView(empty, Ui.lp(-1,-2));
        }

        for (Models.Homework h : filtered) root.addView(card(h), Ui.lp(-1,-2));
    }

    private LinearLayout card(Models.Homework h) {
        LinearLayout card = Ui.card(c());
        // Completed items are dimmed to 70% opacity.
        card.setAlpha(h.done ? 0.7f : 1f);
        LinearLayout r1 = Ui.hbox(c(), 10);
        // Toggling the check updates the done flag and rerenders, so the item can move to another
        // tab at once.
        r1.addView(Ui.check(c(), h.done, ck -> { St.setHomeworkDone(h, ck); act.rerender(); }), Ui.lp(-2,-2));
        r1.addView(Ui.dot(c(), Theme.subjColor(h.subject)));
        TextView sub = Ui.h3(c(), St.subjName(h.subject));
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        r1.addView(sub, Ui.grow());
        r1.addView(h.done ? Ui.chip(c(), "kész", 1) : Rows.dueChip(c(), h.due));
        card.addView(r1, Ui.lp(-1,-2));

        card.addView(Ui.body(c(), Fmt.stripHtml(h.text).trim()), Ui.lp(-1,-2));
        // Own items show only a "saját" label. Other items show the teacher name and the date the
        // homework was given.
        String by = h.own ? "saját · " : (St.teacherName(h.teacher) + " · feladva: " + Dt.fmtFull(h.given) + " · ");
        card.addView(Ui.small(c(), by + "határidő: " + Dt.fmtFull(h.due)), Ui.lp(-1,-2));
        return card;
    }
}
