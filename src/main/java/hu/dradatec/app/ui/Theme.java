/*
 * Computes a live color palette and layout metrics from user preferences and publishes them as
 * static fields that other UI code reads. apply() picks a palette row by id, chooses its dark,
 * amoled or light token block, sets grade colors, density and card style, then overlays `--name:
 * value` declarations from the custom CSS before deriving the accent variants. The color and
 * number parsers serve both the preference accent and those CSS overrides. Readers see the field
 * initializers until apply() runs, and each later call rewrites the shared state. subjColor() and
 * hsl() stand apart and hash a subject name into a hue.
 */
package hu.dradatec.app.ui;

import android.graphics.Color;

import hu.dradatec.app.data.Prefs;

/**
 * UI theme: a runtime-computed palette read by the rest of the UI.
 */
public final class Theme {
    /**
     * Not instantiable; everything is static.
     */
    private Theme() {}

    /**
     * 12 palettes: id, display name, default accent, then 7 tokens (bg, bg2, surface, surface2,
     * border, text, muted) for dark, then amoled, then light.
     */
    public static final String[][] PALETTES = {
        {"desk","Íróasztal","#ffe14d","#221a15","#1a1410","#2d231d","#3a2e26","#4a3b31","#f6efe6","#b8a594",
                "#000000","#000000","#120e0b","#1c1612","#2e2520","#f6efe6","#a8998b",
                "#eef1fa","#e5e9f6","#ffffff","#f1f3fb","#d3d9ee","#121a33","#59658c"},
        {"ocean","Óceán","#5cc8ff","#0f1a24","#0b141c","#16242f","#1f3140","#2b4255","#e8f2f8","#94acbd",
                "#000000","#000000","#0a1218","#111c25","#1f2e3a","#e8f2f8","#8aa1b2",
                "#eaf4f9","#dfedf5","#ffffff","#edf5f9","#cadfea","#0e2230","#4f6b7e"},
        {"forest","Erdő","#45e3a0","#141c16","#0f1611","#1c2720","#26342b","#34463a","#eef4ec","#a3b5a6",
                "#000000","#000000","#0b120d","#121b15","#22302a","#eef4ec","#95a898",
                "#eef4ec","#e3ecdf","#ffffff","#eff5ed","#d0dfcc","#14261a","#587060"},
        {"grape","Szőlő","#b79cff","#1b1626","#15111e","#241e33","#302841","#3f3554","#f1edf8","#ab9fc4",
                "#000000","#000000","#100c16","#18121f","#2a2236","#f1edf8","#9d92b4",
                "#f3f0fa","#e9e4f4","#ffffff","#f3effa","#ddd4ee","#1f1633","#65588a"},
        {"rose","Rózsa","#ff5fa2","#241519","#1c1013","#301d22","#3d262d","#50333b","#faeef0","#c09ea6",
                "#000000","#000000","#140b0d","#1d1114","#33212a","#faeef0","#b0939a",
                "#fbf0f2","#f5e4e8","#ffffff","#fbf1f3","#efd3da","#33161e","#8a5a66"},
        {"slate","Grafit","#ff9f43","#1a1b1e","#141517","#232428","#2e3035","#3d3f45","#f0f1f3","#a2a6ae",
                "#000000","#000000","#0e0f10","#16171a","#26282c","#f0f1f3","#969aa2",
                "#f3f4f6","#e9ebee","#ffffff","#f3f4f6","#d8dbe0","#17191d","#5c626c"},
        {"midnight","Éjfél","#8a7dff","#10122a","#0c0e21","#181b3a","#22264d","#2f3463","#eceeff","#9ca1d4",
                "#000000","#000000","#0a0b1a","#12142a","#22264a","#eceeff","#8f94c4",
                "#eef0fd","#e3e6fa","#ffffff","#f0f2fd","#d5d9f4","#161a3d","#5d6396"},
        {"sunset","Naplemente","#ff7a59","#26160f","#1d100b","#331f16","#42291e","#573729","#fff0e8","#c9a594",
                "#000000","#000000","#150c08","#1f120c","#3a251b","#fff0e8","#b8988a",
                "#fdf1ea","#f8e5d9","#ffffff","#fdf2ec","#f1d5c4","#3a1d10","#8f5f49"},
        {"teal","Menta","#00d1c1","#0f1f1e","#0b1817","#162a29","#1f3836","#2b4a47","#e6f7f5","#93b8b4",
                "#000000","#000000","#091312","#0f1c1b","#1e302e","#e6f7f5","#86aaa6",
                "#ebf7f5","#dff0ed","#ffffff","#edf7f5","#c9e3df","#0f2826","#4d736f"},
        {"sand","Homok","#e8c468","#1f1c14","#18150f","#29251b","#353025","#463f30","#f7f2e4","#b8ad92",
                "#000000","#000000","#110f0a","#1a1710","#2e2a1f","#f7f2e4","#a89e85",
                "#f8f4e9","#f1ebdb","#ffffff","#f9f5ec","#e6dcc4","#2a2414","#7a6d4f"},
        {"ice","Jég","#88c0d0","#1c2230","#171c28","#242c3d","#2e384c","#3d4960","#eceff4","#a3adc2",
                "#000000","#000000","#0d1017","#141822","#262d3d","#eceff4","#97a1b5",
                "#eef2f7","#e3e9f1","#ffffff","#f0f3f8","#d3dce8","#1c2433","#5a6782"},
        {"neon","Neon","#ff3df0","#140d1f","#0f0918","#1e1430","#2a1c42","#3b2859","#f6eaff","#b49acb",
                "#000000","#000000","#0c0714","#140c20","#2a1c40","#f6eaff","#a68dbd",
                "#f8effd","#f0e2f9","#ffffff","#f8f0fd","#e5d0f2","#24103a","#74569a"}
    };

