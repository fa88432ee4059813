/*
 * Polls the logged-in account's school data, compares it with the state saved at the previous run,
 * and posts notifications for what is new or changed. That state is one JSON object per account in
 * the private "watch" preferences file. `run` loads it, runs each enabled step in turn under a
 * time budget, adds the once-a-day re-login and once-per-version update notices, then saves it
 * once. `evening` and `forgetLatestGrade` read and write the same object. All three entry points
 * are static synchronized, so they never overlap on that state.
 */
package hu.dradatec.app.bg;

import android.content.Context;
import android.content.SharedPreferences;

import hu.dradatec.app.App;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Norm;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.data.Updater;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hatterben lekeri a KRETA-adatokat, es ertesit az uj jegyekrol, hazikrol,
 * szamonkeresekrol, orarend-valtozasokrol, hianyzasokrol es feljegyzesekrol.
 * Az elozo allapot fiokonkent a "watch" SharedPreferences-ben tarolodik.
 */
public final class Watcher {

    /** Egy kor felso idokerete — hogy ne futhasson a hatter vegtelenul. */
    private static final long BUDGET_MS = 40_000;

    /**
     * Only static members; the class is never instantiated.
     */
    private Watcher() {}

    private static SharedPreferences watchPrefs(Context c) {
        return c.getSharedPreferences("watch", Context.MODE_PRIVATE);
    }

