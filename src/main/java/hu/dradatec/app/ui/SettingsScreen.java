/*
 * Builds the app's settings page as a menu of groups, each group holding cards of controls. On
 * screens at least 640dp wide, the group list and the chosen group's content sit side by side; on
 * narrower screens, the list and one opened group take turns in the same column. Three static
 * fields (the open group, the last chosen group and whether the CSS variable list is expanded)
 * keep navigation state across rebuilds. Picking a group stores its code and asks the activity to
 * rerender, and render then dispatches through renderGroup to one builder per group. Most controls
 * write straight into the shared St.prefs object, then call either St.persist alone or apply,
 * which also restyles the activity. Accent colour picking, the good-student disclaimer and the
 * variable help list open in bottom sheets or expand in place.
 */
package hu.dradatec.app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Funny;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Apart from the activity reference held by Screen, the screen keeps no per-instance state; its
 * navigation state is in static fields so it survives every rebuild of the view tree.
 */
public final class SettingsScreen extends Screen {
    public SettingsScreen(MainActivity activity) { super(activity); }

    @Override public String title() { return "Beállítások"; }

    // Háttérstílusok: [kulcs, felirat]
    private static final String[][] BG_STYLES = {
            { "flat", "Egyszínű" }, { "glow", "Ragyogás" }, { "dots", "Pöttyös" }, { "grid", "Kockás" },
    };
    // A kártya-stílusok: [kulcs, felirat]
    private static final String[][] CARD_STYLES = {
            { "fill", "Kitöltött" }, { "outline", "Keretes" }, { "glass", "Üveg" },
    };
    // A kezdőlap-elemek kapcsolgatásához: [kulcs, felirat]
    private static final String[][] WIDGET_LABELS = {
            { "avg", "Összesítő számok" }, { "next", "Mai órák" }, { "grades", "Friss jegyek" },
            { "homework", "Házik" }, { "tests", "Számonkérések" }, { "absences", "Hiányzások" },
            { "trend", "Átlag-diagram" }, { "subjects", "Tantárgyi átlagok" },
    };

    /**
     * Shared by every instance. entered() clears it, so each visit starts on the menu in the
     * narrow layout; the wide layout ignores null and falls back to lastGroup.
     */
    private static String group = null;       // a nyitott beállítás-csoport (null = a menü látszik)
    /**
     * Set by open() and never cleared by entered(). The narrow menu highlights the last visited
     * group, and the wide layout preselects it.
     */
    private static String lastGroup = "look"; // szélesben melyik csoport legyen alapból kiválasztva
    /**
     * Flipped only by the header click in customStyle, which changes visibility in place; the
     * stored value lets a later rebuild restore the same expanded or collapsed state.
     */
    private static boolean varsOpen = false;  // az egyedi CSS változó-súgója nyitva van-e (a render újraépítésein túl)

    /**
     * Returning to the screen always shows the group menu first when the layout is narrow.
     */
    @Override public void entered() { group = null; }

    /**
     * In the wide layout, or while the menu itself is showing, this returns false and leaves the
     * back press unhandled here. Otherwise it closes the open group, rebuilds the page and
     * consumes the event.
     */
    @Override public boolean onBack() {
        if (wide() || group == null) return false;
        group = null;
        act.rerenderTop();
        return true;
    }

    // Szélesben (tablet / fektetett telefon) menü + tartalom egymás mellett, különben egymás alatt.
    private boolean wide() { return act.getResources().getConfiguration().screenWidthDp >= 640; }

    // Az oldalsó menü csoportjai: [kód, ikon, cím, leírás]
    private static final String[][] GROUPS = {
            { "look", "🎨", "Megjelenés", "Téma, színek, háttér, betűméret" },
            { "home", "🏠", "Kezdőlap", "Kezdőoldal, widgetek, vicces szöveg" },
            { "grades", "📘", "Jegyek", "Átlag, célátlag, elrejtett tantárgyak" },
            { "notify", "🔔", "Értesítések", "Óra előtti emlékeztető, új jegy, házi" },
            { "css", "🧩", "Egyedi CSS", "Saját színek és méretek" },
            { "account", "🔐", "Fiók és adatok", "Belépés, export, import, kilépés" },
            { "app", "📲", "Frissítések", "Verzió, új verzió keresése" },
            { "dev", "🛠️", "Fejlesztői", "Developer mód, tesztadatok" },
    };

    /**
     * Linear search over GROUPS by code; an unknown code returns the first row ("look"), which
     * matches the default branch of renderGroup. For example, groupOf("xyz") yields the Megjelenés
     * row, so its emoji and title head the page.
     */
    private static String[] groupOf(String code) {
        for (String[] g : GROUPS) if (g[0].equals(code)) return g;
        return GROUPS[0];
    }

    /**
     * Records the code in both fields, so the narrow layout opens it now and the menu keeps it
     * highlighted later, then rebuilds the top screen to show it.
     */
    private void open(String code) { group = code; lastGroup = code; act.rerenderTop(); }

