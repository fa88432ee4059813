/*
 * Schedules one wake-up alarm ahead of the next stored lesson and posts a reminder notification
 * when that alarm fires. reschedule reads the mode and lead minutes from the "notify" preferences
 * and builds a plan from two stored weeks. It skips keys already in the done set, arms a single
 * alarm and records its time and label. fire posts every plan entry due within 30 seconds that is
 * not yet done, saves the done keys, then always calls reschedule again. rescheduleSoon collapses
 * bursts of requests into one delayed reschedule, and reschedule and fire are synchronized on the
 * class, so they never interleave.
 */
package hu.dradatec.app.bg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Norm;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Óra előtti értesítés: ébresztő a tárolt órák elé. Két mód: „minden
 * órára" vagy „csak az első órára"; a kikapcsolt (off) órák kimaradnak.
 */
public final class LessonReminder {

    /**
     * Values stored under "lessonMode"; mode reads any other stored string back as OFF.
     */
    public static final String OFF = "off", ALL = "all", FIRST = "first";
    /**
     * Lead time in minutes, clamped to 1..MAX_MIN both when read and when written.
     */
    public static final int DEFAULT_MIN = 5, MAX_MIN = 180;
    /**
     * Preset lead times; setMinutes does not check against this list, it only clamps.
     */
    public static final int[] MINUTES = {1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120};
    /**
     * Set as the intent action; its hashCode is also the request code, so pi always returns an
     * equal PendingIntent and each new alarm replaces the previous one.
     */
    static final String ACTION = "hu.dradatec.app.LESSON";

    /** Ennyivel elkésett ébresztő még tervbe kerül. */
    private static final long LATE_OK_MS = 3 * 60_000L;

    private LessonReminder() {}

    private static SharedPreferences np(Context c) {
        return c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    }

    public static String mode(Context c) {
        String m = np(c).getString("lessonMode", OFF);
        // An unknown or corrupted value such as "weekly" falls back to OFF rather than being
        // passed on.
        return ALL.equals(m) || FIRST.equals(m) ? m : OFF;
    }

    public static void setMode(Context c, String m) {
        np(c).edit().putString("lessonMode", m).apply();
    }

    public static int minutes(Context c) {
        // Clamped again on read so older stored values stay in range, e.g. 0 reads as 1 and 500 as
        // 180.
        return Math.max(1, Math.min(MAX_MIN, np(c).getInt("lessonMin", DEFAULT_MIN)));
    }

    public static void setMinutes(Context c, int m) {
        np(c).edit().putInt("lessonMin", Math.max(1, Math.min(MAX_MIN, m))).apply();
    }

    /**
     * 0 and "" mean nothing is scheduled; cancel removes both keys.
     */
    public static long nextAt(Context c) { return np(c).getLong("lessonNext", 0); }
    public static String nextWhat(Context c) { return np(c).getString("lessonNextWhat", ""); }

    /** Egy tervezett (vagy akár még letelt) óraelőtti ébresztő. */
    static final class Due {
        final Models.Lesson lesson;
        final LocalDateTime at;
        final String key;

        Due(Models.Lesson l, LocalDateTime at) {
            this.lesson = l;
            this.at = at;
            // The key starts with the lesson's ISO date, which saveDone relies on for pruning; the
            // subject stands in when the lesson has no id.
            this.key = Dt.iso(l.start.toLocalDate()) + "|" + l.start.toLocalTime() + "|"
                    + (l.id.isEmpty() ? l.subject : l.id);
        }
    }

    /** Tárolt órák az adott nap hetének hétfőjétől két hétre, kezdés szerint rendezve. */
    static List<Models.Lesson> stored(LocalDate today) {
        List<Models.Lesson> out = new ArrayList<>();
        LocalDate mon = Dt.mondayOf(today);
        // Covers the current week from its Monday plus the following week; weeks with no stored
        // data are skipped.
        for (int w = 0; w < 2; w++) {
            Models.Raw r = St.storedWeek(mon.plusDays(w * 7L));
            if (r != null) out.addAll(Norm.lessons(r.data));
        }
        // Sorting by start is required: plan detects the first lesson of a day and fire stops
        // early, and both rely on this order.
        out.sort((a, b) -> a.start.compareTo(b.start));
        return out;
    }

