/*
 * Builds a 1080x1920 story image from the student's numeric grades and absences, then lets the
 * user preview, customise, save or share it. open calls collect once, then keeps the theme,
 * caption, name toggle and selected tile keys in mutable holders that its lambdas capture. Every
 * control change reruns one refresh step, which redraws the same preview bitmap through draw. save
 * and share both compress that bitmap to PNG. save writes it to MediaStore on API 29+ and
 * otherwise hands off to share, which writes to the cache and sends it through a FileProvider
 * chooser.
 */
package hu.dradatec.app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.FileProvider;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Fmt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Story méretű (1080x1920) kép az átlagról és a kiválasztott kiemelt eredményekről.
 * Canvas-szal rajzol egy bitmapre, amit az előnézet közvetlenül megjelenít. Mentés PNG-ként
 * a MediaStore Pictures/ZsírKréta mappába (API29+), alatta megosztás share sheet-tel.
 */
public final class StoryDialog {
    private StoryDialog() {}

    /**
     * Every coordinate in draw is an absolute pixel value for this size, so changing W or H means
     * reworking the whole layout.
     */
    private static final int W = 1080, H = 1920;

    /** A story kép háttér + szöveg színei. */
    private static final class ThemeStyle {
        final String name;
        final int[] bg;     // null = az app kiemelő színe, egyszínű háttér
        final int text;
        final int sub;
        final int card;
        final int border;
        ThemeStyle(String name, int[] bg, int text, int sub, int card, int border) {
            this.name = name; this.bg = bg; this.text = text; this.sub = sub;
            this.card = card; this.border = border;
        }
    }

    /**
     * Only "light" and "dark" are matched by name; any other key, including the "accent" that open
     * uses, falls to the colourful default. Light and dark give equal start and end colours, so
     * their gradient draws as a flat fill, and all three set border to 0.
     */
    private static ThemeStyle theme(String key) {
        switch (key) {
            case "light": return new ThemeStyle("Világos",
                    new int[]{0xFFEEF1FA, 0xFFEEF1FA}, Theme.INK, 0xA61D1510, Theme.INK, 0);
            case "dark": return new ThemeStyle("Sötét",
                    new int[]{0xFF221A15, 0xFF221A15}, 0xFFF6EFE6, 0xB8F6EFE6, 0xFF2D231D, 0);
            default: {
                // Színes: az app kiemelő színe a háttér, a szöveg színe az onAccent-hez igazodik.
                boolean inkOnAccent = Theme.onAccent == Theme.INK;
                return new ThemeStyle("Színes",
                        null,
                        inkOnAccent ? Theme.INK : 0xFFFFFFFF,
                        inkOnAccent ? 0xB81D1510 : 0xBFFFFFFF,
                        Theme.INK,
                        0);
            }
        }
    }

    /** Egy kiválasztható story-csempe. */
    private static final class Tile {
        /**
         * key identifies the tile in open's selected set, value is already formatted for drawing,
         * and on decides whether the tile starts selected.
         */
        final String key, icon, value, label;
        final boolean on;
        Tile(String key, String icon, String value, String label, boolean on) {
            this.key = key; this.icon = icon; this.value = value; this.label = label; this.on = on;
        }
    }

    /**
     * avg is a Double and collect treats it as possibly null; count is the number of numeric
     * grades and gates open.
     */
    private static final class Data {
        Double avg;
        int count;
        List<Tile> items = new ArrayList<>();
    }

