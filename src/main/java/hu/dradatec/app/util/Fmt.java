package hu.dradatec.app.util;

import android.text.Html;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Számok és szövegek megjelenítése magyar módra (tizedesvessző). */
public final class Fmt {
    private Fmt() {}

    private static final Locale HU = Locale.forLanguageTag("hu");

    /** Két tizedes: 4.5 → „4,50”; null → „–”. */
    public static String f2(Double v) {
        return v == null ? "–" : String.format(HU, "%.2f", v);
    }

    /** Egy tizedes: 4.0 → „4,0”; null → „–”. */
    public static String f1(Double v) {
        return v == null ? "–" : String.format(HU, "%.1f", v);
    }

    /** Tömör alak beviteli mezőbe: 4.5 → „4,5”, 5.0 → „5”. parse() visszaolvassa. */
    public static String num(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Tizedesvesszőt és -pontot is elfogad, a szóközöket elhagyja; üres vagy hibás → null. */
    public static Double parse(String s) {
        if (s == null) return null;
        // Spaces (also no-break ones) may group thousands, so "1 000" reads as 1000.
        String t = s.replaceAll("[\\s\\u00a0\\u202f]", "").replace(',', '.');
        if (t.isEmpty()) return null;
        try {
            double d = Double.parseDouble(t);
            // "NaN" and "Infinity" parse, but are no numbers a field should accept.
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Medián; páros darabszámnál a két középső átlaga. Üres listára null. */
    public static Double median(List<Integer> values) {
        if (values == null || values.isEmpty()) return null;
        // Sorts a copy, so the caller's list keeps its order.
        List<Integer> s = new ArrayList<>(values);
        Collections.sort(s);
        int n = s.size();
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2.0;
    }

    /** KRÉTA-HTML → sima szöveg (címkék nélkül, entitások feloldva); null → "". */
    public static String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        // <br> and <p> become line breaks. No-break spaces become plain ones so trim() and \s
        // handle them, and the placeholder for images is dropped.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
                .replace('\u00a0', ' ').replace("\uFFFC", "");
    }
}