    /**
     * A jövőbeli (illetve a türelmi ablakon belül lévő) ébresztések terve start
     * szerint. Kikapcsolt (off) óra nem számít; FIRST módban naponta csak az
     * első óra.
     */
    static List<Due> plan(String mode, int min, List<Models.Lesson> sorted, LocalDateTime now) {
        List<Due> out = new ArrayList<>();
        if (OFF.equals(mode)) return out;
        LocalDate lastDay = null;
        for (Models.Lesson l : sorted) {
            // Off lessons are skipped before lastDay is updated, so in FIRST mode an off first
            // period does not count as the day's first lesson.
            if (l.off) continue;
            LocalDate day = l.start.toLocalDate();
            boolean newDay = !day.equals(lastDay);
            lastDay = day;
            // newDay is computed before the past-start check, so a first lesson that already began
            // still uses up its day and later lessons that day are not planned.
            if (FIRST.equals(mode) && !newDay) continue;
            if (!l.start.isAfter(now)) continue;
            LocalDateTime at = l.start.minusMinutes(min);
            // Alarm times up to three minutes in the past are still accepted. Example: a 5-minute
            // lead with the lesson 3 minutes away gives a time 2 minutes ago, which is kept; a
            // 10-minute lead with the lesson 4 minutes away gives 6 minutes ago, which is dropped.
            if (Dt.toMillis(at) >= System.currentTimeMillis() - LATE_OK_MS) out.add(new Due(l, at));
        }
        return out;
    }

    /** Már kiküldött ébresztők „dátum|idő|azonosító" kulcsai. */
    private static Set<String> done(Context c) {
        // Copied because the set returned by getStringSet must not be modified in place.
        return new HashSet<>(np(c).getStringSet("lessonDone", new HashSet<>()));
    }

    private static void saveDone(Context c, Set<String> s) {
        String today = Dt.iso(Dt.today());
        Set<String> keep = new HashSet<>();
        for (String key : s) {
            // Compares up to the first ten characters of each key with today's date string; keys
            // from earlier days are dropped so the set does not keep growing.
            if (key.substring(0, Math.min(10, key.length())).compareTo(today) >= 0) keep.add(key);
        }
        np(c).edit().putStringSet("lessonDone", keep).apply();
    }