    /** Accent swatches, ordered by hue. */
    public static final String[] SWATCHES = {
        "#ffe14d","#e8c468","#ff9f43","#ff7a59","#ff4d4d","#ff5fa2","#ff3df0",
        "#b79cff","#8a7dff","#3d5cff","#5cc8ff","#88c0d0","#00d1c1","#45e3a0","#c6f25c","#ffffff"
    };

    // ———— Live palette (read by the rest of the UI) ————
    public static int bg, bg2, surface, surface2, border, text, muted, accent;
    public static int accentSoft, accentStrong, onAccent;
    /**
     * A value of 0 (transparent) is what apply assigns to filled cards in dark mode; a later
     * `--border-width` override swaps in border.
     */
    public static int cardBorder;            // stroke color for card-bearing surfaces
    /**
     * Indexed by whole grade 1 to 5; apply never writes index 0 and gradeColor clamps so it never
     * reads it.
     */
    public static final int[] g = new int[6];
    /**
     * Opaque dark ink used on top of light accents and on grade colors.
     */
    public static final int INK = 0xFF1D1510;

    /**
     * Defaults in effect only until the first apply() call.
     */
    public static boolean dark;
    public static String bgStyle = "flat", cardStyle = "fill";
    public static float cardAlpha = 1f, borderW = 1f, kpiScale = 1f;
    public static float pad = 14f, gap = 10f, fs = 1f, radius = 16f;
    /**
     * Takes only the leading number, so units are dropped: "4px" gives 4, "-.5" gives -0.5, "px4"
     * does not match.
     */
    private static final java.util.regex.Pattern NUM =
        java.util.regex.Pattern.compile("^(-?\\d*\\.?\\d+)");