    /** Összegyűjti az átlagot, a jegyek számát és a lehetséges csempéket. */
    private static Data collect() {
        List<Models.Grade> grades = St.numericGrades();
        List<Models.Absence> absences = St.absences();
        LocalDateTime now = LocalDateTime.now();
        Data d = new Data();
        d.avg = St.avgOf(grades);
        d.count = grades.size();
        // A grade counts as a five only when its value's intValue is 5.
        long fives = grades.stream().filter(g -> g.value.intValue() == 5).count();
        // Subjects without an average are dropped and the rest are sorted by average, highest
        // first, so subs.get(0) is the best subject; the stream sort is stable, so ties keep
        // St.bySubject order.
        List<Models.SubjectAvg> subs = St.bySubject().stream()
                .filter(s -> s.avg != null)
                .sorted((a, b) -> Double.compare(b.avg, a.avg))
                .collect(Collectors.toList());
        List<Models.Grade> recent = new ArrayList<>(), older = new ArrayList<>();
        // A grade 29 days old goes to recent and one 30 days old goes to older; future dates give
        // a negative count and land in recent.
        for (Models.Grade g : grades) (ChronoUnit.DAYS.between(g.date, now) < 30 ? recent : older).add(g);
        Double aOld = St.avgOf(older);
        // delta is the overall average minus the average of grades older than 30 days, i.e. how
        // far the last month moved it. Example: older 4.00 and overall 4.20 gives +0.20. It is
        // null when there are no recent grades or no older average.
        Double delta = (d.avg != null && aOld != null && !recent.isEmpty()) ? (d.avg - aOld) : null;
        int streak = 0, bestStreak = 0;
        // Finds the longest run of adjacent grades of 4 or more in list order; walking backwards
        // does not change the maximum. Values 5,4,2,4,4,5 give bestStreak 3.
        for (int i = grades.size() - 1; i >= 0; i--) {
            streak = grades.get(i).value.intValue() >= 4 ? streak + 1 : 0;
            bestStreak = Math.max(bestStreak, streak);
        }
        // Counts only absences that have neither the ok nor the na flag; the "abs" tile appears
        // only when this is zero.
        long missed = absences.stream().filter(a -> !a.ok && !a.na).count();
        long good = subs.stream().filter(s -> s.avg >= 4.5).count();

        // The order of these adds fixes both the chip order and the drawing order. At most six
        // tiles start on, since count starts off, so the default selection fits the six-tile cap
        // in open.
        if (fives > 0) d.items.add(new Tile("fives", "⭐", String.valueOf(fives), "ötös jegy", true));
        if (!subs.isEmpty()) d.items.add(new Tile("best", "🏆", Fmt.f2(subs.get(0).avg),
                "legjobb tárgy: " + St.subjName(subs.get(0).subject), true));
        if (bestStreak > 0) d.items.add(new Tile("streak", "🔥", String.valueOf(bestStreak),
                "4–5-ös jegy egymás után", bestStreak >= 3));
        // Negative values get the Unicode minus sign and zero shows "+"; only a rise above 0.005
        // is preselected.
        if (delta != null) d.items.add(new Tile("delta", "📈",
                (delta >= 0 ? "+" : "−") + Fmt.f2(Math.abs(delta)),
                "átlag az elmúlt 30 napban", delta > 0.005));
        if (good > 0) d.items.add(new Tile("good", "💪", String.valueOf(good),
                "tantárgy 4,5 felett", true));
        if (missed == 0) d.items.add(new Tile("abs", "✅", "0", "igazolatlan mulasztás", true));
        if (!grades.isEmpty()) d.items.add(new Tile("count", "📚", String.valueOf(grades.size()),
                "érdemjegy eddig", false));
        return d;
    }

    /**
     * Tile colours, filtered in draw against the background start colour and cycled by tile index.
     */
    private static final int[] HL = {0xFFFFE14D, 0xFF5CC8FF, 0xFFFF5FA2, 0xFF45E3A0,
            0xFFFF9F43, 0xFFB79CFF};