    private static PendingIntent pi(Context c) {
        Intent i = new Intent(c, Alarms.Tick.class).setAction(ACTION);
        return PendingIntent.getBroadcast(c, ACTION.hashCode(), i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c));
        np(c).edit().remove("lessonNext").remove("lessonNextWhat").apply();
    }

    public static synchronized void reschedule(Context ctx) {
        // Uses the application context, which outlives the caller, since alarms and preferences
        // need no UI context.
        Context c = ctx.getApplicationContext();
        Store.Account acc = Store.account();
        String mode = mode(c);
        if (acc == null || OFF.equals(mode)) { cancel(c); return; }
        LocalDateTime now = LocalDateTime.now();
        Set<String> done = done(c);
        Due next = null;
        for (Due d : plan(mode, minutes(c), stored(now.toLocalDate()), now)) {
            // Takes the earliest plan entry not yet posted; entries already in done are skipped
            // even if still in the grace window.
            if (!done.contains(d.key)) { next = d; break; }
        }
        if (next == null) { cancel(c); return; }

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // At least one second ahead, because a planned time can lie up to three minutes in the
        // past.
        long at = Math.max(System.currentTimeMillis() + 1000, Dt.toMillis(next.at));
        PendingIntent pi = pi(c);
        try {
            // Uses an exact alarm when permitted; otherwise, or if the exact call throws
            // SecurityException, it falls back to an inexact alarm that may fire late.
            if (Notifs.exactAllowed(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        Prefs p = Store.loadPrefs(acc.ukey);
        // Stores the time and a label such as subject alias plus relative day and time, for
        // display via nextAt and nextWhat.
        np(c).edit()
                .putLong("lessonNext", at)
                .putString("lessonNextWhat", subj(p, next.lesson.subject) + " ("
                        + Dt.relDay(next.lesson.start) + " "
                        + Dt.fmtTime(next.lesson.start) + ")")
                .apply();
    }

    // Késleltetett, összevont átütemezés: a gyors egymás utáni kérésekből
    // csak egy fut le.
    private static volatile Context pending;
    /**
     * Reads pending when it runs, so the context from the latest request is used; the reschedule
     * itself runs off the UI thread.
     */
    private static final Runnable SOON = () -> {
        Context ctx = pending;
        if (ctx != null) Async.bg(() -> reschedule(ctx));
    };

    public static void rescheduleSoon(Context c) {
        pending = c.getApplicationContext();
        // Removing the queued callback before posting again means calls within 1.5 s of each other
        // produce one reschedule.
        Async.handler().removeCallbacks(SOON);
        Async.ui(SOON, 1500);
    }

    static synchronized void fire(Context c) {
        try {
            Store.Account acc = Store.account();
            String mode = mode(c);
            if (acc == null || OFF.equals(mode)) return;
            Prefs prefs = Store.loadPrefs(acc.ukey);
            LocalDateTime now = LocalDateTime.now();
            List<Models.Lesson> sorted = stored(now.toLocalDate());
            Set<String> done = done(c);
            for (Due d : plan(mode, minutes(c), sorted, now)) {
                // Start order with a constant lead also orders the alarm times, so the first entry
                // past now+30s ends the loop.
                if (d.at.isAfter(now.plusSeconds(30))) break; // a többi még nem esedékes
                if (done.contains(d.key)) continue;
                post(c, prefs, d.lesson, sorted, FIRST.equals(mode), now);
                // A key is added only after post returns; if post throws, the catch reports it and
                // saveDone is skipped for this run.
                done.add(d.key);
            }
            saveDone(c, done);
        } catch (RuntimeException e) {
            Notifs.ran(c, "óra előtti emlékeztető: " + e);
        } finally {
            // Runs on every path, including the early return, so the next alarm is always rearmed.
            reschedule(c);
        }
    }

    private static String subj(Prefs p, String raw) {
        String alias = p.subjectNames.get(raw);
        // An empty alias counts as absent and the raw name is shown.
        return alias != null && !alias.isEmpty() ? alias : raw;
    }

    private static String teacher(Prefs p, String code) {
        if (code == null || code.isEmpty()) return "";
        String alias = p.teacherNames.get(code);
        return alias != null && !alias.isEmpty() ? alias : code;
    }

    private static void post(Context c, Prefs prefs, Models.Lesson l, List<Models.Lesson> sorted,
                             boolean first, LocalDateTime now) {
        long mins = Dt.minutesUntil(now, l.start);
        // Zero or negative minutes (lesson already started) reads "Most kezdődik".
        String lead = mins <= 0 ? "Most kezdődik" : Dt.duration(mins) + " múlva";
        String subject = subj(prefs, l.subject);
        List<String> lines = new ArrayList<>();
        if (first) {
            lines.add(Dt.relDay(l.start).equals("ma")
                    ? "A mai első órád" : "Az első órád (" + Dt.relDay(l.start) + ")");
        } else if (l.nr != null) {
            lines.add(l.nr + ". óra");
        }
        lines.add(Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end));
        if (!l.room.isEmpty()) lines.add(l.room);
        // A substitute code takes precedence over the regular teacher and is labelled as a
        // substitution.
        String prof = teacher(prefs, l.sub.isEmpty() ? l.teacher : l.sub);
        if (!prof.isEmpty()) lines.add(l.sub.isEmpty() ? prof : "helyettesít: " + prof);
        if (l.test) lines.add("dolgozat!");
        StringBuilder t = new StringBuilder(first ? "☀️ " : "⏰ ");
        t.append(lead).append(": ").append(subject);
        if (first) {
            // Az első óra előtt tömör napi áttekintés a többi óráról.
            LocalDateTime last = l.end;
            Set<String> tests = new LinkedHashSet<>();
            int n = 0;
            for (Models.Lesson o : sorted) {
                // Counts the day's non-off lessons, tracks the latest end and collects the
                // distinct subjects that have tests.
                if (o.off || !Dt.sameDay(o.start, l.start.toLocalDate())) continue;
                n++;
                if (o.end.isAfter(last)) last = o.end;
                if (o.test) tests.add(subj(prefs, o.subject));
            }
            lines.add(n + " óra, " + Dt.fmtTime(last) + "-ig");
            // The test line is left out when the only test is this lesson's own, already flagged
            // by "dolgozat!".
            if (!tests.isEmpty() && !(tests.size() == 1 && l.test && tests.contains(subject)))
                lines.add("dolgozat: " + String.join(", ", tests));
        }
        // Az emlékeztező az óra végéig kint marad, aztán magától eltűnik.
        long timeout = Dt.toMillis(l.end) - System.currentTimeMillis();
        Notifs.post(c, "lesson", t.toString(), String.join(" · ", lines), null,
                Math.max(60_000, timeout));
    }

    /** Azonnali próbaértesítés a legközelebbi valós óráról (vagy pédáról).
     *  @return true ha valós órát mutat. */
    public static boolean test(Context ctx) {
        Context c = ctx.getApplicationContext();
        Store.Account acc = Store.account();
        Prefs prefs = acc != null ? Store.loadPrefs(acc.ukey) : new Prefs();
        LocalDateTime now = LocalDateTime.now();
        List<Models.Lesson> sorted = stored(now.toLocalDate());
        boolean first = FIRST.equals(mode(c));
        // The mode is forced to ALL when reminders are off, so a test works even while disabled.
        List<Due> plan = plan(first ? FIRST : ALL, minutes(c), sorted, now);
        if (!plan.isEmpty()) {
            Models.Lesson next = plan.get(0).lesson;
            // Passes the planned alarm time as now so the lead reads as the configured minutes.
            post(c, prefs, next, sorted, first, next.start.minusMinutes(minutes(c)));
            return true;
        }
        // With no upcoming lesson, a sample lesson starting after the lead time is shown instead.
        Models.Lesson sample = new Models.Lesson();
        sample.subject = "Matematika";
        sample.room = "104";
        sample.nr = 1;
        sample.start = now.plusMinutes(minutes(c));
        sample.end = sample.start.plusMinutes(45);
        List<Models.Lesson> one = new ArrayList<>();
        one.add(sample);
        post(c, prefs, sample, one, first, now);
        return false;
    }
}
