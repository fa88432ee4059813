/*
 * Converts raw JSON payloads into sorted lists of Models records: grades, timetable lessons,
 * absences, homework, announced tests and notes. Each public method walks the JSON objects that
 * items() extracts and fills one model per object through the J helpers, using orElse fallbacks
 * for names. It drops any entry whose key date Dt.parse cannot read, except notes, which keep a
 * null date. It then sorts the list by that date. The only shared state is the static compiled
 * patterns that classify text fields such as grade type, lesson status and absence status.
 */
package hu.dradatec.app.data;

import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.J;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw Kréta JSON → domain models.
 * Every field is read defensively; dates are parsed to {@link LocalDateTime}.
 */
public final class Norm {
    private Norm() {}

    private static final Pattern SZAZAL = Pattern.compile("szazal", Pattern.CASE_INSENSITIVE);
    /**
     * Matches anywhere in the type name. grades() also requires EVKOZI not to match, so a type
     * holding both fragments counts as a mid-year grade, not a term grade.
     */
    private static final Pattern TERM = Pattern.compile("felevi|evvegi|ev_vegi|vegi", Pattern.CASE_INSENSITIVE);
    private static final Pattern EVKOZI = Pattern.compile("evkozi", Pattern.CASE_INSENSITIVE);
    private static final Pattern ELMARADT = Pattern.compile("elmaradt", Pattern.CASE_INSENSITIVE);
    /**
     * Applied in lessons() to the joined subject, name, topic and type text. Any hit drops the
     * entry as a break or holiday. UNICODE_CASE extends the case-insensitive match to accented
     * letters.
     */
    private static final Pattern NOT_LESSON = Pattern.compile(
            "(munkasz[üu]net|[őo]szi sz[üu]net|t[ée]li sz[üu]net|tavaszi sz[üu]net|ny[áa]ri sz[üu]net"
                    + "|tan[íi]t[áa]si sz[üu]net|tan[íi]t[áa]s n[ée]lk[üu]li|sz[üu]netnap|ünnepnap)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Justified only when the whole status is "igazolt" (case-insensitive).
    private static final Pattern IGAZOLT = Pattern.compile("^igazolt$", Pattern.CASE_INSENSITIVE);
    /**
     * A substring match, unlike IGAZOLT, which needs the whole status. A status such as
     * "nem_igazolt" therefore sets na but not ok.
     */
    private static final Pattern NEM_IGAZOL = Pattern.compile("nem_igazol", Pattern.CASE_INSENSITIVE);

    /** Collects the JSON objects of the array that {@code J.arr} yields for obj. */
    private static List<JSONObject> items(Object obj) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray arr = J.arr(obj);
        for (int i = 0; i < arr.length(); i++) {
            // Array elements that are not objects give null here and are skipped.
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private static String str(JSONObject o, String key, String innerKey) {
        // Reads a field of a nested object. For example, str(b, "Tipus", "Nev") reads b.Tipus.Nev.
        return J.str(J.obj(o, key), innerKey);
    }

    private static Integer intOrNull(JSONObject o, String key) {
        Double d = J.num(o, key);
        // Math.round rounds halves up, so 2.5 gives 3 and 3.4 gives 3.
        return d == null ? null : (int) Math.round(d);
    }

    /** Use fallback only when the value is empty. */
    private static String orElse(String s, String fallback) {
        return s.isEmpty() ? fallback : s;
    }

    // ─────────────────────────────────────────────────────────────
    // Grades
    // ─────────────────────────────────────────────────────────────
    public static List<Models.Grade> grades(Object bevitelek) {
        List<Models.Grade> out = new ArrayList<>();
        for (JSONObject b : items(bevitelek)) {
            // The creation date is preferred and the recording date is the fallback. Entries with
            // neither date parseable are dropped.
            LocalDateTime date = Dt.parse(J.first(b, "KeszitesDatuma", "RogzitesDatuma"));
            if (date == null) continue;
            Models.Grade g = new Models.Grade();
            g.type = str(b, "Tipus", "Nev");
            g.kind = str(b, "ErtekFajta", "Nev");
            Double num = J.num(b, "SzamErtek");
            // Only values in 1..5 inclusive become a grade. For example, 4.6 gives 5, while 0 or
            // 5.5 give null.
            g.value = (num != null && num >= 1 && num <= 5) ? (int) Math.round(num) : null;
            if (SZAZAL.matcher(g.kind).find()) g.value = null; // percentage-type values are not 1–5 grades
            g.id = J.str(b, "Uid");
            g.date = date;
            g.subject = orElse(str(b, "Tantargy", "Nev"), "Egyéb");
            g.topic = J.str(b, "Tema");
            g.teacher = J.str(b, "ErtekeloTanarNeve");
            g.text = J.first(b, "SzovegesErtek", "SzovegesErtekelesRovidNev");
            // Weight in percent (100 = normal); missing or zero counts as 100.
            Double wPct = J.num(b, "SulySzazalekErteke");
            // Converts the percentage to a multiplier: 200 gives 2.0 and 50 gives 0.5.
            g.weight = (wPct == null || wPct == 0) ? 1 : wPct / 100.0;
            g.mode = str(b, "Mod", "Leiras");
            // For example, a type containing "felevi" gives true, while one containing "evkozi"
            // gives false even if it also contains "vegi".
            g.isTerm = TERM.matcher(g.type).find() && !EVKOZI.matcher(g.type).find();
            out.add(g);
        }
        // Newest grade first.
        out.sort((a, b) -> b.date.compareTo(a.date));
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // Timetable lessons
    // ─────────────────────────────────────────────────────────────
    public static List<Models.Lesson> lessons(Object orarend) {
        List<Models.Lesson> out = new ArrayList<>();
        for (JSONObject o : items(orarend)) {
            // The four fields are joined with spaces so that one NOT_LESSON search covers them
            // all.
            String hay = String.join(" ", str(o, "Tantargy", "Nev"), J.str(o, "Nev"),
                    J.str(o, "Tema"), str(o, "Tipus", "Nev"));
            if (NOT_LESSON.matcher(hay).find()) continue;
            LocalDateTime start = Dt.parse(J.str(o, "KezdetIdopont"));
            if (start == null) continue;
            Models.Lesson l = new Models.Lesson();
            l.id = J.str(o, "Uid");
            l.start = start;
            l.end = Dt.parse(J.str(o, "VegIdopont"));
            if (l.end == null) l.end = start.plusMinutes(45); // missing end → 45-min lesson
            // Fallback chain: the subject name, then the entry's own name, then "Óra".
            l.subject = orElse(str(o, "Tantargy", "Nev"), orElse(J.str(o, "Nev"), "Óra"));
            l.name = J.str(o, "Nev");
            l.teacher = J.str(o, "TanarNeve");
            l.sub = J.str(o, "HelyettesitoTanarNeve");
            Object terem = o.opt("Tanterem");
            // The room field may arrive as a plain string or as an object with a Nev field. Any
            // other shape gives an empty name.
            String roomName = terem instanceof String ? (String) terem
                    : (terem instanceof JSONObject ? J.str((JSONObject) terem, "Nev") : "");
            // Room precedence is TeremNeve, then the Tanterem value, then Terem.
            l.room = orElse(J.str(o, "TeremNeve"), orElse(roomName, J.str(o, "Terem")));
            l.nr = intOrNull(o, "Oraszam");
            // A lesson counts as cancelled when its status name contains "elmaradt".
            l.off = ELMARADT.matcher(str(o, "Allapot", "Nev")).find();
            l.topic = J.str(o, "Tema");
            // The test and homework flags come only from whether the linked Uid field is truthy.
            l.test = J.truthy(o, "BejelentettSzamonkeresUid");
            l.hw = J.truthy(o, "HaziFeladatUid");
            out.add(l);
        }
        // Earliest lesson first.
        out.sort((a, b) -> a.start.compareTo(b.start));
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // Absences
    // ─────────────────────────────────────────────────────────────
    public static List<Models.Absence> absences(Object hianyzasok) {
        List<Models.Absence> out = new ArrayList<>();
        for (JSONObject h : items(hianyzasok)) {
            LocalDateTime date = Dt.parse(J.str(h, "Datum"));
            if (date == null) continue;
            Models.Absence a = new Models.Absence();
            a.id = J.str(h, "Uid");
            a.date = date;
            a.subject = orElse(str(h, "Tantargy", "Nev"), "Egyéb");
            a.nr = intOrNull(h, "Oraszam");
            a.teacher = J.str(h, "RogzitoTanarNeve");
            a.status = J.str(h, "IgazolasAllapota");
            // The justification type prefers the name and falls back to the description.
            a.type = orElse(str(h, "IgazolasTipusa", "Nev"), str(h, "IgazolasTipusa", "Leiras"));
            Double kes = J.num(h, "KesesPercben");
            // Late minutes default to 0 when absent and are rounded otherwise.
            a.late = kes == null ? 0 : (int) Math.round(kes);
            a.kind = str(h, "Tipus", "Nev");
            a.ok = IGAZOLT.matcher(a.status).find();
            a.na = NEM_IGAZOL.matcher(a.status).find();
            out.add(a);
        }
        // Newest absence first.
        out.sort((a, b) -> b.date.compareTo(a.date));
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // Homework
    // ─────────────────────────────────────────────────────────────
    public static List<Models.Homework> homework(Object payload) {
        List<Models.Homework> out = new ArrayList<>();
        for (JSONObject o : items(payload)) {
            LocalDateTime due = Dt.parse(J.str(o, "HataridoDatuma"));
            if (due == null) continue;
            Models.Homework h = new Models.Homework();
            h.id = J.str(o, "Uid");
            h.subject = orElse(J.str(o, "TantargyNeve"), "Egyéb");
            h.teacher = J.str(o, "RogzitoTanarNeve");
            h.text = J.str(o, "Szoveg");
            h.given = Dt.parse(J.str(o, "FeladasDatuma"));
            // When the assignment date is missing, the due date stands in.
            if (h.given == null) h.given = due;
            h.due = due;
            h.done = J.truthy(o, "IsMegoldva");
            out.add(h);
        }
        // Earliest due date first.
        out.sort((a, b) -> a.due.compareTo(b.due));
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // Tests / exams
    // ─────────────────────────────────────────────────────────────
    public static List<Models.TestItem> tests(Object bejelentettek) {
        List<Models.TestItem> out = new ArrayList<>();
        for (JSONObject o : items(bejelentettek)) {
            LocalDateTime date = Dt.parse(J.str(o, "Datum"));
            if (date == null) continue;
            Models.TestItem t = new Models.TestItem();
            t.id = J.str(o, "Uid");
            t.date = date;
            // Fallback chain: the flat subject name, then the nested subject name, then "Egyéb".
            t.subject = orElse(J.str(o, "TantargyNeve"), orElse(str(o, "Tantargy", "Nev"), "Egyéb"));
            t.teacher = J.str(o, "RogzitoTanarNeve");
            t.topic = J.str(o, "Temaja");
            // Prefers the description over the name, which is the reverse of the order used for
            // absence types.
            t.kind = orElse(str(o, "Modja", "Leiras"), str(o, "Modja", "Nev"));
            t.nr = intOrNull(o, "OrarendiOraOraszama");
            out.add(t);
        }
        // Earliest test first.
        out.sort((a, b) -> a.date.compareTo(b.date));
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // Notes
    // ─────────────────────────────────────────────────────────────
    public static List<Models.Note> notes(Object payload) {
        List<Models.Note> out = new ArrayList<>();
        for (JSONObject o : items(payload)) {
            // Unlike the other methods, notes are kept even when no date parses.
            Models.Note n = new Models.Note();
            n.id = J.str(o, "Uid");
            n.title = J.str(o, "Cim");
            n.text = J.str(o, "Tartalom");
            n.date = Dt.parse(J.first(o, "FeljegyzesDatuma", "Datum"));
            n.teacher = J.str(o, "KeszitoTanarNeve");
            n.type = str(o, "Tipus", "Nev");
            out.add(n);
        }
        // Newest first. Notes with a null date sort after all dated ones, and two undated notes
        // compare equal.
        out.sort((a, b) -> {
            if (a.date != null && b.date != null) return b.date.compareTo(a.date);
            if (a.date == null) return (b.date == null) ? 0 : 1;
            return -1;
        });
        return out;
    }
}
