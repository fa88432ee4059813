/*
 * Holds the user's app settings as public fields with defaults. fromJson builds a fresh instance
 * and reads each key through sanitizers that check the type, trim and clip strings, clamp numbers
 * to ranges, and limit choices to the allowed lists, falling back to the default otherwise. toJson
 * writes the fields back under the same keys that fromJson reads. mergedWith chains the two: it
 * serializes the current settings, overlays a patch, and parses the result again so that patched
 * values pass the same checks. cleanCss removes imports, script-like constructs and non-data URLs
 * from user CSS.
 */
package hu.dradatec.app.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App settings, read from and written to JSON. Values read from JSON are
 * checked and clipped to the allowed ranges.
 */
public final class Prefs {
    public String displayName = "";
    public String nickname = "";
    public String emoji = "🎓";
    public String theme = "dark";
    public String palette = "desk";
    public String bgStyle = "flat";
    public String cardStyle = "fill";
    public String accent = "#ffe14d";
    public String density = "normal";
    public double fontScale = 1.0;
    public int radius = 16;
    public String startView = "dashboard";
    public double targetAvg = 4.5;
    public boolean weighted = true;
    public String customCss = "";
    public Map<String, String> subjectNames = new LinkedHashMap<>();
    public Map<String, String> teacherNames = new LinkedHashMap<>();
    public Map<String, Double> subjectGoals = new LinkedHashMap<>();
    public List<String> hiddenSubjects = new ArrayList<>();
    public List<Models.Plan> myHomework = new ArrayList<>();
    public List<Models.Plan> myTests = new ArrayList<>();
    /** Packing items per key. */
    public Map<String, List<String>> packItems = new LinkedHashMap<>();
    public List<String> packAll = new ArrayList<>();
    public String packLayout = "list";
    public boolean funnyQuips = true;
    public boolean goodStudent = false;
    public boolean devMode = false;
    public boolean devFillLessons = false;
    public boolean devFillTimetable = false;
    /**
     * Starts as a copy of every widget in WIDGETS order, so changing this list leaves the constant
     * untouched.
     */
    public List<String> widgets = new ArrayList<>(WIDGETS);

    /**
     * Also the whitelist that fromJson uses to filter saved widget names.
     */
    public static final List<String> WIDGETS = Arrays.asList(
            "avg", "next", "grades", "homework", "tests", "absences", "trend", "subjects");
    public static final List<String> THEMES = Arrays.asList("auto", "dark", "light", "amoled");
    public static final List<String> PALETTES = Arrays.asList(
            "desk", "ocean", "forest", "grape", "rose", "slate",
            "midnight", "sunset", "teal", "sand", "ice", "neon");
    public static final List<String> BG_STYLES = Arrays.asList("flat", "glow", "dots", "grid");
    public static final List<String> CARD_STYLES = Arrays.asList("fill", "outline", "glass");
    public static final List<String> DENSITY = Arrays.asList("compact", "normal", "cozy");
    public static final List<String> VIEWS = Arrays.asList(
            "dashboard", "grades", "stats", "timetable", "homework",
            "absences", "notes", "names", "planner", "pack", "settings");
    public static final List<String> PACK_LAYOUTS = Arrays.asList("list", "grid", "check", "strip");
    /**
     * Used with matches(), so the whole value must be "#" plus exactly six hex digits. A short
     * form such as "#fff" falls back to the default.
     */
    private static final java.util.regex.Pattern HEX =
            java.util.regex.Pattern.compile("#[0-9a-fA-F]{6}");