    /**
     * The entry key is "s_" plus the account key's hashCode. A missing or unparsable entry yields
     * an empty object, so every step then behaves like its first run and only records a baseline.
     */
    private static JSONObject load(Context c, String ukey) {
        try { return new JSONObject(watchPrefs(c).getString("s_" + ukey.hashCode(), "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later load in the same process sees the new value.
     */
    private static void save(Context c, String ukey, JSONObject o) {
        watchPrefs(c).edit().putString("s_" + ukey.hashCode(), o.toString()).apply();
    }

    /**
     * Returns an empty set when the key is absent or not an array; elements are read with
     * optString.
     */
    private static Set<String> ids(JSONObject o, String k) {
        Set<String> s = new HashSet<>();
        JSONArray a = o.optJSONArray(k);
        if (a != null) for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
        return s;
    }

    /** Az elozo allapothoz kepest uj azonositok listaja. Elso hivaskor
     *  (meg nincs mentett lista) ures — igy a friss telepites nem ertesit. */
    private static List<String> fresh(JSONObject st, String key, List<String> curIds)
            throws Exception {
        // Checking has() separates a key that was never stored from one stored as an empty array.
        // Only the first case suppresses results, so the first run is silent but later items still
        // count as new.
        boolean hadSeen = st.has(key);
        Set<String> seen = ids(st, key);
        List<String> out = new ArrayList<>();
        // Example: stored [a,b], current [b,c,d] returns [c,d] and stores [b,c,d]. An id missing
        // from the current fetch is dropped, so if it reappears later it is reported again.
        if (hadSeen) for (String id : curIds) if (!seen.contains(id)) out.add(id);
        // LinkedHashSet removes duplicate ids while keeping fetch order.
        st.put(key, new JSONArray(new LinkedHashSet<>(curIds)));
        return out;
    }

    /**
     * Uses the user's display name for the subject, falling back to the raw name when there is
     * none or it is empty.
     */
    private static String subj(Prefs pr, String s) {
        String h = pr.subjectNames.get(s);
        return (h != null && !h.isEmpty()) ? h : s;
    }

    private static String teacher(Prefs pr, String t) {
        // Returns "" for null or empty, so callers can test isEmpty() to leave out a separator.
        if (t == null || t.isEmpty()) return "";
        String h = pr.teacherNames.get(t);
        return (h != null && !h.isEmpty()) ? h : t;
    }

    /** "Esszé" -> "esszé" (kis-kezdet). */
    private static String lowerFirst(String s) {
        if (s.isEmpty()) return s;
        // Lowercases only the first character, using Hungarian rules.
        return s.substring(0, 1).toLowerCase(Locale.forLanguageTag("hu")) + s.substring(1);
    }

    /** HTML lecsupaszitasa + egy sorba lapitas, adott hosszra vagva. */
    private static String clip(String html, int max) {
        String t = Fmt.stripHtml(html).replaceAll("\\s+", " ").trim();
        if (t.length() <= max) return t;
        // Cuts to max-1 characters plus the ellipsis, so the result is exactly max long. For max
        // 60, a 75-character text becomes 59 characters plus "…". Requires max of at least 1.
        return t.substring(0, max - 1) + "…";
    }

    /** Egy-vagy-tobb lista: 1 elemnel onallo, tobbnel inboxbol kibontahato csoport. */
    private static void emit(Context c, String channel, List<String[]> rows, String groupTitle) {
        // Each row is {title, body, one-line summary}. One row becomes a plain notification.
        // Several rows use the group title with %d set to the count, for example 3 grades give "📘
        // 3 új jegy", and the summaries become the expandable lines.
        if (rows.isEmpty()) return;
        if (rows.size() == 1) {
            Notifs.post(c, channel, rows.get(0)[0], rows.get(0)[1], null);
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String[] r : rows) lines.add(r[2]);
        Notifs.post(c, channel, groupTitle.replace("%d", String.valueOf(rows.size())),
                String.join(" · ", lines), lines);
    }

    /**
     * Background entry point: does not notify while the app is in the foreground.
     */
    public static String run(Context c) { return run(c, false); }

    /** @param foreground ha igaz, akkor is ertesit, ha az app eloterben van */
    public static synchronized String run(Context c, boolean foreground) {
        Store.Account acc = Store.account();
        // Returns a status text here. Otherwise it returns the last step error, or null when every
        // step succeeded.
        if (acc == null) return "nincs belépve";
        long t0 = System.currentTimeMillis();
        // ertesitunk, ha engedelyezett es (kert, vagy az app nincs eloterben)
        boolean post = Notifs.enabled(c) && Notifs.permitted(c)
                && (foreground || !App.inForeground());
        Prefs pr = Store.loadPrefs(acc.ukey);
        JSONObject st = load(c, acc.ukey);
        String error = null;
        boolean relogin = false;

        // ertesites-fajta, allapotkulcs, lepes
        Object[][] steps = {
            { "grades", "grades", (Step) () -> grades(c, st, pr, post) },
            { "homework", "hw", (Step) () -> homework(c, st, pr, post) },
            { "tests", "tests", (Step) () -> tests(c, st, pr, post) },
            { "timetable", "lessons", (Step) () -> timetable(c, st, pr, post) },
            { "absences", "abs", (Step) () -> absences(c, st, pr, post) },
            { "notes", "notes", (Step) () -> notes(c, st, pr, post) },
        };

        for (Object[] s : steps) {
            // A disabled kind has its state removed. When it is enabled again, its next run is a
            // silent baseline instead of a flood of old items.
            if (!Notifs.kind(c, (String) s[0])) { st.remove((String) s[1]); continue; }
            // The budget is checked only before each step, so a running step is not cut short.
            // Skipped steps keep their old state and catch up on the next run.
            if (System.currentTimeMillis() - t0 > BUDGET_MS) break;   // tobbi legkozelebb
            // Only the last error message is kept. Ordinary exceptions let the remaining steps
            // run.
            try { ((Step) s[2]).run(); }
            catch (Kreta.KretaError e) {
                error = e.getMessage();
                if (e.relogin()) { relogin = true; break; }   // a belepes lejart -> nincs ertelme folytatni
            }
            catch (Exception e) { error = e.getClass().getSimpleName() + ": " + e.getMessage(); }
        }

        // lejart belepes: napi egyszer szolunk, kulonben minden korben jelezne
        if (relogin) {
            // The stored date limits the re-login notice to one per day while the login stays
            // expired.
            String day = Dt.iso(Dt.today());
            if (Notifs.enabled(c) && Notifs.permitted(c) && !day.equals(st.optString("relogin"))) {
                Notifs.post(c, "account", "🔑 Lépj be újra a ZsírKrétába",
                        "A KRÉTA-belépésed lejárt, ezért most nem tudunk szólni az új "
                        + "jegyekről és házikról.", null);
                try { st.put("relogin", day); } catch (Exception ignored) {}
            }
        } else {
            // Clearing the date lets a later expiry notify again, even on the same day.
            st.remove("relogin");   // belépés rendben -> jöhet a következő lejárat is
        }

        // frissítés-figyelő, ha még belefér az időkeretbe
        if (Notifs.kind(c, "update") && System.currentTimeMillis() - t0 < BUDGET_MS) {
            // Passes 3 × 3,600,000 ms, that is 10,800,000 ms or three hours, to checkNow.
            Updater.Info u = Updater.checkNow(c, 3 * 3600_000L);
            // Notifies whenever the offered versionCode differs from the one stored; 0 is used
            // when nothing is stored yet.
            if (u != null && st.optInt("update", 0) != u.versionCode
                    && Notifs.enabled(c) && Notifs.permitted(c)) {
                String what = u.changes.isEmpty() ? "Koppints rá, és az app letölti és telepíti."
                        : u.changes.get(0)[1];
                Notifs.post(c, "update", "⬆️ Elérhető a ZsírKréta " + u.versionName,
                        what, null);
                // verziónként egyszer szólunk
                try { st.put("update", u.versionCode); } catch (Exception ignored) {}
            }
        }

        // The state is saved once, after all steps, so steps that already ran keep their progress
        // even if a later one failed.
        save(c, acc.ukey, st);
        Notifs.ran(c, error);
        // Reminders are rescheduled on every completed run, whether or not a step failed.
        LessonReminder.reschedule(c);
        return error;
    }

    /**
     * Unlike Runnable, this lets each step throw checked exceptions, which the loop in run
     * catches.
     */
    private interface Step { void run() throws Exception; }

    // ---- jegyek -------------------------------------------------------------
    private static void grades(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        List<Models.Grade> gs = Norm.grades(Kreta.fetch("jegyek", St.params("jegyek"), true).data);
        List<String> curIds = new ArrayList<>();
        for (Models.Grade g : gs) curIds.add(g.id);
        // fresh() is called before filtering, so grades in hidden subjects are still marked as
        // seen and are not announced if the subject is later unhidden.
        Set<String> fresh = new HashSet<>(fresh(st, "grades", curIds));
        List<String[]> rows = new ArrayList<>();
        for (Models.Grade g : gs) {
            if (!fresh.contains(g.id) || pr.hiddenSubjects.contains(g.subject)) continue;
            // With goodStudent set, every numeric grade is shown as 5; text-only grades keep their
            // text.
            Integer val = (g.value != null && pr.goodStudent) ? 5 : g.value;
            String vs = val != null ? String.valueOf(val) : g.text;
            List<String> bits = new ArrayList<>();
            String mode = !g.mode.isEmpty() ? g.mode : g.topic;
            if (!mode.isEmpty()) bits.add(lowerFirst(mode));
            // The weight is shown as a percentage unless it rounds to 100. Weight 2.0 adds "200%",
            // and 1.0 adds nothing.
            if (Math.round(g.weight * 100) != 100) bits.add(Math.round(g.weight * 100) + "%");
            String head = subj(pr, g.subject) + (vs.isEmpty() ? "" : " " + vs)
                    + (bits.isEmpty() ? "" : " (" + String.join(", ", bits) + ")");
            String body = String.join(" · ", nonEmpty(g.topic, teacher(pr, g.teacher)));
            String prefix = g.isTerm ? "📘 Új félévi/év végi jegy: " : "📘 Új jegy: ";
            // The third element, the head without prefix, is the line used when several grades are
            // grouped.
            rows.add(new String[] { prefix + head,
                    body.isEmpty() ? "Koppints rá a részletekért." : body, head });
        }
        if (post) emit(c, "grades", rows, "📘 %d új jegy");
    }

    // ---- hazi ---------------------------------------------------------------
    private static void homework(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        List<Models.Homework> hs = Norm.homework(Kreta.fetch("hazi", St.params("hazi"), true).data);
        List<String> curIds = new ArrayList<>();
        for (Models.Homework h : hs) curIds.add(h.id);
        Set<String> fresh = new HashSet<>(fresh(st, "hw", curIds));
        LocalDate today = Dt.today();
        List<String[]> rows = new ArrayList<>();
        for (Models.Homework h : hs) {
            // Homework that is done or already past due is skipped but still recorded as seen.
            if (!fresh.contains(h.id) || h.done || h.due.toLocalDate().isBefore(today)) continue;
            String rel = Dt.relDay(h.due);
            rows.add(new String[] { "📝 Új házi: " + subj(pr, h.subject) + ", határidő: " + rel,
                    clip(h.text, 300), subj(pr, h.subject) + " · " + rel + ": " + clip(h.text, 60) });
        }
        if (post) emit(c, "homework", rows, "📝 %d új házi");
    }

    // ---- bejelentett szamonkeresek -----------------------------------------
    private static void tests(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        List<Models.TestItem> ts = Norm.tests(Kreta.fetch("szamonkeres", St.params("szamonkeres"), true).data);
        List<String> curIds = new ArrayList<>();
        for (Models.TestItem t : ts) curIds.add(t.id);
        Set<String> fresh = new HashSet<>(fresh(st, "tests", curIds));
        LocalDate today = Dt.today();
        List<String[]> rows = new ArrayList<>();
        for (Models.TestItem t : ts) {
            if (!fresh.contains(t.id) || t.date.toLocalDate().isBefore(today)) continue;
            String rel = Dt.relDay(t.date);
            long diff = Dt.days(today, t.date.toLocalDate());
            // The calendar date is added only when the test is two or more days away. Monday to
            // Wednesday is 2 days, so the date is shown.
            String when = rel + (diff >= 2 ? " (" + Dt.fmtDate(t.date) + ")" : "");
            String body = String.join(" · ", nonEmpty(t.kind, t.topic,
                    t.nr != null ? t.nr + ". óra" : ""));
            rows.add(new String[] { "📅 Új számonkérés: " + subj(pr, t.subject) + ", " + when,
                    body.isEmpty() ? "Bejelentett számonkérés" : body,
                    subj(pr, t.subject) + " · " + when });
        }
        if (post) emit(c, "tests", rows, "📅 %d új számonkérés");
    }

    // ---- orarend: elmaradt ora / helyettesites -----------------------------
    private static void timetable(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        LocalDate today = Dt.today();
        LocalDate tomorrow = today.plusDays(1);
        LocalDateTime now = LocalDateTime.now();
        // a mai es a holnapi nap hete (ha a holnap mar a kovetkezo hetre esik, az is)
        List<Models.Lesson> lessons = new ArrayList<>();
        lessons.addAll(Norm.lessons(
                St.fetchWeek(Dt.mondayOf(today), true).data));
        // When tomorrow falls in the next week, for example today is Sunday, that week is fetched
        // too.
        if (!Dt.mondayOf(tomorrow).equals(Dt.mondayOf(today)))
            lessons.addAll(Norm.lessons(
                    St.fetchWeek(Dt.mondayOf(tomorrow), true).data));
        // With no stored lesson map this is a baseline run: states are recorded but nothing is
        // reported.
        boolean seen = st.has("lessons");
        JSONObject prev = st.optJSONObject("lessons");
        JSONObject cur = new JSONObject();
        List<String[]> rows = new ArrayList<>();
        for (Models.Lesson l : lessons) {
            LocalDate d = l.start.toLocalDate();
            // Keeps today's lessons that have not ended yet and all of tomorrow's. Anything else
            // is left out of the new map, so the state only covers this window.
            if (!((d.equals(today) && l.end.isAfter(now)) || d.equals(tomorrow))) continue;
            // Lessons without an id are keyed by date, lesson number and subject.
            String key = l.id.isEmpty()
                    ? Dt.iso(d) + "_" + l.nr + "_" + l.subject : l.id;
            String state = l.off ? "off" : (!l.sub.isEmpty() ? "sub:" + l.sub : "ok");
            cur.put(key, state);
            String was = prev != null ? prev.optString(key, null) : null;
            // Reports only a non-normal state that differs from before. A lesson first seen
            // already cancelled (was null) is reported, but a change back to "ok" is not.
            if (!seen || state.equals("ok") || state.equals(was)) continue;
            String when = d.equals(today) ? "Ma" : "Holnap";
            String what = (l.nr != null ? l.nr + ". óra " : "") + subj(pr, l.subject);
            if (l.off) rows.add(new String[] { "🗓️ " + when + " elmarad: " + what,
                    Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end)
                            + (l.room.isEmpty() ? "" : " · " + l.room),
                    when.toLowerCase() + " elmarad: " + what });
            else rows.add(new String[] { "🔁 " + when + " helyettesítés: " + what
                    + " (" + teacher(pr, l.sub) + ")",
                    Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end)
                            + (l.room.isEmpty() ? "" : " · " + l.room)
                            + (l.teacher.isEmpty() ? "" : " · helyette: " + teacher(pr, l.teacher)),
                    when.toLowerCase() + " helyettesítés: " + what + " (" + teacher(pr, l.sub) + ")" });
        }
        // The whole map is replaced, so entries outside the window are forgotten.
        st.put("lessons", cur);
        if (post) emit(c, "timetable", rows, "🗓️ %d órarend-változás");
    }

    // ---- hianyzasok: uj bejegyzes / ujabb allapot --------------------------
    private static void absences(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        // The state maps each absence id to its last status text.
        List<Models.Absence> ms = Norm.absences(Kreta.fetch("mulasztasok", St.params("mulasztasok"), true).data);
        boolean seen = st.has("abs");
        JSONObject prev = st.optJSONObject("abs");
        JSONObject cur = new JSONObject();
        List<String[]> rows = new ArrayList<>();
        for (Models.Absence m : ms) {
            cur.put(m.id, m.status);
            if (!seen) continue;
            String was = prev != null ? prev.optString(m.id, null) : null;
            String base = subj(pr, m.subject) + (m.nr != null ? ", " + m.nr + ". óra" : "")
                    + " (" + Dt.fmtDate(m.date) + ")";
            // Status is compared case-insensitively, both here and against the previous value.
            boolean nowUnexcused = m.status.equalsIgnoreCase("Igazolatlan");
            // A new entry is reported as lateness when late > 0, otherwise as an absence. Its
            // label checks ok first, then na, then unexcused, else "awaiting excuse".
            if (was == null) {
                String how = m.ok ? "igazolt" : (m.na ? "nem igazolandó"
                        : (nowUnexcused ? "igazolatlan" : "igazolásra vár"));
                if (m.late > 0) rows.add(new String[] { "⏱️ Új késés: " + subj(pr, m.subject)
                        + ", " + m.late + " perc (" + Dt.fmtDate(m.date) + ")",
                        how, "késés: " + base });
                else rows.add(new String[] { "⏱️ Új hiányzás: " + base,
                        how + (teacher(pr, m.teacher).isEmpty() ? "" : " · " + teacher(pr, m.teacher)),
                        "hiányzás: " + base });
            } else if (nowUnexcused && !was.equalsIgnoreCase("Igazolatlan")) {
                rows.add(new String[] { "⚠️ Igazolatlan maradt: " + base,
                        "Ezt a mulasztást a KRÉTA igazolatlanként jelöli.",
                        "igazolatlan maradt: " + base });
            }
        }
        st.put("abs", cur);
        if (post) emit(c, "absences", rows, "⏱️ %d változás a hiányzásoknál");
    }

    // ---- feljegyzesek ------------------------------------------------------
    private static void notes(Context c, JSONObject st, Prefs pr, boolean post) throws Exception {
        List<Models.Note> ns = Norm.notes(Kreta.fetch("feljegyzesek", St.params("feljegyzesek"), true).data);
        List<String> curIds = new ArrayList<>();
        for (Models.Note n : ns) curIds.add(n.id);
        Set<String> fresh = new HashSet<>(fresh(st, "notes", curIds));
        List<String[]> rows = new ArrayList<>();
        for (Models.Note n : ns) {
            if (!fresh.contains(n.id)) continue;
            // The title falls back to the note type, then to a fixed word, when the title is
            // empty.
            String title = n.title.isEmpty() ? (n.type.isEmpty() ? "Feljegyzés" : n.type) : n.title;
            String body = String.join(" · ", nonEmpty(clip(n.text, 300), teacher(pr, n.teacher)));
            rows.add(new String[] { "💬 Új feljegyzés: " + title, body,
                    title + (teacher(pr, n.teacher).isEmpty() ? "" : " (" + teacher(pr, n.teacher) + ")") });
        }
        if (post) emit(c, "notes", rows, "💬 %d új feljegyzés");
    }

    // ---- esti emlekezteto a holnapi napra ----------------------------------
    /** Holnapi orak, dolgozatok, esedekes hazik es taska-tartalom osszefoglalasa;
     *  holnaponkent legfeljebb egyszer. */
    public static synchronized void evening(Context c) {
        Store.Account acc = Store.account();
        // Does nothing unless an account exists and notifications are enabled, permitted, and on
        // for the evening kind.
        if (acc == null || !Notifs.enabled(c) || !Notifs.kind(c, "evening")
                || !Notifs.permitted(c)) return;
        Prefs pr = Store.loadPrefs(acc.ukey);
        LocalDate d = Dt.today().plusDays(1);

        JSONObject st = load(c, acc.ukey);
        // The stored date makes this run at most once for each "tomorrow".
        if (Dt.iso(d).equals(st.optString("evening"))) return;   // ezt a holnapot már szóltunk

        try {
            List<Models.Lesson> lessons = new ArrayList<>();
            for (Models.Lesson l : Norm.lessons(
                    St.fetchWeek(Dt.mondayOf(d), false).data))
                if (Dt.sameDay(l.start, d) && !l.off) lessons.add(l);

            List<String> testSubjects = new ArrayList<>();
            for (Models.TestItem t : Norm.tests(
                    Kreta.fetch("szamonkeres", St.params("szamonkeres"), false).data))
                if (Dt.sameDay(t.date, d)) testSubjects.add(subj(pr, t.subject));
            // The user's own planned tests count as well; their date is compared as an ISO string.
            for (Models.Plan t : pr.myTests)
                if (Dt.iso(d).equals(t.date)) testSubjects.add(subj(pr, t.subject));

            // Homework marked done locally is excluded along with homework the server marks done.
            Set<String> doneIds = Store.hwDone(acc.ukey);
            int hwDue = 0;
            for (Models.Homework h : Norm.homework(
                    Kreta.fetch("hazi", St.params("hazi"), false).data))
                if (Dt.sameDay(h.due, d) && !h.done && !doneIds.contains(h.id)) hwDue++;
            for (Models.Plan h : pr.myHomework)
                if (Dt.iso(d).equals(h.date) && !h.done) hwDue++;

            // Even with nothing to report, the date is stored so tomorrow is not checked again.
            if (lessons.isEmpty() && testSubjects.isEmpty() && hwDue == 0) {
                st.put("evening", Dt.iso(d));
                save(c, acc.ukey, st);
                return;
            }

            List<String> bits = new ArrayList<>();
            if (!testSubjects.isEmpty()) bits.add(testSubjects.size() + " dolgozat");
            if (hwDue > 0) bits.add(hwDue + " házi esedékes");
            // The title shows test and homework counts when there are any, else just the lesson
            // count. Duplicate test subjects are counted here, but deduplicated in the body, so
            // two Matek tests give "2 dolgozat" and "Dolgozat: Matek".
            String title = bits.isEmpty()
                    ? "Holnap " + lessons.size() + " órád lesz"
                    : "Holnap: " + String.join(", ", bits);

            // The items always packed come first, then each lesson subject's items, deduplicated
            // in insertion order.
            Set<String> pack = new LinkedHashSet<>(pr.packAll);
            for (Models.Lesson l : lessons) {
                List<String> bySub = pr.packItems.get(l.subject);
                if (bySub != null) pack.addAll(bySub);
            }
            List<String> body = new ArrayList<>();
            if (!testSubjects.isEmpty()) body.add("Dolgozat: " + String.join(", ", new LinkedHashSet<>(testSubjects)));
            if (!pack.isEmpty()) body.add("Táska: " + String.join(", ", pack));
            if (!lessons.isEmpty())
                body.add("Első óra: " + Dt.fmtTime(lessons.get(0).start) + " "
                        + subj(pr, lessons.get(0).subject) + " · " + lessons.size() + " óra");

            Notifs.post(c, "evening", "🎒 " + title,
                    String.join("\n", body), null);
            // The date is stored only after posting; if an exception is thrown first, it is not
            // stored and the next call retries.
            st.put("evening", Dt.iso(d));
            save(c, acc.ukey, st);
        } catch (Exception e) {
            // halkan — csak a napló jegyzi
            Notifs.ran(c, "esti emlékeztető: " + e.getMessage());
        }
    }

    /** Csak a nem-ures, levagott karakterlancok. */
    private static List<String> nonEmpty(String... parts) {
        List<String> out = new ArrayList<>();
        // Null and blank parts are dropped, and the rest are trimmed.
        for (String p : parts) if (p != null && !p.trim().isEmpty()) out.add(p.trim());
        return out;
    }

    /** A legelso lekert jegy azonositojat kiveszi a mar latott jegyek kozul,
     *  igy a kovetkezo korben ujkent ertesit rola. */
    public static synchronized void forgetLatestGrade(Context c) {
        Store.Account acc = Store.account();
        if (acc == null) return;
        JSONObject st = load(c, acc.ukey);
        JSONArray a = st.optJSONArray("grades");
        // Without a stored list the next run would be a silent baseline anyway, so there is
        // nothing to forget.
        if (a == null) return;                                     // még nincs mentett jegylista
        List<Models.Grade> cur;
        // Any fetch or parse failure leaves the state unchanged.
        try { cur = Norm.grades(Kreta.fetch("jegyek", St.params("jegyek"), false).data); }
        catch (Exception e) { return; }
        if (cur.isEmpty()) return;
        // The first grade in the fetched list is taken as the latest.
        String latest = cur.get(0).id;
        JSONArray na = new JSONArray();
        // Every copy of that id is removed, but the key stays, so on the next run fresh() treats
        // it as new and notifies.
        for (int i = 0; i < a.length(); i++) if (!latest.equals(a.optString(i))) na.put(a.optString(i));
        try { st.put("grades", na); } catch (Exception ignored) {}
        save(c, acc.ukey, st);
    }
}
