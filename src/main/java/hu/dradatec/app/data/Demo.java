/*
 * Builds a fake school dataset as JSON shaped like the API responses, one generator per endpoint
 * type, reached through data(). Each generator draws from its own Random, seeded from the caller's
 * seed plus a fixed kind tag. The same seed gives the same values on every launch, while dates are
 * counted from today's midnight. The timetable has a fixed weekly layout per seed. orarend
 * combines that layout with a per-day Random, so a given day looks the same on every request.
 */
package hu.dradatec.app.data;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deterministic demo/test dataset: per-seed generated student profile,
 * grades, timetable (weekdays only), homework, tests, absences and teacher
 * notes, shaped like the API responses.
 */
@SuppressWarnings("SpellCheckingInspection") // Hungarian content
public final class Demo {
    private Demo() {}

    /** Institution identifier of the demo dataset. */
    public static final String INST = "demo";

    /** Subjects with a plausible reference teacher name. */
    private static final String[][] SUBJECTS = {
            {"Matematika", "Kovács Éva"}, {"Magyar nyelv és irodalom", "Szabó Katalin"},
            {"Történelem", "Tóth Gábor"}, {"Angol nyelv", "Nagy Anna"},
            {"Fizika", "Horváth Péter"}, {"Kémia", "Varga Zsuzsa"},
            {"Biológia", "Molnár Ildikó"}, {"Földrajz", "Kiss László"},
            {"Informatika", "Farkas Dávid"}, {"Testnevelés", "Balogh Tamás"},
            {"Ének-zene", "Papp Mária"}, {"Német nyelv", "Simon Judit"},
    };

    // {Description, Weight %}
    private static final Object[][] GRADE_KINDS = {
            {"Dolgozat", 200}, {"Témazáró dolgozat", 300}, {"Felelet", 100},
            {"Röpdolgozat", 100}, {"Házi feladat", 50}, {"Órai munka", 100},
    };

    private static final String[] TOPICS = {
            "Másodfokú egyenletek", "Az első világháború", "Present perfect",
            "Newton törvényei", "Sav-bázis reakciók", "A sejt felépítése",
            "Európa éghajlata", "Függvények", "Programozási alapok",
            "Verselemzés", "Állóképesség", "Mozgások",
    };

    /**
     * Some templates contain %d and some do not. String.format ignores the extra page argument for
     * those without it.
     */
    private static final String[] HW_TEXTS = {
            "Tankönyv %d. oldal 3–5. feladat", "Szószedet tanulása a következő órára",
            "Munkafüzet %d. oldal kitöltése", "Készíts vázlatot a tanult anyagból",
            "Gyakorló feladatok a %d. oldalról", "Olvasd el a leckét, és jegyzetelj",
    };

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private static String iso(LocalDateTime dt) {
        return dt.format(ISO);
    }

    private static LocalDateTime today() {
        return LocalDate.now().atStartOfDay();
    }

    // ── Deterministic per-(seed, kind) RNG ────────────────────────────────────
    // The string "seed:kind" is folded into a long with a 31x polynomial, so
    // the dataset stays stable across launches.
    private static Random rng(String seed, String kind) {
        String s = seed + ":" + kind;
        long h = 1125899906842597L;
        for (int i = 0; i < s.length(); i++) {
            h = h * 31 + s.charAt(i);
        }
        return new Random(h);
    }

    /**
     * Uniform choice. The array must be non-empty, since nextInt(0) throws.
     */
    private static <T> T pick(Random r, T[] arr) {
        return arr[r.nextInt(arr.length)];
    }

    /**
     * Both ends are inclusive: between(r, 7, 12) returns 7 to 12. hi must not be below lo.
     */
    private static int between(Random r, int lo, int hi) {
        return lo + r.nextInt(hi - lo + 1);
    }

    private static JSONObject nev(String value) throws JSONException {
        return new JSONObject().put("Nev", value);
    }

    // ── Deterministic timetable (fixed per seed, as at a real school) ─────────

    /** 5 school days; ~5-7 periods each → {subject, teacher} pairs. */
    private static String[][][] timetable(String seed) {
        Random r = rng(seed, "tt");
        int[] periodCounts = {5, 6, 7};
        String[][][] days = new String[5][][];
        for (int day = 0; day < 5; day++) {
            int periods = periodCounts[r.nextInt(periodCounts.length)];
            days[day] = new String[periods][];
            for (int p = 0; p < periods; p++) {
                days[day][p] = pick(r, SUBJECTS);
            }
        }
        return days;
    }

    // ── tanulo: student profile ───────────────────────────────────────────────

    private static JSONObject tanulo() throws JSONException {
        // Fixed profile that ignores the seed.
        return new JSONObject()
                .put("Nev", "Teszt Elek")
                .put("IntezmenyNev", "Teszt Gimnázium")
                .put("Oktatasi_Azonosito", "00000000000");
    }

    // ── jegyek: grades ────────────────────────────────────────────────────────