    public static Prefs fromJson(JSONObject o) {
        Prefs p = new Prefs();
        // A null object yields all defaults.
        if (o == null) return p;
        p.displayName = str(o, "displayName", 60);
        p.nickname = str(o, "nickname", 40);
        String emoji = str(o, "emoji", 8);
        // A missing, non-string or blank emoji reverts to the default one.
        p.emoji = emoji.isEmpty() ? "🎓" : emoji;
        p.theme = oneOf(o, "theme", THEMES, "dark");
        p.palette = oneOf(o, "palette", PALETTES, "desk");
        p.bgStyle = oneOf(o, "bgStyle", BG_STYLES, "flat");
        p.cardStyle = oneOf(o, "cardStyle", CARD_STYLES, "fill");
        p.accent = (o.opt("accent") instanceof String && HEX.matcher((String) o.opt("accent")).matches())
                ? (String) o.opt("accent") : "#ffe14d";
        p.density = oneOf(o, "density", DENSITY, "normal");
        p.fontScale = num(o, "fontScale", 1.0, 0.8, 1.3);
        // The cast truncates, so 12.9 becomes 12.
        p.radius = (int) num(o, "radius", 16, 0, 28);
        p.targetAvg = num(o, "targetAvg", 4.5, 1, 5);
        p.startView = oneOf(o, "startView", VIEWS, "dashboard");
        p.weighted = bool(o, "weighted", true);
        p.customCss = cleanCss(o.optString("customCss", ""));
        p.subjectNames = strMap(o.opt("subjectNames"));
        p.teacherNames = strMap(o.opt("teacherNames"));
        JSONObject goals = o.optJSONObject("subjectGoals");
        if (goals != null) {
            Iterator<String> it = goals.keys();
            // Reads at most 200 goal entries. The NaN fallback marks unreadable values so they are
            // skipped, while numbers are clamped: "4.2" gives 4.2, 7 gives 5, and "abc" is
            // dropped.
            for (int i = 0; it.hasNext() && i < 200; i++) {
                String name = it.next();
                double g = num(goals, name, Double.NaN, 1, 5);
                if (!Double.isNaN(g)) p.subjectGoals.put(clip(name, 120), g);
            }
        }
        p.hiddenSubjects = strList(o.opt("hiddenSubjects"), 200, 120);
        p.myHomework = plans(o.opt("myHomework"), "text");
        p.myTests = plans(o.opt("myTests"), "topic");
        JSONObject pi = o.optJSONObject("packItems");
        if (pi != null) {
            Iterator<String> it = pi.keys();
            for (int i = 0; it.hasNext() && i < 200; i++) {
                String id = it.next();
                List<String> items = strList(pi.opt(id), 40, 60);
                // Empty lists are not stored. Keys that share their first 120 characters collapse
                // into one entry, and the later one wins.
                if (!items.isEmpty()) p.packItems.put(clip(id, 120), items);
            }
        }
        p.packAll = strList(o.opt("packAll"), 40, 60);
        p.packLayout = oneOf(o, "packLayout", PACK_LAYOUTS, "list");
        p.funnyQuips = bool(o, "funnyQuips", true);
        p.goodStudent = bool(o, "goodStudent", false);
        p.devMode = bool(o, "devMode", false);
        // The two dev fill flags are honoured only while devMode is on.
        p.devFillLessons = p.devMode && bool(o, "devFillLessons", false);
        p.devFillTimetable = p.devMode && bool(o, "devFillTimetable", false);
        JSONArray wd = o.optJSONArray("widgets");
        // When the key is absent, the defaults stay. When present, only known names are kept,
        // duplicates are dropped and the order is preserved, so an empty array gives no widgets.
        if (wd != null) {
            p.widgets = new ArrayList<>();
            for (int i = 0; i < wd.length(); i++) {
                String w = wd.optString(i, "");
                if (WIDGETS.contains(w) && !p.widgets.contains(w)) p.widgets.add(w);
            }
        }
        return p;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        // JSONObject.put throws JSONException for non-finite doubles. On any exception, o keeps
        // only the keys put before the failing one.
        try {
            o.put("displayName", displayName)
                    .put("nickname", nickname)
                    .put("emoji", emoji)
                    .put("theme", theme)
                    .put("palette", palette)
                    .put("bgStyle", bgStyle)
                    .put("cardStyle", cardStyle)
                    .put("accent", accent)
                    .put("density", density)
                    .put("fontScale", fontScale)
                    .put("radius", radius)
                    .put("startView", startView)
                    .put("targetAvg", targetAvg)
                    .put("weighted", weighted)
                    .put("customCss", customCss)
                    .put("subjectNames", new JSONObject(subjectNames))
                    .put("teacherNames", new JSONObject(teacherNames))
                    .put("subjectGoals", new JSONObject(subjectGoals))
                    .put("hiddenSubjects", new JSONArray(hiddenSubjects));
            JSONArray hw = new JSONArray();
            // Homework plans store their body under "text" with a done flag. Tests store it under
            // "topic" without one. This matches the textKey that fromJson passes to plans().
            for (Models.Plan x : myHomework) {
                hw.put(new JSONObject().put("id", x.id).put("subject", x.subject)
                        .put("date", x.date).put("text", x.body).put("done", x.done));
            }
            JSONArray ts = new JSONArray();
            for (Models.Plan x : myTests) {
                ts.put(new JSONObject().put("id", x.id).put("subject", x.subject)
                        .put("date", x.date).put("topic", x.body));
            }
            o.put("myHomework", hw).put("myTests", ts);
            JSONObject pi = new JSONObject();
            for (Map.Entry<String, List<String>> e : packItems.entrySet()) {
                // Empty lists are skipped, as fromJson does on reading.
                if (!e.getValue().isEmpty()) pi.put(e.getKey(), new JSONArray(e.getValue()));
            }
            o.put("packItems", pi)
                    .put("packAll", new JSONArray(packAll))
                    .put("packLayout", packLayout)
                    .put("funnyQuips", funnyQuips)
                    .put("goodStudent", goodStudent)
                    .put("devMode", devMode)
                    .put("devFillLessons", devFillLessons)
                    .put("devFillTimetable", devFillTimetable)
                    .put("widgets", new JSONArray(widgets));
        } catch (org.json.JSONException ignored) {}
        return o;
    }