    /**
     * Each call returns a new anti-aliased Paint; non-bold text uses sans-serif-medium rather than
     * the default face.
     */
    private static Paint p(int color, float size, boolean bold, Paint.Align align) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(align);
        return paint;
    }

    /** Addig csökkenti a betűméretet, amíg a szöveg belefér a megadott szélességbe. */
    private static void fit(Paint paint, String text, float maxWidth, float startSize) {
        float size = startSize;
        // Shrinks in steps of 2 until the text fits or the next size would be 20. Starting at 92,
        // the smallest size applied is 22, and text still wider than that stays at 22.
        do { paint.setTextSize(size); size -= 2; } while (paint.measureText(text) > maxWidth && size > 20);
    }

    /** Szóhatáros törés Canvas-ra, max {@code maxLines} sorba (a legutolsó "…"-ra vágva). */
    private static void wrap(Canvas canvas, Paint paint, String text, float x, float y,
                             float maxWidth, float lineHeight, int maxLines) {
        // Splits on single spaces. A word wider than maxWidth on its own stays unbroken on its own
        // line, because a line is only closed when cur is non-empty.
        String[] words = text.split(" ");
        List<String> lines = new ArrayList<>();
        String cur = "";
        for (String w : words) {
            String next = cur.isEmpty() ? w : cur + " " + w;
            if (paint.measureText(next) > maxWidth && !cur.isEmpty()) { lines.add(cur); cur = w; }
            else cur = next;
        }
        lines.add(cur);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            // The ellipsis is added only when lines were cut off, and it is appended to the last
            // shown line as it stands.
            if (i == maxLines - 1 && lines.size() > maxLines) line += "…";
            canvas.drawText(line, x, y + i * lineHeight, paint);
        }
    }

    /** Layout: 1080x1920, háttér + logó + átlag + csempék + felirat. */
    static void draw(Context ctx, Bitmap bitmap, String themeKey, String name,
                     String caption, Double avg, int count, List<Tile> chosen) {
        // Paints straight onto the caller's bitmap, so open clears it before each call.
        Canvas canvas = new Canvas(bitmap);
        ThemeStyle th = theme(themeKey);
        // A háttér kezdőszíne; a kiemelő paletta is ehhez mér.
        int accent = Theme.accent;
        int accentEnd;
        // For the colourful theme, start and end are both Theme.accent, so the fill is flat.
        // accent is then reused as the reference colour for the tile palette.
        if (th.bg == null) {
            accentEnd = accent;
        } else {
            accent = th.bg[0];
            accentEnd = th.bg[1];
        }

        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the top-left corner to (648, 1920), and CLAMP holds the end
        // colour beyond it.
        bg.setShader(new LinearGradient(0, 0, W * 0.6f, H, accent, accentEnd, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, bg);

        // Logó: a vektoros ic_logo a bitmapre rajzolva, árnyékos lekerekített alapon.
        Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mark.setColor(0xFFFFE14D);
        mark.setShadowLayer(40, 0, 14, 0x4D000000);
        // A 156 px yellow rounded square sits 2 px inside the 160 px logo bounds, at x 460..620
        // and y 250..410, so the shadowed base frames the logo.
        canvas.drawRoundRect(new RectF(W / 2f - 78, 252f, W / 2f + 78, 408f), 36f, 36f, mark);
        Drawable logo = AppCompatResources.getDrawable(ctx, R.drawable.ic_logo);
        int lx = W / 2 - 80, ly = 250;
        logo.setBounds(lx, ly, lx + 160, ly + 160);
        logo.draw(canvas);

        canvas.drawText("ZsírKréta", W / 2f, 490, p(th.text, 58, true, Paint.Align.CENTER));
        // An empty name gives the generic heading; open passes "" whenever the name switch is off.
        canvas.drawText(name.isEmpty() ? "Erre vagyok büszke" : name + " ezzel büszkélkedhet",
                W / 2f, 580, p(th.sub, 44, false, Paint.Align.CENTER));

        // Fő kártya: az átlag
        Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
        card.setColor(th.card);
        // The card spans x 80..1000 and y 620..950, with the average on baseline 820 and its
        // subtitle on 900.
        canvas.drawRoundRect(new RectF(80, 620, W - 80, 950), 56f, 56f, card);
        canvas.drawText(Fmt.f2(avg), W / 2f, 820, p(0xFFFFE14D, 200, true, Paint.Align.CENTER));
        canvas.drawText("átlag, " + count + " jegy alapján", W / 2f, 900,
                p(0xC7F6EFE6, 40, false, Paint.Align.CENTER));

        // Kiemelő paletta: csak a háttér kezdőszínétől eléggé eltérő színek.
        List<Integer> colors = new ArrayList<>();
        for (int c : HL) {
            // Keeps a colour only when its squared RGB distance from accent is above 4900. Against
            // 0xFFEEF1FA, yellow gives 17²+16²+173² = 30474 and is kept, while yellow against
            // itself gives 0 and is dropped.
            int rd = Color.red(c) - Color.red(accent), gd = Color.green(c) - Color.green(accent), bd = Color.blue(c) - Color.blue(accent);
            if (rd * rd + gd * gd + bd * bd > 70 * 70) colors.add(c);
        }
        // The fallback means the modulo in the tile loop never divides by zero.
        if (colors.isEmpty()) colors.add(Theme.INK);

        for (int i = 0; i < chosen.size(); i++) {
            Tile tile = chosen.get(i);
            // Two columns at x 80 and 560 with rows 228 px apart from y 990; tiles are 440x200,
            // leaving 40 px and 28 px gaps. Six tiles end at y 1646.
            float x = 80 + (i % 2) * 480, y = 990 + (i / 2) * 228;
            Paint tileBg = new Paint(Paint.ANTI_ALIAS_FLAG);
            tileBg.setColor(colors.get(i % colors.size()));
            canvas.drawRoundRect(new RectF(x, y, x + 440, y + 200), 40f, 40f, tileBg);
            canvas.drawText(tile.icon, x + 32, y + 100, p(Theme.INK, 64, false, Paint.Align.LEFT));
            Paint valuePaint = p(Theme.INK, 92, true, Paint.Align.LEFT);
            // The value is shrunk to fit the 250 px between its left edge and the tile's right
            // edge.
            fit(valuePaint, tile.value, 250, 92);
            canvas.drawText(tile.value, x + 130, y + 104, valuePaint);
            // Labels wrap within the tile's 376 px inner width on at most two lines, 34 px apart.
            wrap(canvas, p(0xC71D1510, 30, false, Paint.Align.LEFT), tile.label,
                    x + 32, y + 150, 440 - 64, 34, 2);
        }

        float rows = (float) Math.ceil(chosen.size() / 2f);
        // Clamps the caption baseline area to 1500..1640. Two or four tiles give 1248 or 1476,
        // raised to 1500; five or six give 1704, lowered to 1640.
        int bottomY = Math.min(1640, Math.max((int) (1020 + rows * 228), 1500));
        canvas.drawText(caption, W / 2f, bottomY + 40, p(th.text, 46, true, Paint.Align.CENTER));
        canvas.drawText("Jegyek, órarend, statisztikák egy helyen", W / 2f, bottomY + 92,
                p(th.sub, 34, false, Paint.Align.CENTER));
    }

    /** Megnyitja a story-panelt: élő előnézet + stílusválasztó + csempekapcsolók + név ki/be + mentés/megosztás. */
    public static void open(MainActivity act) {
        // Statistics are collected once, so the sheet does not reflect grades that change while it
        // is open.
        Data data = collect();
        if (data.count == 0) { act.toast("Még nincs jegy, amiből képet lehetne csinálni."); return; }

        // Single-element arrays let the listener lambdas change values they capture as effectively
        // final.
        final String[] theme = {"accent"};
        final String[] caption = {"Próbáld ki te is: ZsírKréta"};
        final boolean[] withName = {false};
        final Set<String> selected = new HashSet<>();
        for (Tile t : data.items) if (t.on) selected.add(t.key);

        // One bitmap is shared by the preview, save and share, so exports are always the last
        // drawn state.
        Bitmap preview = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

        Ui.Sheet sheet = Ui.sheet(act, "📸 Story kép");

        ImageView view = new ImageView(act);
        view.setAdjustViewBounds(true);
        view.setImageBitmap(preview);
        view.setBackground(Ui.shape(Theme.surface2, 16));
        view.setClipToOutline(true);
        LinearLayout.LayoutParams ivLp = Ui.lp(Ui.dp(210), Ui.dp(373));
        ivLp.gravity = Gravity.CENTER_HORIZONTAL;

        Runnable refresh = () -> {
            // More than six chips can be checked, but only the first six selected tiles in
            // collect's order are drawn.
            List<Tile> chosen = data.items.stream().filter(t -> selected.contains(t.key)).limit(6)
                    .collect(Collectors.toList());
            // Clears to transparent before redrawing; invalidate is needed because the ImageView
            // holds the same mutated bitmap object.
            preview.eraseColor(0);
            draw(act, preview, theme[0], withName[0] ? St.shownName() : "", caption[0],
                    data.avg, data.count, chosen);
            view.invalidate();
        };
        sheet.body.addView(view, ivLp);

        sheet.body.addView(Ui.small(act, "Stílus"), Ui.lp(-1, -2));
        sheet.body.addView(Ui.seg(act, new String[]{"accent", "dark", "light"},
                new String[]{"Színes", "Sötét", "Világos"}, theme[0],
                v -> { theme[0] = v; refresh.run(); }), Ui.lp(-1, -2));

        sheet.body.addView(Ui.small(act, "Mi kerüljön rá? (max. 6)"), Ui.lp(-1, -2));
        Ui.Flow flow = Ui.flow(act, 8);
        for (Tile t : data.items) {
            LinearLayout chip = Ui.hbox(act, 4);
            chip.setBackground(Ui.shape(Theme.surface2, 20, Theme.border, 1));
            chip.setPadding(Ui.dp(8), Ui.dp(2), Ui.dp(12), Ui.dp(2));
            // Each checkbox adds or removes its tile key and redraws at once.
            chip.addView(Ui.check(act, selected.contains(t.key), val -> {
                if (val) selected.add(t.key); else selected.remove(t.key);
                refresh.run();
            }));
            // A csempe felirata a kettőspontig rövidítve.
            String shortLabel = t.label.contains(":") ? t.label.substring(0, t.label.indexOf(':')) : t.label;
            chip.addView(Ui.text(act, t.icon + " " + shortLabel, 13, Theme.muted, true));
            flow.addView(chip);
        }
        sheet.body.addView(flow, Ui.lp(-1, -2));

        // The label shows the name read now, while refresh reads St.shownName again on every
        // redraw.
        sheet.body.addView(Ui.switchRow(act, "A nevem is legyen rajta (" + St.shownName() + ")",
                false, on -> { withName[0] = on; refresh.run(); }), Ui.lp(-1, -2));

        EditText input = Ui.input(act, "", caption[0]);
        // Each text change redraws, so the caption preview follows typing.
        Ui.onText(input, v -> { caption[0] = v; refresh.run(); });
        sheet.body.addView(Ui.field(act, "Alsó felirat", input), Ui.lp(-1, -2));

        LinearLayout buttons = Ui.hbox(act, 10);
        TextView save = Ui.button(act, "⬇ Mentés", 1, null);
        // A null result means save handed off to share; otherwise the status text shows for 2500
        // ms before the label returns.
        save.setOnClickListener(x -> {
            String result = save(act, preview);
            if (result == null) return; // sima megosztásra váltás — maga a share sheet a visszajelzés
            save.setText(result);
            save.postDelayed(() -> save.setText("⬇ Mentés"), 2500);
        });
        buttons.addView(save, Ui.grow());
        buttons.addView(Ui.button(act, "↗ Megosztás", 0, () -> share(act, preview)), Ui.grow());
        sheet.body.addView(buttons, Ui.lp(-1, -2));

        sheet.body.addView(Ui.small(act, "Az átlagodat és a jegyeid számát tartalmazza a kép, ezért csak akkor posztold, ha ezt meg szeretnéd mutatni. A kép a telefonodon készül, sehova nem töltődik fel."),
                Ui.lp(-1, -2));

        // The first draw happens here, before show, so the sheet never opens on an empty preview.
        refresh.run();
        sheet.show();
    }

    /** Mentés PNG MediaStore Pictures/ZsírKréta mappába (API29+) vagy fallback share sheet. */
    private static String save(MainActivity act, Bitmap bitmap) {
        // RELATIVE_PATH exists only from API 29, so older devices share instead and return null.
        if (Build.VERSION.SDK_INT < 29) { share(act, bitmap); return null; }
        try {
            ContentValues values = new ContentValues();
            // A millisecond timestamp gives each save its own file name.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "dradatec-story-" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ZsírKréta");
            Uri uri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert result is turned into an exception so that it reaches the same failure
            // text as other errors.
            if (uri == null) throw new IllegalStateException("nem hozható létre a fájl");
            try (OutputStream os = act.getContentResolver().openOutputStream(uri)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            return "✓ Elmentve a Képek közé";
        } catch (Exception e) {
            // Any failure comes back as text for the button rather than as an exception.
            return "Mentés sikertelen";
        }
    }

    /** PNG a cache mappába, megosztás {@link FileProvider}-en át. */
    private static void share(Context ctx, Bitmap bitmap) {
        try {
            // Each share overwrites the same file in cache/share. The FileProvider authority must
            // cover this path, or getUriForFile throws and the toast below is shown.
            File dir = new File(ctx.getCacheDir(), "share");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            File out = new File(dir, "dradatec-story.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", out);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TITLE, "ZsírKréta");
            // Without this read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(Intent.createChooser(intent, "ZsírKréta story"));
        } catch (Exception e) {
            // Every failure in this method, from writing the file to starting the chooser, ends in
            // this toast with the exception message.
            Ui.toast(ctx, "Megosztás sikertelen: " + e.getMessage());
        }
    }
}