    private static JSONArray jegyek(String seed) throws JSONException {
        Random r = rng(seed, "gr");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        int[] values = {1, 2, 3, 4, 5};
        // The weights sum to 39, which matches nextInt(39) below. A roll of 0 gives 1; 1–4 gives
        // 2; 5–12 gives 3; 13–24 gives 4; 25–38 gives 5. For example, a roll of 20 gives 4.
        int[] valueW = {1, 4, 8, 12, 14};
        for (int si = 0; si < SUBJECTS.length; si++) {
            int count = between(r, 7, 12);
            for (int gi = 0; gi < count; gi++) {
                // The draw order (kind, date, value roll, topic) fixes the stream; reordering
                // these calls changes every later grade for the same seed.
                Object[] kind = pick(r, GRADE_KINDS);
                LocalDateTime date = now.minusDays(between(r, 0, 120));
                // Weighted value pick without dependencies.
                int v = values[0];
                int roll = r.nextInt(39), acc = 0;
                for (int k = 0; k < values.length; k++) {
                    acc += valueW[k];
                    if (roll < acc) {
                        v = values[k];
                        break;
                    }
                }
                // The Uid combines the subject index and the grade index, so it is unique within
                // one result.
                out.put(new JSONObject()
                        .put("Uid", "g" + si + "_" + gi)
                        .put("KeszitesDatuma", iso(date))
                        .put("RogzitesDatuma", iso(date))
                        .put("Tantargy", nev(SUBJECTS[si][0]))
                        .put("SzamErtek", v)
                        .put("Tema", pick(r, TOPICS))
                        .put("ErtekeloTanarNeve", SUBJECTS[si][1])
                        .put("SulySzazalekErteke", kind[1])
                        .put("Tipus", nev("evkozi_jegy_ertekeles"))
                        .put("ErtekFajta", nev("Osztalyzat"))
                        .put("Mod", new JSONObject().put("Leiras", kind[0])));
            }
        }
        return out;
    }

    // ── orarend: timetable ────────────────────────────────────────────────────

    private static JSONArray orarend(String seed, Map<String, String> p) throws JSONException {
        String[][][] tt = timetable(seed);
        LocalDate d0;
        LocalDate d1;
        // The parameters need at least ten characters in yyyy-MM-dd form. A missing map, missing
        // key, short string or bad date all fall back to the current week, Monday through Sunday.
        try {
            d0 = LocalDate.parse(p.get("datumTol").substring(0, 10));
            d1 = LocalDate.parse(p.get("datumIg").substring(0, 10));
        } catch (Exception e) {
            d0 = LocalDate.now().with(DayOfWeek.MONDAY);
            d1 = d0.plusDays(6);
        }
        JSONArray out = new JSONArray();
        // Both ends of the range are inclusive. If d0 is after d1, no lessons are produced.
        for (LocalDate day = d0; !day.isAfter(d1); day = day.plusDays(1)) {
            int wd = day.getDayOfWeek().getValue() - 1; // 0 = Monday
            if (wd >= 5) continue; // no lessons at the weekend
            // The per-day stream is keyed by the date with its dashes removed, so each calendar
            // day gets fixed cancellations, substitutions and rooms.
            Random r = rng(seed, "d" + day.toString().replace("-", ""));
            for (int pi = 0; pi < tt[wd].length; pi++) {
                String[] cell = tt[wd][pi];
                String subj = cell[0];
                String teach = cell[1];
                // Periods are 55 minutes apart and last 45, so pi = 2 starts at 9:50 and ends at
                // 10:35.
                LocalDateTime start = day.atTime(8, 0).plusMinutes(pi * 55L);
                boolean cancelled = r.nextDouble() < 0.04;
                boolean substitute = r.nextDouble() < 0.05;
                // The room number depends only on the subject name: the character sum mod 20, plus
                // 10, falls between 10 and 29. Only the letter is random per lesson.
                int charSum = 0;
                for (int i = 0; i < subj.length(); i++) {
                    charSum += subj.charAt(i);
                }
                String room = "ABC".charAt(r.nextInt(3)) + String.valueOf(charSum % 20 + 10);
                // The "x" values only mark that homework or a test is linked; they match no Uid
                // produced by hazi or szamonkeres.
                boolean hasHw = r.nextDouble() < 0.15;
                boolean hasTs = r.nextDouble() < 0.06;
                out.put(new JSONObject()
                        .put("Uid", "l" + day.toString().replace("-", "") + pi)
                        .put("KezdetIdopont", iso(start))
                        .put("VegIdopont", iso(start.plusMinutes(45)))
                        .put("Tantargy", nev(subj))
                        .put("Nev", subj)
                        .put("TanarNeve", teach)
                        .put("HelyettesitoTanarNeve", substitute ? "Teszt Helyettes" : "")
                        .put("TeremNeve", room)
                        .put("Oraszam", pi + 1)
                        .put("Allapot", nev(cancelled ? "Elmaradt" : "Megtartott"))
                        .put("Tema", "")
                        .put("HaziFeladatUid", hasHw ? "x" : JSONObject.NULL)
                        .put("BejelentettSzamonkeresUid", hasTs ? "x" : JSONObject.NULL));
            }
        }
        return out;
    }

    // ── hazi: homework ────────────────────────────────────────────────────────

