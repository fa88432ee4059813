/*
 * Holds the signed-in student's state in static fields and turns it into lists for display.
 * fetchBundle asks Kreta for each BUNDLE key and collects the results in a Bundle without writing
 * raw; applyBundle then merges a bundle into raw, errors and weekCache. cachedBundle builds a
 * bundle from stored responses instead of fetching. The list getters read raw through Norm and
 * layer prefs on top: grade overrides, hidden subjects, own homework and tests, and developer
 * fill-in lessons. hwDone is loaded from the account only in reset, and persist or flushNow save
 * prefs for the current account.
 */
package hu.dradatec.app.data;

import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Az alkalmazás állapota: a bejelentkezett tanuló nyers API-válaszai, a
 * belőlük normalizált listák és a lekérések csomagban
 * (ld. {@link #fetchBundle(boolean)}).
 */
public final class St {
    /**
     * Result of one bundle run. items and errors are keyed by request key. relogin is set when the
     * run stopped for a new login. waitSec and cooldownSec report the remaining force grace and
     * the Kreta cooldown.
     */
    public static final class Bundle {
        public final Map<String, Models.Raw> items = new LinkedHashMap<>();
        public final Map<String, String> errors = new LinkedHashMap<>();
        public String relogin;
        public boolean refreshed;
        public boolean stale;
        public boolean throttled;
        public long waitSec;
        public long cooldownSec;
    }

    public static Prefs prefs = new Prefs();
    /**
     * Last applied response per request key. applyBundle fills it and reset clears it.
     */
    public static final Map<String, Models.Raw> raw = new ConcurrentHashMap<>();
    public static final Map<String, String> errors = new LinkedHashMap<>();
    /** {@code hétfő ISO-dátuma} → órarend */
    public static final Map<String, Models.Raw> weekCache = new ConcurrentHashMap<>();
    /**
     * Request keys fetched together, in this order. fetchBundle stops at the first relogin error,
     * so the keys after it are then missing from the bundle.
     */
    public static final String[] BUNDLE = {"tanulo", "jegyek", "orarend", "mulasztasok",
            "hazi", "szamonkeres", "feljegyzesek"};

    /** A lekérések megjelenített nevei. */
    public static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        LABELS.put("tanulo", "adatlap");
        LABELS.put("jegyek", "jegyek");
        LABELS.put("orarend", "órarend");
        LABELS.put("mulasztasok", "hiányzások");
        LABELS.put("hazi", "házi");
        LABELS.put("szamonkeres", "számonkérések");
        LABELS.put("feljegyzesek", "feljegyzések");
    }

    private St() {}

    /**
     * Drops all per-account state, including the forced-refresh time. It then reloads the ticked
     * homework ids of the current account, or starts an empty set when no account is signed in.
     */
    public static void reset() {
        prefs = new Prefs();
        raw.clear();
        errors.clear();
        weekCache.clear();
        lastForce = 0;
        Store.Account a = Store.account();
        hwDone = a == null ? new TreeSet<>() : new TreeSet<>(Store.hwDone(a.ukey));
    }

    /** Halogató mentés (nem minden koppintásra): ~0,45 s-on belül összevonja. */
    public static void persist() {
        // Removing the pending save first means that a burst of calls within 450 ms ends in a
        // single flushNow.
        Async.handler().removeCallbacks(SAVE);
        Async.ui(SAVE, 450);
    }

    private static final Runnable SAVE = St::flushNow;

    /** Azonnali mentés a háttérszálon. */
    public static void flushNow() {
        Async.handler().removeCallbacks(SAVE);
        Store.Account a = Store.account();
        if (a == null) {
            return;
        }
        // The account key is captured now, so an account change before the background save runs
        // does not redirect it.
        String u = a.ukey;
        Prefs copy = Prefs.fromJson(prefs.toJson()); // hogy a háttérszál ne lássa a közbeni módosításokat
        Async.bg(() -> Store.savePrefs(u, copy));
    }

    // --- névproxik ---

    public static String subjName(String id) {
        // Falls back to the id itself when no non-empty custom name exists, and to an empty string
        // for a null id.
        String n = id == null ? null : prefs.subjectNames.get(id);
        return n == null || n.isEmpty() ? (id == null ? "" : id) : n;
    }

    public static String teacherName(String id) {
        if (id == null || id.isEmpty()) {
            return "";
        }
        String n = prefs.teacherNames.get(id);
        return n == null || n.isEmpty() ? id : n;
    }

    public static String studentName() {
        Models.Raw r = raw.get("tanulo");
        if (r != null && r.data instanceof JSONObject) {
            String n = ((JSONObject) r.data).optString("Nev", "");
            if (!n.isEmpty()) {
                return n;
            }
        }
        Store.Account a = Store.account();
        return a == null ? "" : a.name;
    }

    /** Az üdvözlés neve: a becenév, a megadott név vagy a teljes név utolsó tagja. */
    public static String shownName() {
        if (!prefs.nickname.isEmpty()) {
            return prefs.nickname;
        }
        if (!prefs.displayName.isEmpty()) {
            return prefs.displayName;
        }
        String n = studentName().trim();
        if (n.isEmpty()) {
            return "Diák";
        }
        // Example: a full name "A B C" splits on whitespace into three parts, and "C" is returned.
        String[] p = n.split("\\s+");
        return p[p.length - 1];
    }

    // --- normalizált lekérések ---

    private static Object d(String key) {
        // Returns null when the key has not been applied yet, and Norm then receives null.
        Models.Raw r = raw.get(key);
        return r == null ? null : r.data;
    }

    public static List<Models.Grade> grades() {
        // With goodStudent on, every grade that has a value is shown as 5. Grades without a value
        // keep none, so averages still skip them.
        List<Models.Grade> g = Norm.grades(d("jegyek"));
        if (prefs.goodStudent) {
            for (Models.Grade x : g) {
                if (x.value != null) {
                    x.value = 5;
                }
            }
        }
        return g;
    }

    public static List<Models.Grade> numericGrades() {
        List<Models.Grade> out = new ArrayList<>();
        for (Models.Grade g : grades()) {
            // Keeps only valued, non-term grades whose subject is not hidden in prefs; bySubject
            // groups these.
            if (g.value != null && !g.isTerm && !prefs.hiddenSubjects.contains(g.subject)) {
                out.add(g);
            }
        }
        return out;
    }

    public static List<Models.Grade> termGrades() {
        List<Models.Grade> out = new ArrayList<>();
        for (Models.Grade g : grades()) {
            if (g.isTerm) {
                out.add(g);
            }
        }
        return out;
    }

    public static List<Models.Lesson> lessons() {
        return fillTestLessons(Norm.lessons(d("orarend")), Dt.mondayOf(Dt.today()));
    }

    public static List<Models.Absence> absences() {
        return Norm.absences(d("mulasztasok"));
    }

    /** A dátum napkezdete; ha nem értelmezhető, a mai napé. */
    private static LocalDateTime day(String date) {
        // Own items use this so that they sort with fetched ones. An unreadable date places them
        // on today.
        LocalDate d = Dt.parseDate(date);
        return (d == null ? Dt.today() : d).atStartOfDay();
    }

    // --- házi feladatok pipálása ---
    private static Set<String> hwDone = new TreeSet<>();

    public static List<Models.Homework> homework() {
        List<Models.Homework> out = new ArrayList<>();
        for (Models.Homework h : Norm.homework(d("hazi"))) {
            // The done flag is applied from hwDone on each call, so ticks survive a new fetch of
            // the homework list.
            if (hwDone.contains(h.id)) {
                h.done = true;
            }
            out.add(h);
        }
        for (Models.Plan p : prefs.myHomework) {
            Models.Homework o = new Models.Homework();
            // The own_ prefix keeps own ids apart from fetched ones. setHomeworkDone strips those
            // four characters to find the matching plan.
            o.id = "own_" + p.id;
            o.subject = p.subject;
            o.text = p.body;
            o.given = day(p.date);
            // Own homework has only one date, so it is due on the day it was given.
            o.due = o.given;
            o.done = p.done;
            o.own = true;
            out.add(o);
        }
        out.sort((x, y) -> x.due.compareTo(y.due));
        return out;
    }

    /** Saját tételnél a beállításokba, egyébként a fiók kipipált listájába ment. */
    public static void setHomeworkDone(Models.Homework h, boolean v) {
        if (h.own) {
            // Example: "own_7" gives plan id "7"; every plan with that id is updated.
            String id = h.id.substring(4);
            for (Models.Plan p : prefs.myHomework) {
                if (p.id.equals(id)) {
                    p.done = v;
                }
            }
            persist();
            return;
        }
        if (v) {
            hwDone.add(h.id);
        } else {
            hwDone.remove(h.id);
        }
        Store.Account a = Store.account();
        if (a != null) {
            String u = a.ukey;
            // The background save receives a copy, so ticks made later cannot change the set while
            // it is being written.
            Set<String> copy = new TreeSet<>(hwDone);
            Async.bg(() -> Store.saveHwDone(u, copy));
        }
    }

    public static List<Models.TestItem> tests() {
        List<Models.TestItem> out = new ArrayList<>(Norm.tests(d("szamonkeres")));
        for (Models.Plan p : prefs.myTests) {
            Models.TestItem t = new Models.TestItem();
            t.id = "own_" + p.id;
            t.subject = p.subject;
            t.topic = p.body;
            t.kind = "saját dolgozat";
            t.date = day(p.date);
            t.own = true;
            out.add(t);
        }
        out.sort((x, y) -> x.date.compareTo(y.date));
        return out;
    }

    public static List<Models.Note> notes() {
        return Norm.notes(d("feljegyzesek"));
    }

    // --- átlagok ---

    public static Double avgOf(List<Models.Grade> gs) {
        // With weighting off, each valued grade counts once. With it on, a 5 at weight 200 and a 3
        // at weight 100 give (1000 + 300) / 300 = 4.33. The result is null when no grade has a
        // value or the weights add up to zero.
        boolean w = prefs.weighted;
        double sum = 0;
        double wsum = 0;
        int c = 0;
        for (Models.Grade g : gs) {
            if (g.value == null) {
                continue;
            }
            double wt = w ? g.weight : 1;
            sum += g.value * wt;
            wsum += wt;
            c++;
        }
        return c == 0 || wsum == 0 ? null : sum / wsum;
    }

    /**
     * Groups numericGrades by subject id in first-seen order, then sorts by the shown name with
     * Hungarian collation, so renamed subjects sort by their new name.
     */
    public static List<Models.SubjectAvg> bySubject() {
        Map<String, List<Models.Grade>> by = new LinkedHashMap<>();
        for (Models.Grade g : numericGrades()) {
            by.computeIfAbsent(g.subject, k -> new ArrayList<>()).add(g);
        }
        List<Models.SubjectAvg> out = new ArrayList<>();
        for (Map.Entry<String, List<Models.Grade>> e : by.entrySet()) {
            out.add(new Models.SubjectAvg(e.getKey(), e.getValue(), avgOf(e.getValue())));
        }
        java.text.Collator c = java.text.Collator.getInstance(new Locale("hu"));
        out.sort((x, y) -> c.compare(subjName(x.subject), subjName(y.subject)));
        return out;
    }

    /** Összes szereplő tantárgy, hu rendezéssel. */
    public static List<String> allSubjects() {
        // Collects subject ids from every source but skips fake lessons, so developer fill-ins add
        // no subjects. Null and empty ids are dropped only after collecting.
        Set<String> s = new LinkedHashSet<>();
        for (Models.Grade g : grades()) {
            s.add(g.subject);
        }
        for (Models.Lesson l : lessons()) {
            if (!l.fake) {
                s.add(l.subject);
            }
        }
        for (Models.Absence a : absences()) {
            s.add(a.subject);
        }
        for (Models.Homework h : homework()) {
            s.add(h.subject);
        }
        for (Models.TestItem t : tests()) {
            s.add(t.subject);
        }
        List<String> out = new ArrayList<>();
        for (String x : s) {
            if (x != null && !x.isEmpty()) {
                out.add(x);
            }
        }
        out.sort(java.text.Collator.getInstance(new Locale("hu")));
        return out;
    }

    public static List<String> allTeachers() {
        // Lessons contribute both l.teacher and l.sub, and notes are included here, unlike in
        // allSubjects.
        Set<String> t = new LinkedHashSet<>();
        for (Models.Grade g : grades()) {
            t.add(g.teacher);
        }
        for (Models.Lesson l : lessons()) {
            t.add(l.teacher);
            t.add(l.sub);
        }
        for (Models.Absence a : absences()) {
            t.add(a.teacher);
        }
        for (Models.Homework h : homework()) {
            t.add(h.teacher);
        }
        for (Models.TestItem x : tests()) {
            t.add(x.teacher);
        }
        for (Models.Note n : notes()) {
            t.add(n.teacher);
        }
        List<String> out = new ArrayList<>();
        for (String x : t) {
            if (x != null && !x.isEmpty()) {
                out.add(x);
            }
        }
        out.sort(java.text.Collator.getInstance(new Locale("hu")));
        return out;
    }

    // --- fejlesztői teszt-órarend ---

    private static List<String> testPool(List<Models.Lesson> lessons) {
        // Reads the grades, homework and tests through Norm directly rather than through grades()
        // or homework(), so prefs overrides and own items stay out of the pool. Egyéb is excluded.
        Set<String> s = new LinkedHashSet<>();
        for (Models.Lesson l : lessons) {
            s.add(l.subject);
        }
        for (Models.Grade g : Norm.grades(d("jegyek"))) {
            s.add(g.subject);
        }
        for (Models.Homework h : Norm.homework(d("hazi"))) {
            s.add(h.subject);
        }
        for (Models.TestItem ti : Norm.tests(d("szamonkeres"))) {
            s.add(ti.subject);
        }
        List<String> out = new ArrayList<>();
        for (String x : s) {
            if (x != null && !x.isEmpty() && !x.equals("Egyéb")) {
                out.add(x);
            }
        }
        // With fewer than three usable subjects, the six fixed names replace the known ones
        // entirely.
        if (out.size() >= 3) {
            return out;
        }
        // Kevés ismert tantárgynál alapértelmezett lista.
        List<String> def = new ArrayList<>();
        java.util.Collections.addAll(def, "Matematika", "Magyar nyelv és irodalom", "Történelem",
                "Angol nyelv", "Fizika", "Testnevelés");
        return def;
    }

    /** Fejlesztői módban a hét óra nélküli hétköznapjait álórákkal tölti ki.
     *  A valódi órák maradnak. */
    public static List<Models.Lesson> fillTestLessons(List<Models.Lesson> lessons, LocalDate monday) {
        if (!prefs.devMode || !prefs.devFillTimetable) {
            return lessons;
        }
        List<String> pool = testPool(lessons);
        List<Models.Lesson> out = new ArrayList<>(lessons);
        // Only the five days from monday onward are checked, and a day that has any real lesson is
        // left unchanged.
        for (int day = 0; day < 5; day++) {
            LocalDate d = monday.plusDays(day);
            boolean any = false;
            for (Models.Lesson l : lessons) {
                if (Dt.sameDay(l.start, d)) {
                    any = true;
                    break;
                }
            }
            if (any) {
                continue;
            }
            // A dátumból képzett mag: ugyanarra a napra mindig ugyanaz jön.
            Random rng = new Random(Dt.iso(d).hashCode());
            List<String> todays = new ArrayList<>(pool);
            // The count is 5, 6 or 7, capped by the pool size: a pool of six with nextInt
            // returning 2 gives min(6, 7) = 6 lessons.
            int count = Math.min(todays.size(), 5 + rng.nextInt(3));
            for (int i = 0; i < count; i++) {
                // Removing the drawn subject keeps any subject from repeating within a day.
                String subj = todays.remove(rng.nextInt(todays.size()));
                Models.Lesson l = new Models.Lesson();
                l.id = "test_" + Dt.iso(d) + i;
                // Lessons start at 8:00, one every 55 minutes, and each lasts 45 minutes: the
                // third (i = 2) runs from 9:50 to 10:35.
                l.start = d.atTime(8, 0).plusMinutes(i * 55L);
                l.end = l.start.plusMinutes(45);
                l.subject = subj;
                l.name = subj;
                l.room = "T" + (10 + i);
                l.nr = i + 1;
                l.fake = true;
                out.add(l);
            }
        }
        out.sort((x, y) -> x.start.compareTo(y.start));
        return out;
    }

    /**
     * Returns the smallest positive fetchedAt among applied responses, skipping tanulo, or null
     * when none qualifies.
     */
    public static Double oldestFetch() {
        Double best = null;
        for (Map.Entry<String, Models.Raw> e : raw.entrySet()) {
            if (e.getKey().equals("tanulo") || e.getValue().fetchedAt <= 0) {
                continue;
            }
            if (best == null || e.getValue().fetchedAt < best) {
                best = e.getValue().fetchedAt;
            }
        }
        return best;
    }

    // --- paraméterek ---

    public static Map<String, String> params(String p) {
        return defaults(p);
    }

    private static Map<String, String> defaults(String p) {
        Map<String, String> out = new HashMap<>();
        LocalDate today = Dt.today();
        // orarend asks for a seven-day span from m to six days later, hazi for the last 21 days
        // and szamonkeres for the last 60; any other key gets no parameters.
        if (p.equals("orarend")) {
            LocalDate m = Dt.mondayOf(today);
            out.put("datumTol", Dt.iso(m));
            out.put("datumIg", Dt.iso(m.plusDays(6)));
        } else if (p.equals("hazi")) {
            out.put("datumTol", Dt.iso(today.minusDays(21)));
        } else if (p.equals("szamonkeres")) {
            out.put("datumTol", Dt.iso(today.minusDays(60)));
        }
        return out;
    }

    /**
     * Uses the same default parameters as fetchBundle and fetches nothing. Keys without a cached
     * response are left out of the bundle.
     */
    public static Bundle cachedBundle() {
        Bundle b = new Bundle();
        for (String p : BUNDLE) {
            Models.Raw r = Kreta.cached(p, defaults(p));
            if (r != null) {
                b.items.put(p, r);
            }
        }
        return b;
    }

    // --- hálózati lekérés ---

    private static double lastForce;

    /** Két kényszerített frissítés között ennyi másodpercet kell várni. */
    private static final int GRACE = 60;

    /** A következő kényszerített frissítésig hátralévő másodpercek. */
    private static synchronized double forceWait() {
        return Math.max(0, lastForce + GRACE - Kreta.now());
    }

    public static Bundle fetchBundle(boolean force) {
        Bundle b = new Bundle();
        if (force) {
            // Túl sűrű kényszerítésnél sima lekérés lesz belőle.
            synchronized (St.class) {
                if (forceWait() > 0) {
                    b.throttled = true;
                    force = false;
                } else {
                    // Setting the time inside the same lock as the check means two concurrent
                    // forced calls cannot both pass.
                    lastForce = Kreta.now();
                }
            }
        }
        for (String p : BUNDLE) {
            try {
                // tanulo is never force-fetched, even during a forced run.
                Models.Raw r = Kreta.fetch(p, defaults(p), force && !p.equals("tanulo"));
                b.items.put(p, r);
                if (p.equals("orarend") && !r.cached) {
                    timetableFetched();
                }
                if (!r.cached) {
                    b.refreshed = true;
                }
                if (r.stale) {
                    b.stale = true;
                }
            } catch (Kreta.KretaError e) {
                // A relogin error ends the loop at once and returns the keys fetched so far;
                // waitSec and cooldownSec then stay 0.
                if (e.relogin()) {
                    b.relogin = e.getMessage();
                    return b;
                }
                b.errors.put(p, e.getMessage());
            }
        }
        // The time is set again after the loop, so the 60-second grace counts from the end of a
        // slow run, not its start.
        if (force) {
            synchronized (St.class) {
                lastForce = Kreta.now();
            }
        }
        // Rounded up, so 0.2 seconds left is reported as 1.
        b.waitSec = (long) Math.ceil(forceWait());
        b.cooldownSec = Kreta.cooldownLeft();
        return b;
    }

    /**
     * Optional listener, run on the thread of the calling fetchBundle or fetchWeek after a
     * timetable response that did not come from cache. volatile makes a listener set on one thread
     * visible to the others.
     */
    public static volatile Runnable onTimetable;

    /** Értesíti az órarend-figyelőt, ha van. */
    private static void timetableFetched() {
        // Reading the field once into a local means it cannot become null between the check and
        // the run.
        Runnable l = onTimetable;
        if (l != null) {
            l.run();
        }
    }

    /** Alkalmazza a csomagot. Visszaadja a megváltozott lekérések kulcsait. */
    public static List<String> applyBundle(Bundle b, boolean report) {
        // On the first apply raw is empty, so nothing counts as updated and the first load reports
        // no changes.
        boolean first = raw.isEmpty();
        List<String> updated = new ArrayList<>();
        if (report) {
            // With report off, old errors are kept and new ones are added, so keys that have since
            // succeeded keep their old message.
            errors.clear();
        }
        errors.putAll(b.errors);
        for (Map.Entry<String, Models.Raw> e : b.items.entrySet()) {
            Models.Raw old = raw.get(e.getKey());
            // A key counts as updated when it is new or when its body text differs from the stored
            // one.
            if (report && !first && (old == null || !old.body.equals(e.getValue().body))) {
                updated.add(e.getKey());
            }
            raw.put(e.getKey(), e.getValue());
            if (e.getKey().equals("orarend")) {
                // The bundle timetable is also stored in weekCache under the Monday key of today,
                // so week views find the current week there.
                weekCache.put(Dt.iso(Dt.mondayOf(Dt.today())), e.getValue());
            }
        }
        // A fiók nevét a Kréta szerinti névhez igazítja.
        Store.Account a = Store.account();
        String nm = studentName();
        // Demo accounts keep their name. For other accounts, a differing non-empty tanulo name
        // replaces the stored name and is saved in the background.
        if (a != null && !a.demo && !nm.isEmpty() && !nm.equals(a.name)) {
            a.name = nm;
            Async.bg(() -> Store.saveAccount(a));
        }
        return updated;
    }

    /**
     * Seven-day span starting at mon; fetchWeek and storedWeek both use it, so they pass identical
     * parameters.
     */
    private static Map<String, String> wk(LocalDate mon) {
        Map<String, String> out = new HashMap<>();
        out.put("datumTol", Dt.iso(mon));
        out.put("datumIg", Dt.iso(mon.plusDays(6)));
        return out;
    }

    /** Egy adott hét órarendjét kéri le. */
    public static Models.Raw fetchWeek(LocalDate monday, boolean force) throws Kreta.KretaError {
        // Unlike fetchBundle, this does not store the result in raw or weekCache; only the
        // listener is notified.
        Models.Raw r = Kreta.fetch("orarend", wk(monday), force);
        if (!r.cached) {
            timetableFetched();
        }
        return r;
    }

    /** Egy adott hét mentett órarendje, hálózati lekérés nélkül. */
    public static Models.Raw storedWeek(LocalDate monday) {
        return Kreta.local("orarend", wk(monday));
    }
}