    // A gyökér számára egy beállítás-kapszula.
    private LinearLayout card(LinearLayout root, String title, String meta) {
        LinearLayout c = Ui.card(c(), title, meta);
        // The card is added full width with wrapped height, and the card itself is returned so
        // callers append their rows into it rather than into root.
        root.addView(c, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return c;
    }

    // Beállítás-módosítás utáni teendők: mentés és témaújraalkalmazás.
    private void apply() { St.persist(); act.restyle(); }

    /**
     * Any failure while reading the package info yields an empty string, so the footer and the app
     * group then show the app name with nothing after it.
     */
    private String versionName() {
        try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /**
     * Builds the whole page from scratch on every call, so every control reads its starting value
     * from the prefs at that moment.
     */
    @Override public void render(LinearLayout root) {
        if (wide()) {
            // The wide layout never shows an empty content pane: with no open group it shows the
            // last chosen one, initially "look".
            String active = group != null ? group : lastGroup;
            LinearLayout wrap = Ui.hbox(c(), 16f);
            wrap.setGravity(Gravity.TOP);

            LinearLayout menu = Ui.vbox(c(), 10f);
            menu.addView(menu(active, true), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            menu.addView(footer(), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The menu column has a fixed width of 210dp; the content column added below gets
            // Ui.grow() params and takes the remaining row.
            wrap.addView(menu, Ui.lp(Ui.dp(210), LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout content = Ui.vbox(c(), Theme.gap);
            String[] g = groupOf(active);
            // The heading is the group's emoji, two spaces and its title, taken from the same
            // GROUPS row the menu shows.
            content.addView(Ui.text(c(), g[1] + "  " + g[2], 20f, Theme.text, true),
                    Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            renderGroup(active, content);
            wrap.addView(content, Ui.grow());
            root.addView(wrap, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        // Keskeny: a menü, vagy a kinyitott csoport tartalma.
        if (group == null) {
            // The narrow menu uses the full layout, with descriptions and chevrons, and still
            // highlights the last visited group.
            root.addView(menu(lastGroup, false), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            root.addView(footer(), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }
        String[] g = groupOf(group);
        LinearLayout head = Ui.hbox(c(), 4f);
        // The chevron does the same as onBack: it clears the open group and rebuilds, which brings
        // the menu back.
        head.addView(Ui.iconButton(c(), R.drawable.ic_chevron_left, Theme.text,
                () -> { group = null; act.rerenderTop(); }));
        head.addView(Ui.text(c(), g[1] + "  " + g[2], 20f, Theme.text, true), Ui.grow());
        root.addView(head, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // In the narrow layout the group's cards go straight into root, under the header row.
        renderGroup(group, root);
    }

    /**
     * Builds one clickable row per GROUPS entry. The compact form used in the wide layout drops
     * the description line and the trailing chevron, and uses smaller padding and minimum height
     * (10dp/44dp instead of 12dp/56dp).
     */
    private View menu(String active, boolean compact) {
        LinearLayout box = Ui.vbox(c(), 4f);
        // The corner radius never drops below 12: a theme radius of 6 gives 12, and one of 20
        // gives 20.
        float r = Math.max(12f, Theme.radius);
        for (String[] g : GROUPS) {
            boolean sel = g[0].equals(active);
            LinearLayout item = Ui.hbox(c(), 12f);
            // Only the active row is filled with the accent colour; its texts and chevron switch
            // to onAccent so they stay readable on that fill.
            item.setBackground(Ui.ripple(Ui.shape(sel ? Theme.accent : Color.TRANSPARENT, r), r));
            int pv = Ui.dp(compact ? 10 : 12);
            item.setPadding(Ui.dp(14), pv, Ui.dp(12), pv);
            item.setMinimumHeight(Ui.dp(compact ? 44 : 56));
            TextView emoji = Ui.text(c(), g[1], 18f, Theme.text, false);
            item.addView(emoji, Ui.lp(Ui.dp(26), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout labels = Ui.vbox(c(), 2f);
            TextView t1 = Ui.text(c(), g[2], 15f, sel ? Theme.onAccent : Theme.text, true);
            t1.setSingleLine(true);
            t1.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(t1, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if (!compact) labels.addView(Ui.text(c(), g[3], 12f, sel ? Theme.withAlpha(Theme.onAccent, 0.8f) : Theme.muted, false),
                    Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            item.addView(labels, Ui.grow());
            if (!compact) item.addView(Ui.icon(c(), R.drawable.ic_chevron_right,
                    sel ? Theme.onAccent : Theme.muted, 20f));
            // A click opens the group and rebuilds the page, so the highlight moves by rebuilding,
            // not by restyling rows in place.
            item.setOnClickListener(v -> open(g[0]));
            box.addView(item, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return box;
    }

    private View footer() {
        // The version name comes from the package manager at each render, and is empty if that
        // lookup fails.
        TextView t = Ui.small(c(), "Minden automatikusan mentődik · ZsírKréta " + versionName());
        t.setPadding(Ui.dp(14), Ui.dp(4), Ui.dp(14), 0);
        return t;
    }

    // A kiválasztott csoport szekciói; ismeretlen kódnál a Megjelenés.
    private void renderGroup(String code, LinearLayout root) {
        // Each branch reads and writes this same Prefs object, St.prefs as it is at render time.
        Prefs p = St.prefs;
        switch (code) {
            case "look": look(root, p); break;
            case "home": home(root, p); break;
            case "grades": grades(root, p); break;
            // The notification group is made entirely of NotifyCard views built from the activity;
            // none of its settings are wired here.
            case "notify":
                root.addView(NotifyCard.lessons(act), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                root.addView(NotifyCard.settings(act), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                break;
            // Only the CSS group wraps its controls in a card made here; the others add their own
            // cards.
            case "css": customStyle(card(root, "Egyedi CSS", "saját kinézet, csak nálad"), p); break;
            case "account": account(root, p); break;
            case "app":
                // The update card comes first, with a small version line below it.
                root.addView(new UpdateCard(act, false), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                root.addView(Ui.small(c(), "ZsírKréta " + versionName() + " · telefonos változat"),
                        Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                break;
            case "dev": dev(root, p); break;
            // Unknown codes fall back to the appearance group, in line with groupOf.
            default: look(root, p); break;
        }
    }

    // ---------- Megjelenés ----------
    private void look(LinearLayout root, Prefs p) {
        // Téma + színek
        LinearLayout c = card(root, "Téma és színek", null);
        c.addView(Ui.small(c(), "Téma"), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Ui.seg receives parallel value and label arrays. Picking a value stores it and calls
        // apply, so the theme is saved and restyled at once.
        c.addView(Ui.seg(c(), new String[]{ "auto", "dark", "light", "amoled" },
                new String[]{ "Auto", "Sötét", "Világos", "AMOLED" }, p.theme, v -> { p.theme = v; apply(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(Ui.small(c(), "Színtéma (a háttér és a kártyák színe; a kiemelő szín bármelyikhez párosítható)"),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Palettes and accent colours are separate choices; a palette pick leaves p.accent as it
        // is.
        c.addView(palettes(p), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(Ui.small(c(), "Kiemelő szín"), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(swatches(p), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Háttér + kártyák
        LinearLayout bgCard = card(root, "Háttér és kártyák", null);
        bgCard.addView(Ui.small(c(), "Háttér"), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Background and card styles use the local seg helper, which splits the [key, label] pairs
        // of BG_STYLES and CARD_STYLES.
        bgCard.addView(seg(BG_STYLES, p.bgStyle, v -> { p.bgStyle = v; apply(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bgCard.addView(Ui.small(c(), "Kártyák (az Üveg a Ragyogás vagy minta háttérrel mutat a legjobban)"),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bgCard.addView(seg(CARD_STYLES, p.cardStyle, v -> { p.cardStyle = v; apply(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Méretek
        LinearLayout size = card(root, "Méretek", null);
        size.addView(Ui.small(c(), "Sűrűség"), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Density works like the theme selector: the value is stored, then apply persists and
        // restyles.
        size.addView(Ui.seg(c(), new String[]{ "compact", "normal", "cozy" },
                new String[]{ "Tömör", "Normál", "Tágas" }, p.density, v -> { p.density = v; apply(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The stored scale is passed through Ui.snap with the same bounds and step the slider
        // uses, so the label and the slider start from the same value.
        float scale = Ui.snap(0.85f, 1.3f, 0.05f, (float) p.fontScale);
        TextView fontLabel = Ui.small(c(), "Betűméret (" + Math.round(scale * 100) + "%)");
        size.addView(fontLabel, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The first callback only rewrites the percentage label. The second stores the scale
        // rounded to two decimals and applies it; for example 1.0499999 gives round(104.99999) =
        // 105, stored as 1.05.
        size.addView(Ui.slider(c(), 0.85f, 1.3f, 0.05f, scale,
                v -> fontLabel.setText("Betűméret (" + Math.round(v * 100) + "%)"),
                v -> { p.fontScale = Math.round(v * 100) / 100.0; apply(); }));
        // The label uses the stored radius as is, while the slider below allows only 0 to 28 in
        // whole steps.
        TextView radiusLabel = Ui.small(c(), "Lekerekítés (" + p.radius + "px)");
        size.addView(radiusLabel, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // As with font size, the first callback updates the label and the second stores the
        // rounded integer and restyles.
        size.addView(Ui.slider(c(), 0f, 28f, 1f, p.radius,
                v -> radiusLabel.setText("Lekerekítés (" + Math.round(v) + "px)"),
                v -> { p.radius = Math.round(v); apply(); }));
    }

    // ---------- Kezdőlap ----------
    private void home(LinearLayout root, Prefs p) {
        LinearLayout start = card(root, "Indulás", null);
        // keys and labels are parallel lists. indexOf returns -1 for a start view missing from
        // keys, and Math.max turns that into index 0, so the selector then shows Kezdőlap. This
        // choice and the switches below only persist, with no restyle, because they do not change
        // the look.
        List<String> keys = Arrays.asList("dashboard", "grades", "stats", "timetable", "homework");
        List<String> labels = Arrays.asList("Kezdőlap", "Jegyek", "Statisztika", "Órarend", "Házi");
        start.addView(Ui.field(c(), "Kezdőoldal (ez nyílik meg indításkor)",
                Ui.select(c(), labels, Math.max(0, keys.indexOf(p.startView)),
                        i -> { p.startView = keys.get(i); St.persist(); })),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Vicces szöveg a kezdőlapon.
        start.addView(Ui.switchRow(c(), "Vicces szöveg a kezdőlapon (a holnapi órák alapján)",
                p.funnyQuips, b -> { p.funnyQuips = b; St.persist(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Kezdőlap-elemek ki-be kapcsolgatása, a Prefs.WIDGETS sorrendjében.
        LinearLayout widgets = card(root, "Kezdőlap elemei", "ki-be kapcsolhatók");
        // Each switch starts from whether its key is currently in p.widgets.
        for (String[] w : WIDGET_LABELS) {
            // The list is rebuilt in Prefs.WIDGETS order rather than edited. The toggled key
            // follows the new switch state and every other key keeps its current membership, so
            // the order stays canonical, duplicates disappear, and keys missing from Prefs.WIDGETS
            // are dropped.
            widgets.addView(Ui.switchRow(c(), w[1], p.widgets.contains(w[0]), b -> {
                List<String> nw = new ArrayList<String>();
                for (String k : Prefs.WIDGETS)
                    if ((k.equals(w[0])) ? b : p.widgets.contains(k)) nw.add(k);
                p.widgets = nw;
                St.persist();
            }), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    // ---------- Jegyek ----------
    private void grades(LinearLayout root, Prefs p) {
        LinearLayout avg = card(root, "Átlag", null);
        // The weighting switch only persists; it does not restyle.
        avg.addView(Ui.switchRow(c(), "Súlyozott átlag (a KRÉTA súlyai szerint)", p.weighted,
                b -> { p.weighted = b; St.persist(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The field starts with the stored target average, formatted by Fmt.num.
        EditText target = Ui.numberInput(c(), "", Fmt.num(p.targetAvg));
        // The value is validated only when the field loses focus. Unparseable text becomes 4.5;
        // anything else is clamped to 1..5, so "6" becomes 5 and "0.5" becomes 1. The field is
        // then rewritten with the stored value, so it always shows what was saved.
        target.setOnFocusChangeListener((vw, hasFocus) -> {
            if (hasFocus) return;
            Double n = Fmt.parse(target.getText().toString());
            p.targetAvg = n == null ? 4.5 : Math.min(5, Math.max(1, n));
            target.setText(Fmt.num(p.targetAvg));
            St.persist();
        });
        avg.addView(Ui.field(c(), "Célátlag", target), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout hidden = card(root, "Elrejtett tantárgyak", "kiesnek az átlagból");
        Ui.Flow hf = Ui.flow(c(), 8f);
        // With no subjects loaded, the flow holds only a placeholder line, and the loop below adds
        // nothing.
        List<String> subjects = St.allSubjects();
        if (subjects.isEmpty()) hf.addView(Ui.small(c(), "Még nincs betöltött tantárgy"));
        for (String subject : subjects) {
            LinearLayout chip = Ui.hbox(c(), 2f);
            chip.setBackground(Ui.shape(Theme.surface2, 20f, Theme.border, 1));
            chip.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(12), Ui.dp(2));
            // The contains check keeps hiddenSubjects free of duplicates when a box is checked
            // again. Unchecking removes the entry, and both cases persist at once.
            chip.addView(Ui.check(c(), p.hiddenSubjects.contains(subject), b -> {
                if (b) { if (!p.hiddenSubjects.contains(subject)) p.hiddenSubjects.add(subject); }
                else p.hiddenSubjects.remove(subject);
                St.persist();
            }));
            // The chip shows the display name from St.subjName, while the raw subject value is
            // what gets stored in hiddenSubjects.
            chip.addView(Ui.text(c(), St.subjName(subject), 13f, Theme.muted, true));
            hf.addView(chip);
        }
        hidden.addView(hf, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Jótanuló mód
        LinearLayout student = card(root, "Jótanuló mód", "\uD83C\uDF93");
        // Turning the mode off takes effect at once and rebuilds. Turning it on does not set the
        // flag here; it only opens the disclaimer, whose cancel paths rebuild the page so the
        // switch falls back to the still-false pref.
        student.addView(Ui.switchRow(c(), "Jótanuló mód: minden jegy 5-ös", p.goodStudent, b -> {
            if (!b) { p.goodStudent = false; St.persist(); act.rerender(); return; }
            askDisclaimer();
        }), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        student.addView(Ui.small(c(), "Csak a te kijelződön látszik így, a KRÉTA-ban a jegyek nem változnak. Bekapcsoláskor el kell fogadnod egy nyilatkozatot."),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // ---------- Developer ----------
    private void dev(LinearLayout root, Prefs p) {
        LinearLayout c = card(root, "Developer mód", "fejlesztői eszközök");
        // Turning developer mode off also clears both fill flags, so they cannot stay active while
        // hidden. The rebuild is needed because the rest of this card depends on devMode.
        c.addView(Ui.switchRow(c(), "Developer mód bekapcsolása", p.devMode, b -> {
            p.devMode = b;
            if (!b) { p.devFillLessons = false; p.devFillTimetable = false; }
            St.persist();
            act.rerender();
        }), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // While developer mode is off, the card holds only the switch and a description, and the
        // tools below are never built.
        if (!p.devMode) {
            c.addView(Ui.small(c(), "Tesztadatok, a háttér-lekérés gyakorisága és más, fejlesztéshez való beállítások."),
                    Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            return;
        }

        // Háttér-lekérdezési időköz
        c.addView(NotifyCard.devInterval(act), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(Ui.switchRow(c(), "Táska: ha holnap nincs óra, véletlen órákkal töltse fel", p.devFillLessons,
                b -> { p.devFillLessons = b; St.persist(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(Ui.switchRow(c(), "Órarend: az üres tanítási napokat töltse fel teszt órákkal", p.devFillTimetable,
                b -> { p.devFillTimetable = b; St.persist(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout tools = Ui.hbox(c(), 10f);
        tools.addView(Ui.button(c(), "+ Teszt házi holnapra", 0, () -> {
            List<String> subjects = St.allSubjects();
            // Test homework needs a loaded subject; without one, the button only shows a toast.
            if (subjects.isEmpty()) { act.toast("Nincs betöltött tantárgy"); return; }
            // Math.random() * size lies in [0, size), and the cast floors it, so the index is
            // always valid: with 5 subjects, 0.93 gives 4.
            String subject = subjects.get((int) (Math.random() * subjects.size()));
            // The id is "t" followed by the current millisecond time in base 36. The due date is
            // tomorrow in ISO form, the page number runs from 1 to 40, and the "[teszt]" prefix is
            // what the delete button looks for.
            p.myHomework.add(new Models.Plan("t" + Long.toString(System.currentTimeMillis(), 36),
                    subject, Dt.iso(LocalDate.now().plusDays(1)),
                    "[teszt] Gyakorló feladatok " + ((int) (Math.random() * 40) + 1) + ". oldal", false));
            St.persist();
            act.toast("Teszt házi hozzáadva: " + St.subjName(subject));
        }), Ui.grow());
        tools.addView(Ui.button(c(), "Teszt házik törlése", 2, () -> {
            // Deletion matches on the "[teszt]" body prefix alone, so it removes every homework
            // entry whose text starts that way.
            p.myHomework.removeIf(h -> h.body.startsWith("[teszt]"));
            St.persist();
            act.toast("Teszt házik törölve");
        }), Ui.grow());
        c.addView(tools, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        c.addView(Ui.small(c(), "A teszt házi egy véletlen tantárgyhoz kerül, holnapi határidővel (saját házik közé, „[teszt]” előtaggal)."),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // ---------- Segédek ----------

    private View seg(String[][] options, String current, Consumer<String> onChange) {
        // Splits the [key, label] rows into the two parallel arrays Ui.seg expects, keeping their
        // order.
        String[] vals = new String[options.length], labels = new String[options.length];
        for (int i = 0; i < options.length; i++) { vals[i] = options[i][0]; labels[i] = options[i][1]; }
        return Ui.seg(c(), vals, labels, current, onChange);
    }

    private View palettes(Prefs p) {
        LinearLayout col = Ui.vbox(c(), 10f);
        Ui.Flow row = Ui.flow(c(), 8f);
        // Each swatch is a diagonal gradient from pl[bg] to pl[bg + 3], giving indexes 3 to 6 in
        // dark mode and 17 to 20 in light mode, outlined in pl[2]. Every palette row must hold
        // parseable colour strings at these indexes, or Color.parseColor throws.
        int bg = Theme.dark ? 3 : 17; // a sötét háttér a 3., a világos a 17. index
        for (String[] pl : Theme.PALETTES) {
            // The selected pill gets the soft accent fill, a 2px accent border and bold text; the
            // others get a 1px border.
            boolean sel = pl[0].equals(p.palette);
            LinearLayout pill = Ui.hbox(c(), 8f);
            pill.setPadding(Ui.dp(8), Ui.dp(7), Ui.dp(12), Ui.dp(7));
            pill.setBackground(Ui.ripple(
                    Ui.shape(sel ? Theme.accentSoft : Theme.surface2, 14f,
                            sel ? Theme.accent : Theme.border, sel ? 2f : 1f), 14f));
            View swatch = new View(c());
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{ Color.parseColor(pl[bg]), Color.parseColor(pl[bg + 3]) });
            g.setCornerRadius(Ui.dp(8));
            g.setStroke(Ui.dp(2), Color.parseColor(pl[2]));
            swatch.setBackground(g);
            pill.addView(swatch, Ui.lp(Ui.dp(26), Ui.dp(26)));
            pill.addView(Ui.text(c(), pl[1], 13f, Theme.text, sel));
            // Picking a palette changes only p.palette and keeps the current accent.
            pill.setOnClickListener(v -> { p.palette = pl[0]; apply(); });
            row.addView(pill);
        }
        col.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(Ui.smallButton(c(), "🎲 Véletlen párosítás", 0, () -> {
            // Chooses a random palette. Half the time the accent becomes that palette's own pl[2]
            // colour, the same one the "Témához illő" button uses; otherwise it is a random entry
            // from SWATCHES.
            String[] pick = Theme.PALETTES[(int) (Math.random() * Theme.PALETTES.length)];
            p.palette = pick[0];
            p.accent = Math.random() < 0.5 ? pick[2] : Theme.SWATCHES[(int) (Math.random() * Theme.SWATCHES.length)];
            apply();
        }), Ui.lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return col;
    }

    private View swatches(Prefs p) {
        Ui.Flow row = Ui.flow(c(), 10f);
        // Each hex string is parsed once for the fill and kept as is for the click handler, which
        // stores it unchanged as the accent.
        for (String hex : Theme.SWATCHES) {
            int color = Color.parseColor(hex);
            View s = new View(c());
            // The comparison ignores case, so a stored "#FF5500" still marks the "#ff5500" swatch;
            // the custom picker writes lowercase hex.
            boolean sel = hex.equalsIgnoreCase(p.accent);
            GradientDrawable d = Ui.shape(color, 20f);
            if (sel) d.setStroke(Ui.dp(3), Theme.text);
            s.setBackground(d);
            s.setLayoutParams(new ViewGroup.LayoutParams(Ui.dp(40), Ui.dp(40)));
            s.setOnClickListener(v -> { p.accent = hex; apply(); });
            row.addView(s);
        }
        TextView own = Ui.text(c(), "Saját szín…", 13f, Theme.text, true);
        own.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 20f, Theme.border, 1), 20f));
        own.setGravity(Gravity.CENTER);
        own.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        // The custom colour opens a sheet and changes nothing until its apply button is pressed.
        own.setOnClickListener(v -> colorPicker(p));
        row.addView(own);
        // A választott témához illő kiemelő szín
        String[] pl = Theme.palette(p.palette);
        TextView pair = Ui.text(c(), "● Témához illő", 13f, Theme.text, true);
        pair.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 20f, Color.parseColor(pl[2]), 2f), 20f));
        pair.setGravity(Gravity.CENTER);
        pair.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        pair.setOnClickListener(v -> { p.accent = pl[2]; apply(); });
        row.addView(pair);
        return row;
    }

    /**
     * The three sliders and the refresh runnable share one hsv array through their closures. The
     * starting colour is the stored accent, or Theme.accent when that cannot be parsed.
     */
    private void colorPicker(Prefs p) {
        Ui.Sheet sheet = Ui.sheet(c(), "Saját kiemelő szín");
        float[] hsv = new float[3];
        Color.colorToHSV(Theme.parseColor(p.accent, Theme.accent), hsv);
        View preview = new View(c());
        preview.setLayoutParams(Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(56)));
        TextView hexLabel = Ui.bold(c(), "");
        Runnable refresh = () -> {
            // Rebuilds the preview and the hex label from the current hsv values.
            int c = Color.HSVToColor(hsv);
            preview.setBackground(Ui.shape(c, 16f));
            // Masking with 0xffffff drops the alpha byte, so 0xFFFF5500 prints as "#ff5500".
            hexLabel.setText(String.format("#%06x", c & 0xffffff));
        };
        sheet.body.addView(preview);
        sheet.body.addView(hexLabel);
        sheet.body.addView(Ui.small(c(), "Árnyalat"));
        sheet.body.addView(Ui.slider(c(), 0f, 360f, 1f, hsv[0], v -> { hsv[0] = v; refresh.run(); }, null));
        sheet.body.addView(Ui.small(c(), "Telítettség"));
        // Saturation and brightness sliders start no lower than 0.2 and 0.3, their lower bounds.
        sheet.body.addView(Ui.slider(c(), 0.2f, 1f, 0.01f, Math.max(0.2f, hsv[1]), v -> { hsv[1] = v; refresh.run(); }, null));
        sheet.body.addView(Ui.small(c(), "Fényerő"));
        sheet.body.addView(Ui.slider(c(), 0.3f, 1f, 0.01f, Math.max(0.3f, hsv[2]), v -> { hsv[2] = v; refresh.run(); }, null));
        // Runs refresh once so the preview and the label are filled before the sheet is shown.
        refresh.run();
        sheet.body.addView(Ui.button(c(), "Alkalmaz", 1, () -> {
            // The accent is written only here, in the same "#rrggbb" format as the label. Closing
            // the sheet any other way leaves p.accent unchanged.
            p.accent = String.format("#%06x", Color.HSVToColor(hsv) & 0xffffff);
            sheet.dismiss();
            apply();
        }), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sheet.show();
    }

    private void customStyle(LinearLayout root, Prefs p) {
        root.addView(Ui.small(c(), "A webes CSS helyett itt a téma változóit állíthatod (pl. --accent: #ff5500;). A szelektorokat (.card { … }) natív alkalmazásban nem lehet értelmezni, ezeket figyelmen kívül hagyja."),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.Flow tools = Ui.flow(c(), 8f);
        // The text area starts with the stored customCss, and the placeholder shows the expected
        // "--name: value;" form.
        EditText css = Ui.textArea(c(), "pl.\n--accent: #ff5500;\n--radius: 6px;", p.customCss, 5);
        css.setTypeface(Typeface.MONOSPACE);
        css.setTextSize(13f);
        css.setHorizontallyScrolling(false);
        css.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextView status = Ui.small(c(), "");
        Runnable analyse = () -> status.setText(recognised(css.getText().toString()));
        // Every edit is stored and persisted at once and the status line is refreshed, but nothing
        // is restyled until the Alkalmaz button calls apply.
        Ui.onText(css, v -> { p.customCss = v; St.persist(); analyse.run(); });
        for (Map.Entry<String, String> preset : Theme.CSS_PRESETS.entrySet())
            tools.addView(Ui.smallButton(c(), "+ " + preset.getKey(), 0, () -> {
                String current = css.getText().toString();
                // A preset is appended on a new line after the trimmed current text, or alone if
                // the field is empty. For example, "--a: 1;\n\n" plus preset P becomes "--a:
                // 1;\nP".
                css.setText((current.isEmpty() ? "" : current.trim() + "\n") + preset.getValue());
                // Moves the cursor to the end, just past the appended preset.
                css.setSelection(css.getText().length());
            }));
        tools.addView(Ui.smallButton(c(), "Törlés", 2, () -> css.setText("")));
        root.addView(tools, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // A támogatott változók listája, kinyitva kattintásra
        LinearLayout head = Ui.hbox(c(), 8f);
        head.addView(Ui.text(c(), "Változó beszúrása (" + Theme.VARS.length + ")", 13.5f, Theme.accent, true), Ui.grow());
        ImageView arrow = Ui.icon(c(), R.drawable.ic_expand_more, Theme.muted, 22f);
        // The arrow and the list below take their state from the static varsOpen, so a rebuild
        // keeps the list open or closed as the user left it.
        arrow.setRotation(varsOpen ? 180 : 0);
        head.addView(arrow);
        root.addView(head, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout varBox = Ui.vbox(c(), 6f);
        varBox.setVisibility(varsOpen ? View.VISIBLE : View.GONE);
        for (String[] v : Theme.VARS) {
            LinearLayout row = Ui.hbox(c(), 10f);
            row.setBackground(Ui.ripple(Ui.shape(Theme.surface2, 10f), 10f));
            row.setPadding(Ui.dp(12), Ui.dp(9), Ui.dp(12), Ui.dp(9));
            TextView name = Ui.text(c(), v[0], 13f, Theme.text, true);
            name.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            row.addView(name, Ui.lp(Ui.dp(120), LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(Ui.small(c(), v[1]), Ui.grow());
            // Inserts "name: ;" at the cursor, replacing any selection. A newline is added first
            // unless the text before the cursor is empty or already ends with one.
            row.setOnClickListener(vv -> {
                String snippet = v[0] + ": ;";
                // The selection offsets are clamped to at least 0 because getSelectionStart and
                // getSelectionEnd return -1 when the field has no cursor.
                int start = Math.max(0, css.getSelectionStart());
                int end = Math.max(0, css.getSelectionEnd());
                String current = css.getText().toString();
                String before = current.substring(0, Math.min(start, current.length()));
                String pre = before.isEmpty() || before.endsWith("\n") ? "" : "\n";
                String after = current.substring(Math.min(Math.max(start, end), current.length()));
                css.setText(before + pre + snippet + after);
                // Places the cursor just before the semicolon. For example, with "--a: 1;" and the
                // cursor at 7, inserting "--x: ;" gives "--a: 1;\n--x: ;", and the cursor goes to
                // 7 + 1 + 6 − 1 = 13, where ';' stands.
                css.setSelection(before.length() + pre.length() + snippet.length() - 1); // a pontosvessző elé
                css.requestFocus();
            });
            varBox.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Toggling only flips visibility and rotation in place, without a rebuild, so the text
        // field and its focus are kept.
        head.setOnClickListener(vv -> {
            varsOpen = !varsOpen;
            varBox.setVisibility(varsOpen ? View.VISIBLE : View.GONE);
            arrow.setRotation(varsOpen ? 180 : 0);
        });
        root.addView(varBox, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The editor comes after the variable list, then the status line that analyse fills.
        root.addView(css, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(status, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The first analysis runs here, so the status line describes the stored text as soon as
        // the page appears.
        analyse.run();
        // Copies the current text again before apply, which persists and restyles.
        root.addView(Ui.button(c(), "Alkalmaz", 1, () -> { p.customCss = css.getText().toString(); apply(); }),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    // Visszajelzés: a felismert és az érvénytelen változók listája.
    private String recognised(String css) {
        // Known names are Theme.VARS names without their first two characters, the "--", to match
        // the regex group below.
        Set<String> known = new LinkedHashSet<String>();
        for (String[] v : Theme.VARS) known.add(v[0].substring(2));
        List<String> ok = new ArrayList<String>();
        List<String> skipped = new ArrayList<String>();
        // Finds every "--name: value" pair, where the value runs up to the next ';', '{' or '}'.
        // For example, "--accent: #ff5500; --radius: 6px;" yields accent with "#ff5500" and radius
        // with "6px".
        Matcher m = Pattern.compile("--([a-zA-Z0-9-]+)\\s*:\\s*([^;{}]+)").matcher(css);
        while (m.find()) {
            // Names are lowercased, so "--Accent" is checked and reported as "--accent"; a
            // variable written twice is listed twice.
            String name = m.group(1).toLowerCase();
            String value = m.group(2).trim();
            // These four names need a value that starts with a number ("6px" and ".5" pass, "px"
            // does not); every other known name needs a value Theme.parseColorOrNull accepts.
            // Unknown names always land in the invalid list.
            boolean dimension = name.equals("radius") || name.equals("card-alpha")
                    || name.equals("border-width") || name.equals("kpi-scale");
            boolean usable = known.contains(name)
                    && (dimension ? value.matches("^-?\\d*\\.?\\d+.*") : Theme.parseColorOrNull(value) != null);
            (usable ? ok : skipped).add("--" + name);
        }
        // With no matches at all, a hint is returned instead of an empty line.
        if (ok.isEmpty() && skipped.isEmpty()) return "Még nincs felismert változó.";
        StringBuilder out = new StringBuilder();
        if (!ok.isEmpty()) out.append("Felismert: ").append(String.join(", ", ok));
        // Both lists are joined with ", ", and a "·" separates the two parts only when both are
        // non-empty.
        if (!skipped.isEmpty()) {
            if (!ok.isEmpty()) out.append(" · ");
            out.append("Nem érvényes: ").append(String.join(", ", skipped));
        }
        return out.toString();
    }

    private void askDisclaimer() {
        Ui.Sheet sheet = Ui.sheet(c(), "🎓 Jótanuló mód");
        // The disclaimer text comes from Funny.randomDisclaimer, so it can change between
        // openings.
        TextView text = Ui.body(c(), Funny.randomDisclaimer(c()));
        sheet.body.addView(text, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A one-element array lets the switch callback reach the confirm button, which is created
        // after it. Java lambdas can only capture effectively final variables, and by the time the
        // user flips the switch, the slot is filled.
        TextView[] confirm = new TextView[1];
        sheet.body.addView(Ui.switchRow(c(), "Elolvastam, és elfogadom", false, b -> {
            confirm[0].setEnabled(b);
            confirm[0].setAlpha(b ? 1f : 0.5f);
        }), Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout row = Ui.hbox(c(), 10f);
        // Cancelling rebuilds the page, so the good-student switch returns to the stored false
        // value.
        row.addView(Ui.button(c(), "Mégsem", 0, () -> { sheet.dismiss(); act.rerender(); }), Ui.grow());
        confirm[0] = Ui.button(c(), "Bekapcsolom", 1, () -> {
            // Writes through St.prefs at confirm time, not through a captured Prefs.
            St.prefs.goodStudent = true;
            St.persist();
            sheet.dismiss();
            act.rerender();
            act.toast("Jótanuló mód bekapcsolva 🎉");
        });
        // The confirm button starts disabled and dimmed, and becomes usable only once the
        // acceptance switch is on.
        confirm[0].setEnabled(false);
        confirm[0].setAlpha(0.5f);
        row.addView(confirm[0], Ui.grow());
        sheet.body.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Dismissing the sheet by cancelling also rebuilds, for the same reason as Mégsem.
        sheet.dlg.setOnCancelListener(d -> act.rerender());
        sheet.show();
    }

    private void account(LinearLayout root, Prefs p) {
        // With no stored account, the card skips the account line but still shows the notice and
        // both buttons.
        Store.Account account = Store.account();
        LinearLayout acc = card(root, "Fiók", null);
        if (account != null) {
            LinearLayout line = Ui.item(c());
            LinearLayout texts = Ui.vbox(c(), 2f);
            // A demo account is always shown as "Teszt fiók". Otherwise the stored name is shown,
            // or "Bejelentkezve" when the name is empty.
            texts.addView(Ui.bold(c(), account.demo ? "Teszt fiók"
                    : (account.name.isEmpty() ? "Bejelentkezve" : account.name)),
                    Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // For real accounts the second line is the institution, followed by " · username" only
            // when a username is set.
            texts.addView(Ui.small(c(), account.demo ? "véletlen adatokkal, a KRÉTA-hoz nem kapcsolódik"
                    : (account.inst + (account.username.isEmpty() ? "" : " · " + account.username))),
                    Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            line.addView(texts, Ui.grow());
            line.addView(Ui.chip(c(), "ez az eszköz", 1));
            acc.addView(line, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        acc.addView(Ui.small(c(), "A jelszavad nincs eltárolva. A megújító tokent titkosítva tároljuk a készüléken (Android Keystore), ezért nem kell újra belépned. Semmilyen adat nem hagyja el a telefont a KRÉTA-kapcsolaton kívül."),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout row = Ui.hbox(c(), 10f);
        // Both buttons ask for confirmation first. The warning text depends on whether the account
        // is a demo, and confirming calls act.logout(false).
        row.addView(Ui.button(c(), "Kilépés", 0, () -> Ui.confirm(c(), "Kilépés",
                account != null && account.demo ? "A teszt fiók véletlen adatai a beállításaiddal együtt törlődnek."
                        : "A beállításaid megmaradnak, a tokenek és a letöltött adatok törlődnek.",
                "Kilépés", false, () -> act.logout(false))), Ui.grow());
        // The full delete passes true to act.logout, after a confirmation that warns it cannot be
        // undone.
        row.addView(Ui.button(c(), "Fiók és adatok törlése", 2, () -> Ui.confirm(c(), "Fiók és adatok törlése",
                "Biztosan törlöd a fiókodat és az összes mentett adatot (beállítások, nevek, saját házik, táska)? Ezt nem lehet visszavonni.",
                "Törlés", true, () -> act.logout(true))), Ui.grow());
        acc.addView(row, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout data = card(root, "Beállítások mentése", null);
        data.addView(Ui.small(c(), "Az export a webes és a telefonos ZsírKréta között is cserélhető. Az értesítés-beállítások ehhez a telefonhoz tartoznak, azok nincsenek benne."),
                Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout io = Ui.hbox(c(), 10f);
        // Exports the whole Prefs as JSON through the activity, under a fixed file name.
        io.addView(Ui.button(c(), "Beállítások exportja", 0,
                () -> act.exportText("dradatec-beallitasok.json", p.toJson().toString())), Ui.grow());
        // The imported text is parsed as JSON and merged into a new Prefs, which replaces St.prefs
        // and is persisted, and the page is restyled. If parsing or merging throws, St.prefs is
        // never reassigned and only an error toast appears.
        io.addView(Ui.button(c(), "Import", 0, () -> act.importText(text -> {
            try {
                St.prefs = St.prefs.mergedWith(new JSONObject(text));
                St.persist();
                act.toast("Importálva");
                act.restyle();
            } catch (Exception e) {
                act.toast("Érvénytelen fájl");
            }
        })), Ui.grow());
        data.addView(io, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
