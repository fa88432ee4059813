/*
 * Builds an editable packing list: one general list in St.prefs.packAll, plus one card per subject
 * from St.allSubjects(), each backed by a list in St.prefs.packItems keyed by subject id. Each
 * list is shown as removable chips through chips() and extended through addRow(), which turns
 * comma-separated text into items with parse(). Every add or remove changes the shared St.prefs
 * list in place, then calls St.persist() and act.rerender(), so the screen is rebuilt from stored
 * data rather than patched. A button calls St.flushNow() before opening PackActivity full screen.
 */
package hu.dradatec.app.ui;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.data.St;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

// Holnapi táska: persisted prep list.
public final class PackScreen extends Screen {
    public PackScreen(MainActivity a) { super(a); }
    @Override public String title() { return "Táska"; }

    /**
     * Splits on commas, trims each piece, drops blank pieces and cuts each item to 60 characters;
     * " füzet, ,toll " gives ["füzet", "toll"], and an empty or all-comma string gives an empty
     * list.
     */
    private static List<String> parse(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) {
            x = x.trim();
            if (x.isEmpty()) continue;
            if (x.length() > 60) x = x.substring(0, 60);
            out.add(x);
        }
        return out;
    }

    // input row with a "+" button; accepts comma-separated items
    private LinearLayout addRow(String hint, Consumer<List<String>> onAdd) {
        LinearLayout r = Ui.hbox(c(), 8);
        EditText e = Ui.input(c(), hint, "");
        e.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard Done action and the "+" button share this runnable; input that parses to
        // nothing never reaches onAdd, so blank text causes no persist or rerender.
        Runnable add = () -> {
            List<String> items = parse(e.getText().toString());
            if (!items.isEmpty()) onAdd.accept(items);
        };
        e.setOnEditorActionListener((v, id, ev) -> { add.run(); return true; });
        r.addView(e, Ui.lp(0, -2, 1f));
        r.addView(Ui.button(c(), "+", 0, add), Ui.lp(Ui.dp(52), -2));
        return r;
    }

    /**
     * Each chip captures its position at render time; this only stays correct because every
     * removal persists and rerenders, which rebuilds all chips with fresh indexes.
     */
    private Ui.Flow chips(List<String> items, IntConsumer remove, String empty) {
        Ui.Flow f = Ui.flow(c(), 6);
        if (items.isEmpty()) f.addView(Ui.small(c(), empty));
        for (int i = 0; i < items.size(); i++) {
            TextView ch = Ui.chip(c(), items.get(i) + "  ✕");
            final int idx = i;
            ch.setOnClickListener(v -> remove.accept(idx));
            f.addView(ch);
        }
        return f;
    }

    @Override public void render(LinearLayout box) {
        box.addView(Ui.muted(c(), "Add meg tantárgyanként, mit kell vinni – a holnapi órákhoz kiírja."),
                Ui.lp(-1, -2));

        box.addView(Ui.button(c(), "⛶  Holnapi táska teljes képernyőn", 1, () -> {
            St.flushNow();
            act.startActivity(new Intent(act, PackActivity.class));
        }), Ui.lp(-1, -2));

        // --- packAll
        LinearLayout all = Ui.card(c(), "🎒 Minden órához", null);
        all.addView(Ui.small(c(), "minden tantárgynál megjelenik"), Ui.lp(-1, -2));
        all.addView(chips(St.prefs.packAll, i -> {
            St.prefs.packAll.remove(i); St.persist(); act.rerender();
        }, "Még nincs (pl. tolltartó, füzet, tízórai)"), Ui.lp(-1, -2));
        all.addView(addRow("pl. tolltartó, toll…", items -> {
            St.prefs.packAll.addAll(items); St.persist(); act.rerender();
        }), Ui.lp(-1, -2));
        box.addView(all, Ui.lp(-1, -2));

        // --- per-subject
        List<String> subjects = St.allSubjects();
        if (subjects.isEmpty()) {
            LinearLayout emptyCard = Ui.card(c());
            emptyCard.addView(Ui.empty(c(), "Még nincs betöltött tantárgy – frissíts a Kezdőlapon."));
            box.addView(emptyCard, Ui.lp(-1, -2));
        }
        for (String sid : subjects) {
            LinearLayout card = Ui.card(c());
            LinearLayout head = Ui.hbox(c(), 10);
            head.addView(Ui.dot(c(), Theme.subjColor(sid)));
            head.addView(Ui.h3(c(), St.subjName(sid)), Ui.grow());
            card.addView(head, Ui.lp(-1, -2));
            // computeIfAbsent gives the chip callbacks the same list instance that is stored in
            // the map, so removing by index edits the persisted data directly.
            List<String> items = St.prefs.packItems.computeIfAbsent(sid, k -> new ArrayList<>());
            card.addView(chips(items, i -> {
                items.remove(i);
                // Removing the last item also drops the subject key, so no empty entries are
                // persisted.
                if (items.isEmpty()) St.prefs.packItems.remove(sid);
                St.persist(); act.rerender();
            }, "Még nincs felszerelés"), Ui.lp(-1, -2));
            // The render-time computeIfAbsent above may have just inserted an empty list; it is
            // taken out again so merely viewing the screen leaves no empty keys.
            if (items.isEmpty()) St.prefs.packItems.remove(sid); // don't leave empty keys
            card.addView(addRow("pl. füzet, könyv…", added -> {
                // Looks the list up again instead of reusing items, because the key may have been
                // removed when that list was empty.
                St.prefs.packItems.computeIfAbsent(sid, k -> new ArrayList<>()).addAll(added);
                St.persist(); act.rerender();
            }), Ui.lp(-1, -2));
            box.addView(card, Ui.lp(-1, -2));
        }
    }
}
