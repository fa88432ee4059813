/*
 * Lets the user keep their own homework and test entries as Models.Plan objects in
 * St.prefs.myHomework and St.prefs.myTests. render builds two cards with section(), each with an
 * entry form (subject picker, date picker, text) and a list of existing entries sorted by date,
 * each with a delete button. The form's choices live in one-element arrays captured by the view
 * callbacks. Adding or deleting changes the stored list, then calls St.persist() and
 * act.rerender() to rebuild the screen.
 */
package hu.dradatec.app.ui;

import android.app.DatePickerDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PlannerScreen extends Screen {
    public PlannerScreen(MainActivity a) { super(a); }
    @Override public String title() { return "Tervező"; }

    /**
     * Joins the current time in milliseconds, written in base 36, with a random number from 0 to
     * 1295, also in base 36; 1296 is 36², so the suffix has one or two digits, e.g. 648 becomes
     * "i0".
     */
    private static String newId() {
        return Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296), 36);
    }

    @Override public void render(LinearLayout box) {
        box.addView(Ui.muted(c(),
                "Saját házik és dolgozatok – csak nálad, a KRÉTA-ba nem kerül be."), Ui.lp(-1, -2));
        List<String> subjects = St.allSubjects();
        box.addView(section("Házi feladat hozzáadása", "Feladat", "pl. 45. oldal 3–5. feladat",
                "Hozzáadás", true, St.prefs.myHomework, subjects), Ui.lp(-1, -2));
        box.addView(section("Dolgozat felírása", "Témakör", "pl. Másodfokú egyenletek",
                "Felírás", false, St.prefs.myTests, subjects), Ui.lp(-1, -2));
    }

    private LinearLayout section(String title, String bodyLabel, String bodyHint, String btnLabel,
                                 boolean isHw, List<Models.Plan> list, List<String> subjects) {
        LinearLayout c = Ui.card(c(), title, null);
        if (subjects.isEmpty()) {
            c.addView(Ui.empty(c(), "Még nincs betöltött tantárgy – frissíts a Kezdőlapon."),
                    Ui.lp(-1, -2));
        } else {
            // One-element arrays let the select and date-picker callbacks update values that the
            // add button reads later; sub indexes both subjects and names, which are built in the
            // same order.
            final int[] sub = {0};
            final LocalDate[] date = {Dt.today()};
            List<String> names = new ArrayList<>();
            for (String id : subjects) names.add(St.subjName(id));
            c.addView(Ui.field(c(), "Tantárgy", Ui.select(c(), names, 0, i -> sub[0] = i)),
                    Ui.lp(-1, -2));

            // Date picker row (opens a DatePickerDialog on tap)
            LinearLayout dateRow = Ui.hbox(c(), 8);
            dateRow.setBackground(Ui.ripple(Ui.inputBg(), Math.max(10, Theme.radius - 4)));
            dateRow.setPadding(Ui.dp(14), Ui.dp(11), Ui.dp(10), Ui.dp(11));
            dateRow.setMinimumHeight(Ui.dp(46));
            TextView dateText = Ui.body(c(), Dt.fmtFull(date[0]));
            dateRow.addView(dateText, Ui.grow());
            dateRow.addView(Ui.icon(c(), R.drawable.ic_calendar, Theme.muted, 20));
            dateRow.setOnClickListener(v -> new DatePickerDialog(act, (dp, y, mo, dd) -> {
                // DatePickerDialog reports months starting at 0, so one is added here, and one is
                // subtracted when the dialog is opened on the current choice.
                date[0] = LocalDate.of(y, mo + 1, dd);
                dateText.setText(Dt.fmtFull(date[0]));
            }, date[0].getYear(), date[0].getMonthValue() - 1, date[0].getDayOfMonth()).show());
            c.addView(Ui.field(c(), isHw ? "Határidő" : "Dátum", dateRow), Ui.lp(-1, -2));

            EditText body = isHw ? Ui.textArea(c(), bodyHint, "", 2)
                                 : Ui.input(c(), bodyHint, "");
            c.addView(Ui.field(c(), bodyLabel, body), Ui.lp(-1, -2));
            c.addView(Ui.button(c(), btnLabel, 1, () -> {
                String t = body.getText().toString().trim();
                if (t.isEmpty()) { act.toast(isHw ? "Írd be a feladatot" : "Írd be a témakört"); return; }
                // Stores the date as a Dt.iso string and the text cut to 500 characters; new
                // entries start with false in the last field.
                list.add(new Models.Plan(newId(), subjects.get(sub[0]), Dt.iso(date[0]),
                        t.length() > 500 ? t.substring(0, 500) : t, false));
                St.persist();
                act.rerender();
            }), Ui.lp(-1, -2));
        }

        c.addView(Ui.divider(c()));
        // Sorts a copy so the stored list keeps its insertion order; the date strings are compared
        // as text, which follows calendar order for ISO-style dates.
        List<Models.Plan> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing(p -> p.date));
        if (sorted.isEmpty())
            c.addView(Ui.small(c(), isHw ? "Még nincs saját házi" : "Még nincs felírt dolgozat"),
                    Ui.lp(-1, -2));
        LinearLayout todoList = Ui.vbox(c(), 8);
        LocalDate today = Dt.today();
        for (Models.Plan p : sorted) {
            // When the stored date fails to parse, the date line and the relative-day chip are
            // left out, but the row and its delete button remain.
            LocalDate d = Dt.parseDate(p.date);
            LinearLayout row = Ui.item(c());
            row.addView(Ui.dot(c(), Theme.subjColor(p.subject)));
            TextView bt = Ui.small(c(), p.body);
            bt.setMaxLines(3); bt.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout twoline = Rows.twoLine(c(), Ui.bold(c(), St.subjName(p.subject)), bt);
            if (d != null) twoline.addView(Ui.small(c(), Dt.fmtFull(d)), Ui.lp(-1, -2));
            row.addView(twoline, Ui.grow());
            if (d != null) {
                // Past dates get tone 3, dates where Dt.days(today, d) is below 2 get tone 2, and
                // later dates get tone 0.
                int tone = d.isBefore(today) ? 3
                        : Dt.days(today, d) < 2 ? 2 : 0;
                row.addView(Ui.chip(c(), Dt.relDay(d), tone));
            }
            row.addView(Ui.iconButton(c(), R.drawable.ic_delete, Theme.g[1], () -> {
                // Deletes by id rather than by position, because the row order comes from the
                // sorted copy, not from list.
                list.removeIf(x -> x.id.equals(p.id));
                St.persist();
                act.rerender();
            }));
            row.setGravity(Gravity.CENTER_VERTICAL);
            todoList.addView(row, Ui.lp(-1, -2));
        }
        c.addView(todoList, Ui.lp(-1, -2));
        return c;
    }
}