    /** Applies the patch's keys over the current settings and re-cleans the result. */
    public Prefs mergedWith(JSONObject patch) throws org.json.JSONException {
        JSONObject base = toJson();
        Iterator<String> it = patch.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Each patch key replaces the whole top-level value. Patching subjectNames, for
            // example, replaces the entire map rather than merging entries.
            base.put(k, patch.get(k));
        }
        // Re-parsing applies every check again. An invalid patched value falls back to the default
        // rather than the previous value, so theme "pink" becomes "dark".
        return fromJson(base);
    }

    // ─── sanitizers ───

    private static String str(JSONObject o, String k, int max) {
        Object v = o.opt(k);
        // Non-string values give an empty string. Strings are trimmed before clipping.
        return v instanceof String ? clip(((String) v).trim(), max) : "";
    }

    private static String clip(String s, int max) {
        // Keeps the first max chars.
        return s.length() <= max ? s : s.substring(0, max);
    }

    private static String oneOf(JSONObject o, String k, List<String> allowed, String fb) {
        Object v = o.opt(k);
        // Exact, case-sensitive membership, so "Dark" falls back.
        return (v instanceof String && allowed.contains(v)) ? (String) v : fb;
    }

    private static double num(JSONObject o, String k, double fb, double min, double max) {
        Object v = o.opt(k);
        double n;
        if (v instanceof Number) n = ((Number) v).doubleValue();
        else if (v instanceof String) {
            try { n = Double.parseDouble((String) v); } catch (NumberFormatException e) { n = fb; }
        }
        else n = fb;
        // NaN falls back to the default, and everything else is clamped. For fontScale, 2 gives
        // 1.3, "0.5" gives 0.8 and "abc" gives 1.0.
        return Double.isNaN(n) ? fb : Math.min(max, Math.max(min, n));
    }

    private static boolean bool(JSONObject o, String k, boolean fb) {
        Object v = o.opt(k);
        // JSON null falls back to the default. Nonzero numbers are true, and any non-empty string
        // is true, including "false". Arrays and objects give false.
        if (v == null || v == JSONObject.NULL) return fb;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return !((String) v).isEmpty();
        return false;
    }

    private static Map<String, String> strMap(Object v) {
        Map<String, String> out = new LinkedHashMap<>();
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Iterator<String> it = o.keys();
            // Reads at most 300 keys and skips blank or non-string values. Keys are clipped to 120
            // chars and values to 80.
            for (int i = 0; it.hasNext() && i < 300; i++) {
                String k = it.next();
                Object val = o.opt(k);
                if (val instanceof String && !((String) val).trim().isEmpty()) {
                    out.put(clip(k, 120), clip(((String) val).trim(), 80));
                }
            }
        }
        return out;
    }

    private static List<String> strList(Object v, int max, int perItem) {
        List<String> out = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray arr = (JSONArray) v;
            // Only the first max array positions are examined. A skipped blank or non-string item
            // still uses up a position.
            for (int i = 0; i < Math.min(arr.length(), max); i++) {
                Object item = arr.opt(i);
                if (item instanceof String && !((String) item).trim().isEmpty()) {
                    out.add(clip(((String) item).trim(), perItem));
                }
            }
        }
        return out;
    }

    private static final String IMPORT = "(?i)@import[^;]*;?";
    private static final String SCRIPT = "(?i)expression\\s*\\(|javascript:|</?style|behavior\\s*:|-moz-binding";
    /**
     * Matches any url(...) whose argument does not start with data:. cleanCss replaces such a
     * match with "none".
     */
    private static final String URL = "(?i)url\\((?!\\s*['\"]?data:)[^)]*\\)";
    private static final java.util.regex.Pattern BLOCKED =
            java.util.regex.Pattern.compile(IMPORT + "|" + SCRIPT + "|" + URL);

    /** Neutralize breakout/XSS vectors in imported CSS. */
    static String cleanCss(String css) {
        if (css == null) return "";
        // Clipping to 20000 chars happens before any pattern work.
        String s = clip(css.trim(), 20000), prev;
        // Comments and escapes can spell a blocked token, so a CSS with a backslash, or with a
        // blocked token once its comments are gone, loses its comments and backslashes. A removal
        // can join the text around it into a new token, so the passes repeat until nothing changes.
        do {
            prev = s;
            String bare = s.replaceAll("/\\*[\\s\\S]*?(\\*/|\\z)", "").replace("\\", "");
            if (s.indexOf('\\') >= 0 || BLOCKED.matcher(bare).find()) s = bare;
            // Imports and script tokens are deleted, and non-data URLs become "none".
            s = s.replaceAll(IMPORT, "").replaceAll(SCRIPT, "").replaceAll(URL, "none");
        } while (!s.equals(prev));
        return s;
    }

    private static final java.util.regex.Pattern ISO_DATE =
            java.util.regex.Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static List<Models.Plan> plans(Object v, String textKey) {
        List<Models.Plan> out = new ArrayList<>();
        // A non-array value gives an empty list.
        if (!(v instanceof JSONArray)) return out;
        JSONArray arr = (JSONArray) v;
        // At most 300 entries are read, and non-object entries are skipped.
        for (int i = 0; i < Math.min(arr.length(), 300); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null) continue;
            String date = str(p, "date", 10);
            // The date is clipped to 10 chars before the check, so a value passes when its first
            // ten chars have the YYYY-MM-DD shape.
            if (!ISO_DATE.matcher(date).matches()) continue;
            String id = str(p, "id", 40);
            // A missing id becomes the current milliseconds with the index appended, so entries
            // read in one call get distinct ids.
            if (id.isEmpty()) id = System.currentTimeMillis() + String.valueOf(i);
            out.add(new Models.Plan(id, str(p, "subject", 120), date,
                    str(p, textKey, 500), textKey.equals("text") && bool(p, "done", false)));
        }
        return out;
    }
}
