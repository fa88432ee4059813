/*
 * Renders a settings screen where the user sets their own display name, nickname and emoji, and
 * gives custom names to teachers and subjects. Each text change writes at once into the shared
 * St.prefs and calls St.persist(), so there is no separate save step. Personalisation edits also
 * refresh a greeting preview. Teacher and subject rows come from group(), which ties each key to
 * its entry in the override map it is given.
 */
package hu.dradatec.app.ui;

import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.St;

import java.util.List;
import java.util.Map;

/** Names & Personalisation: who the user is, plus teacher/subject name overrides. */
public final class NamesScreen extends Screen {

    public NamesScreen(MainActivity a) { super(a); }

    @Override public String title() { return "Nevek"; }

    @Override public void render(LinearLayout root) {
        root.addView(Ui.muted(c(),
                "Állítsd be, minek hívjanak, és hogy hívod a tanárokat és tantárgyakat. Csak nálad jelenik meg így."),
                Ui.lp(-1, -2));

        // ── Personalisation ──
        LinearLayout me = Ui.card(c(), "Rólad", null);
        EditText display = Ui.input(c(), St.studentName(), St.prefs.displayName);
        EditText nick    = Ui.input(c(), "", St.prefs.nickname);
        EditText emoji   = Ui.input(c(), "", St.prefs.emoji);
        // LengthFilter counts UTF-16 chars, so an emoji made of surrogate pairs uses two of the
        // eight allowed.
        display.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        emoji.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});

        TextView preview = Ui.small(c(), "");
        // Reads St.shownName() and St.prefs.emoji, not the fields, so the preview shows the
        // stored, trimmed values.
        Runnable updatePreview = () -> preview.setText("Előnézet: „Szia, " + St.shownName() + "! " + St.prefs.emoji + "”");

        Ui.onText(display, s -> { St.prefs.displayName = s.trim(); St.persist(); updatePreview.run(); });
        Ui.onText(nick,    s -> { St.prefs.nickname   = s.trim(); St.persist(); updatePreview.run(); });
        // A blank emoji is stored as "🎓" while the field itself stays empty, so clearing the field
        // shows the cap in the preview.
        Ui.onText(emoji,   s -> { St.prefs.emoji      = s.trim().isEmpty() ? "🎓" : s.trim(); St.persist(); updatePreview.run(); });
        // Runs once so the preview is filled before any typing.
        updatePreview.run();

        me.addView(Ui.field(c(), "Megjelenített név", display), Ui.lp(-1, -2));
        me.addView(Ui.field(c(), "Becenév (ezen köszöntünk)", nick), Ui.lp(-1, -2));
        me.addView(Ui.field(c(), "Emoji", emoji), Ui.lp(-1, -2));
        me.addView(preview, Ui.lp(-1, -2));
        root.addView(me, Ui.lp(-1, -2));

        // ── Teachers ──
        List<String> teachers = St.allTeachers();
        root.addView(group("Tanárok", teachers, St.prefs.teacherNames), Ui.lp(-1, -2));

        // ── Subjects ──
        List<String> subjects = St.allSubjects();
        root.addView(group("Tantárgyak", subjects, St.prefs.subjectNames), Ui.lp(-1, -2));
    }

    /**
     * Edits the given map in place; the callers pass St.prefs maps, so changes land straight in
     * prefs. A key with no override gets no text from map.get.
     */
    private LinearLayout group(String title, List<String> keys, Map<String, String> map) {
        LinearLayout card = Ui.card(c(), title, String.valueOf(keys.size()));
        // An empty key list gives a placeholder card and no rows.
        if (keys.isEmpty()) { card.addView(Ui.empty(c(), "Még nincs betöltött adat")); return card; }

        for (String key : keys) {
            LinearLayout row = Ui.hbox(c(), 10);
            TextView lbl = Ui.small(c(), key);
            lbl.setTextColor(Theme.muted); lbl.setMaxLines(2);
            lbl.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weights 0.9 and 1.1 splits the row about 45/55 between label and
            // input.
            row.addView(lbl, Ui.lp(0, -2, 0.9f));

            EditText input = Ui.input(c(), "saját név", map.get(key));
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            Ui.onText(input, s -> {
                String t = s.trim();
                // A cleared field removes the override rather than storing an empty name; "  Kiss
                // " is stored as "Kiss".
                if (t.isEmpty()) map.remove(key); else map.put(key, t);
                St.persist();
            });
            row.addView(input, Ui.lp(0, -2, 1.1f));
            card.addView(row, Ui.lp(-1, -2));
        }
        return card;
    }
}