    /** Power-user customCss variables with natural-language explanations. */
    public static final String[][] VARS = {
        {"--accent","Kiemelő szín (pl. #ff5500)"}, {"--bg","Háttér"}, {"--surface","Kártyák háttere"},
        {"--surface2","Listaelemek, beviteli mezők háttere"}, {"--border","Keretek színe"},
        {"--text","Szöveg színe"}, {"--muted","Halványabb szöveg színe"},
        {"--g1","1-es jegy színe"}, {"--g2","2-es jegy színe"}, {"--g3","3-as jegy színe"},
        {"--g4","4-es jegy színe"}, {"--g5","5-ös jegy színe"},
        {"--radius","Lekerekítés (pl. 4px)"},
        {"--card-alpha","Kártyák átlátszatlansága (0–1, pl. 0.65: üveghatás)"},
        {"--border-width","Keretvastagság (pl. 2px)"},
        {"--kpi-scale","Nagy számok mérete (pl. 1.4)"}
    };
    /** One-tap CSS snippets that stack on top of the GUI picks. */
    public static final java.util.Map<String, String> CSS_PRESETS = new java.util.LinkedHashMap<>();
    static {
        // LinkedHashMap keeps these in insertion order when iterated.
        CSS_PRESETS.put("Üveg", "--card-alpha: 0.65;");
        CSS_PRESETS.put("Éles sarkok", "--radius: 4px;");
        CSS_PRESETS.put("Neon keret", "--border: #ff3df0;\n--border-width: 2px;");
        CSS_PRESETS.put("Nagy számok", "--kpi-scale: 1.4;");
    }

    public static String[] palette(String id) {
        // Linear search by id; an unknown or null id falls back to the first palette.
        for (String[] p : PALETTES) if (p[0].equals(id)) return p;
        return PALETTES[0];
    }