    private static JSONArray hazi(String seed) throws JSONException {
        Random r = rng(seed, "hw");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        // Always nine items, due between six days ago and a week from today.
        for (int i = 0; i < 9; i++) {
            String[] s = pick(r, SUBJECTS);
            LocalDateTime due = now.plusDays(between(r, -6, 7));
            // The page number is drawn even when the chosen template has no %d, which keeps the
            // stream the same.
            String text = String.format(pick(r, HW_TEXTS), between(r, 10, 150));
            out.put(new JSONObject()
                    .put("Uid", "h" + i)
                    .put("TantargyNeve", s[0])
                    .put("RogzitoTanarNeve", s[1])
                    .put("Szoveg", text)
                    .put("FeladasDatuma", iso(due.minusDays(between(r, 1, 5))))
                    .put("HataridoDatuma", iso(due))
                    .put("IsMegoldva", due.isBefore(now) && r.nextDouble() < 0.7));
        }
        return out;
    }

    // ── szamonkeres: announced tests ──────────────────────────────────────────

    private static JSONArray szamonkeres(String seed) throws JSONException {
        Random r = rng(seed, "ts");
        LocalDateTime now = today();
        String[] modes = {"Dolgozat", "Témazáró dolgozat", "Röpdolgozat"};
        JSONArray out = new JSONArray();
        // Seven tests, dated between 30 days ago and 14 days ahead, in periods 1 to 6.
        for (int i = 0; i < 7; i++) {
            String[] s = pick(r, SUBJECTS);
            out.put(new JSONObject()
                    .put("Uid", "s" + i)
                    .put("Datum", iso(now.plusDays(between(r, -30, 14))))
                    .put("TantargyNeve", s[0])
                    .put("RogzitoTanarNeve", s[1])
                    .put("Temaja", pick(r, TOPICS))
                    .put("Modja", new JSONObject().put("Leiras", pick(r, modes)))
                    .put("OrarendiOraOraszama", between(r, 1, 6)));
        }
        return out;
    }

    // ── mulasztasok: absences / late ──────────────────────────────────────────

    private static JSONArray mulasztasok(String seed) throws JSONException {
        Random r = rng(seed, "ab");
        LocalDateTime now = today();
        JSONArray out = new JSONArray();
        for (int i = 0; i < 8; i++) {
            String[] s = pick(r, SUBJECTS);
            // Excused and late are drawn independently, so a late arrival can also be marked
            // excused or unexcused.
            boolean excused = r.nextDouble() < 0.75;
            boolean late = r.nextDouble() < 0.3;
            out.put(new JSONObject()
                    .put("Uid", "m" + i)
                    .put("Datum", iso(now.minusDays(between(r, 1, 90))))
                    .put("Tantargy", nev(s[0]))
                    .put("Oraszam", between(r, 1, 7))
                    .put("RogzitoTanarNeve", s[1])
                    .put("IgazolasAllapota", excused ? "Igazolt" : "Igazolatlan")
                    .put("IgazolasTipusa", excused ? nev("Orvosi igazolás") : JSONObject.NULL)
                    .put("KesesPercben", late ? between(r, 3, 20) : 0)
                    .put("Tipus", nev(late ? "keses" : "hianyzas")));
        }
        return out;
    }

    // ── feljegyzesek: teacher notes ───────────────────────────────────────────

    private static JSONArray feljegyzesek(String seed) throws JSONException {
        Random r = rng(seed, "nt");
        LocalDateTime now = today();
        // Exactly three notes, in this fixed order; only their dates and teachers vary with the
        // seed.
        String[][] notes = {
                {"Dicséret", "Kiváló órai munkáért."},
                {"Figyelmeztetés", "Késés az első óráról."},
                {"Értesítés", "Szülői értekezlet jövő héten."},
        };
        JSONArray out = new JSONArray();
        for (int i = 0; i < 3; i++) {
            out.put(new JSONObject()
                    .put("Uid", "n" + i)
                    .put("Cim", notes[i][0])
                    .put("Tartalom", notes[i][1])
                    .put("FeljegyzesDatuma", iso(now.minusDays(between(r, 1, 40))))
                    .put("KeszitoTanarNeve", pick(r, SUBJECTS)[1])
                    .put("Tipus", nev(notes[i][0])));
        }
        return out;
    }

    // ── Dispatch ──────────────────────────────────────────────────────────────

    /**
     * Generate the data for one endpoint type: tanulo → object, the rest →
     * array; unknown types yield an empty array.
     *
     * @param seed seed of the generated dataset
     */
    public static Object data(String seed, String type, Map<String, String> p) {
        try {
            switch (type) {
                case "tanulo":
                    return tanulo();
                case "jegyek":
                    return jegyek(seed);
                case "orarend":
                    return orarend(seed, p);
                case "mulasztasok":
                    return mulasztasok(seed);
                case "hazi":
                    return hazi(seed);
                case "szamonkeres":
                    return szamonkeres(seed);
                case "feljegyzesek":
                    return feljegyzesek(seed);
            }
        } catch (JSONException e) {
            // Synthetic data built from constants can't be malformed.
        }
        return new JSONArray();
    }
}
