/*
 * Lists teacher notes from St.notes() as one card each, under a count line, and shows a
 * placeholder card when there are none.
 */
package hu.dradatec.app.ui;

import android.widget.LinearLayout;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.util.List;

public final class NotesScreen extends Screen {

    public NotesScreen(MainActivity a) { super(a); }

    @Override public String title() { return "Feljegyzések"; }

    @Override public void render(LinearLayout root) {
        List<Models.Note> notes = St.notes();
        root.addView(Ui.muted(c(), notes.size() + " bejegyzés a tanároktól"), Ui.lp(-1, -2));

        // No return here: with an empty list the loop below simply runs zero times.
        if (notes.isEmpty()) {
            LinearLayout empty = Ui.card(c());
            empty.addView(Ui.empty(c(), "Nincs feljegyzés"));
            root.addView(empty, Ui.lp(-1, -2));
        }

        for (Models.Note n : notes) {
            // An empty title falls back to "Feljegyzés", and a null date gives an empty subtitle.
            LinearLayout card = Ui.card(c(), n.title.isEmpty() ? "Feljegyzés" : n.title,
                    n.date == null ? "" : Dt.fmtFull(n.date));
            // The note text may hold HTML, so tags are stripped before trimming.
            card.addView(Ui.body(c(), Fmt.stripHtml(n.text).trim()), Ui.lp(-1, -2));
            // Footer is the teacher name, plus " · " and the type only when the type is non-empty.
            card.addView(Ui.small(c(), St.teacherName(n.teacher) +
                    (n.type.isEmpty() ? "" : " · " + n.type)), Ui.lp(-1, -2));
            root.addView(card, Ui.lp(-1, -2));
        }
    }
}