    /** Color helpers: withAlpha / mix. */
    public static int withAlpha(int c, float a) {
        // Replaces the alpha rather than scaling it: a = 0.16 gives round(40.8) = 41.
        return Color.argb(Math.round(a * 255), Color.red(c), Color.green(c), Color.blue(c));
    }
    public static int mix(int a, int b, float t) {
        // Per-channel linear blend with alpha forced opaque; a red of 128 mixed toward 255 at t =
        // 0.12 gives round(143.24) = 143.
        return Color.rgb(
            Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
            Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
            Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }
    /**
     * Relative luminance of the sRGB color per the WCAG formula, from 0 for black to 1 for white.
     */
    private static double lum(int color) {
        double[] c = {Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0};
        for (int i = 0; i < 3; i++)
            c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
    }

    public static void apply(Prefs p, boolean systemDark) {
        boolean amoled = p.theme.equals("amoled");
        // "auto" follows systemDark; any other unrecognized theme value yields light.
        dark = p.theme.equals("dark") || amoled || (p.theme.equals("auto") && systemDark);
        String[] pa = palette(p.palette);
        // Each mode block holds 7 tokens after the 3 header entries, so bg sits at index 3 for
        // dark, 10 for amoled and 17 for light.
        int o = amoled ? 7 : (dark ? 0 : 14);
        bg = Color.parseColor(pa[o + 3]);
        bg2 = Color.parseColor(pa[o + 4]);
        surface = Color.parseColor(pa[o + 5]);
        surface2 = Color.parseColor(pa[o + 6]);
        border = Color.parseColor(pa[o + 7]);
        text = Color.parseColor(pa[o + 8]);
        muted = Color.parseColor(pa[o + 9]);
        // Grade colors depend only on the dark flag, not the palette, and are reset on every call
        // so earlier CSS overrides do not linger.
        if (dark) { g[5] = 0xFF45E3A0; g[4] = 0xFF5CC8FF;
            g[3] = 0xFFFFE14D; g[2] = 0xFFFF9F43; g[1] = 0xFFFF5FA2; }
        else { g[5] = 0xFF17B878; g[4] = 0xFF2AA7E8;
            g[3] = 0xFFE8BF00; g[2] = 0xFFF08A1C; g[1] = 0xFFF0478D; }
        // An unparsable accent preference falls back to the default yellow.
        accent = parseColor(p.accent, 0xFFFFE14D);
        bgStyle = p.bgStyle;
        cardStyle = p.cardStyle;
        switch (p.density) {
            // An unknown density uses the middle values 14 and 10.
            case "compact": pad = 12; gap = 10; break;
            case "cozy": pad = 18; gap = 14; break;
            default: pad = 14; gap = 10;
        }
        fs = (float) p.fontScale; radius = p.radius;
        // Card surfaces: card-style presets.
        borderW = 1f;
        kpiScale = 1f;
        switch (p.cardStyle) {
            case "outline": cardAlpha = 0f; cardBorder = border; break;
            // Glass cards get a faint stroke drawn from the text color at 9% alpha.
            case "glass": cardAlpha = 0.62f; cardBorder = withAlpha(text, 0.09f); break;
            default: cardAlpha = 1f; cardBorder = dark ? 0 : border;
        }
        // Power-user escape hatch: --var declarations from the custom CSS.
        // Unknown names are ignored.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("--([a-zA-Z0-9-]+)\\s*:\\s*([^;{}]+)")
            .matcher(p.customCss == null ? "" : p.customCss);
        // Declarations apply in order, so a later one wins: `--radius: 4px; --radius: 8px` ends at
        // 8.
        while (m.find()) {
            // Lowercased so `--Accent` matches too.
            String name = m.group(1).toLowerCase();
            String val = m.group(2).trim();
            // Parsed as a color once up front; numeric cases ignore it, and color cases skip
            // values that fail to parse.
            Integer col = parseColorOrNull(val);
            switch (name) {
                case "accent": if (col != null) accent = col; break;
                // One override covers both background tokens.
                case "bg": if (col != null) { bg = col; bg2 = col; } break;
                case "surface": if (col != null) surface = col; break;
                case "surface2": if (col != null) surface2 = col; break;
                // Keeps the card stroke in step with the overridden border.
                case "border": if (col != null) { border = col; cardBorder = col; } break;
                case "text": if (col != null) text = col; break;
                case "muted": if (col != null) muted = col; break;
                case "g1": case "g2": case "g3": case "g4": case "g5":
                    // The digit after 'g' is the array index: "g3" writes g[3].
                    if (col != null) g[name.charAt(1) - '0'] = col; break;
                // Numeric overrides are clamped: radius 0 to 40, card-alpha 0 to 1, border-width 0
                // to 6, kpi-scale 0.6 to 2.
                case "radius": { Float v = number(val); if (v != null) radius = Math.max(0f, Math.min(40f, v)); } break;
                case "card-alpha": { Float v = number(val); if (v != null) cardAlpha = Math.max(0f, Math.min(1f, v)); } break;
                case "border-width": { Float v = number(val); if (v != null) {
                    borderW = Math.max(0f, Math.min(6f, v));
                    // Gives cards a visible stroke when the card style had left cardBorder at 0.
                    if (cardBorder == 0) cardBorder = border; } } break;
                case "kpi-scale": { Float v = number(val); if (v != null) kpiScale = Math.max(0.6f, Math.min(2f, v)); } break;
                default:
            }
        }
        // Derived after the overrides so they follow a CSS accent.
        accentSoft = withAlpha(accent, 0.16f);
        // Dark: accent lightened toward white; light: accent darkened toward text.
        accentStrong = dark ? mix(accent, 0xFFFFFFFF, 0.12f) : mix(accent, text, 0.55f);
        // Picks dark ink on bright accents: the default #ffe14d has luminance about 0.76, above
        // 0.35, so it gets INK.
        onAccent = lum(accent) > 0.35 ? INK : Color.WHITE;
    }

    private static Float number(String s) {
        // Returns null when s has no leading number.
        java.util.regex.Matcher m = NUM.matcher(s.trim());
        if (!m.find()) return null;
        // Guards the parse even though the pattern already restricts the text.
        try { return Float.parseFloat(m.group(1)); } catch (NumberFormatException e) { return null; }
    }

    public static int parseColor(String s, int fallback) {
        // A fallback for callers that must have a color.
        Integer c = parseColorOrNull(s);
        return c == null ? fallback : c;
    }

    /** Parses #RGB/#RRGGBB/#RRGGBBAA, rgb()/rgba(), and Android color names. */
    public static Integer parseColorOrNull(String s) {
        // Null input yields null.
        if (s == null) return null;
        s = s.trim();
        // Color.parseColor and Float.parseFloat throw IllegalArgumentException
        // (NumberFormatException is a subclass), and both are turned into a null result below.
        try {
            if (s.startsWith("#")) {
                String h = s.substring(1);
                // Expands CSS shorthand: "#f50" becomes "ff5500".
                if (h.length() == 3)
                    h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
                if (h.length() == 6) return Color.parseColor("#" + h);
                // Moves the CSS trailing alpha to the front, as Android expects: "#ff550080"
                // becomes "#80ff5500".
                if (h.length() == 8) return Color.parseColor("#" + h.substring(6) + h.substring(0, 6));
                // Any other hex length is rejected.
                return null;
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([\\d.]+)\\s*)?\\)",
                    java.util.regex.Pattern.CASE_INSENSITIVE).matcher(s);
            if (m.matches()) {
                // Alpha is read as a 0 to 1 fraction: 0.5 becomes round(127.5) = 128.
                float a = m.group(4) == null ? 1f : Float.parseFloat(m.group(4));
                return Color.argb(Math.round(a * 255),
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
            // Only plain words reach the named-color lookup; unknown names throw and end as null.
            if (s.matches("[a-zA-Z]+")) return Color.parseColor(s.toLowerCase());
        } catch (IllegalArgumentException ignored) {}
        return null;
    }

    public static int gradeColor(Double grade) {
        if (grade == null) return accent;
        // Rounds, then clamps into 1 to 5: 4.5 gives 5 and 0.7 gives 1; a null grade uses the
        // accent.
        return g[Math.min(5, Math.max(1, (int) Math.round(grade)))];
    }
    /**
     * Every non-null grade gets INK, whatever the grade's color.
     */
    public static int onGrade(Double grade) { return grade == null ? onAccent : INK; }

    /** subjColor(name): deterministic hue per subject name. */
    public static int subjColor(String name) {
        // A 31-multiplier hash over code points, so characters outside the BMP count once;
        // overflow just wraps.
        int sum = 0;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            sum = sum * 31 + cp;
            i += Character.charCount(cp);
        }
        // Unsigned conversion keeps the hue in 0 to 359 even when the sum is negative: the name
        // "A" sums to 65, giving hue 65, and an empty name gives hue 0.
        long h = (Integer.toUnsignedLong(sum)) % 360;
        // Fixed saturation and lightness give every subject color the same vividness and
        // brightness.
        return hsl(h, 0.7f, 0.62f);
    }

    private static int hsl(float h, float s, float l) {
        // Chroma-based HSL to RGB with h expected in 0 to 360; for hsl(65, 0.7, 0.62), c = 0.532.
        float c = (1 - Math.abs(2 * l - 1)) * s;
        // Second-largest component: 65/60 % 2 = 1.083, so x = 0.532 * 0.917 = 0.488.
        float x = c * (1 - Math.abs(h / 60f % 2 - 1));
        // Offset that lifts all channels to the target lightness: m = 0.62 - 0.266 = 0.354.
        float m = l - c / 2;
        // Local g is the green channel and shadows the grade array here.
        float r = 0, g = 0, b = 0;
        if (h < 60) { r = c; g = x; }
        else if (h < 120) { r = x; g = c; }
        else if (h < 180) { g = c; b = x; }
        else if (h < 240) { g = x; b = c; }
        else if (h < 300) { r = x; b = c; }
        else { r = c; b = x; }
        // Finishes the example: (0.488 + 0.354) * 255 rounds to 215, then 226 and 90, giving
        // rgb(215, 226, 90).
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }
}
