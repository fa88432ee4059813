/*
 * Reads and writes the app's notification settings in one private preferences file, checks
 * notification, battery and exact-alarm permissions and builds the intents that open the matching
 * system screens. It also registers the notification channels and posts notifications. Posting
 * goes through post, which calls permitted first and openFor to pick the screen the tap opens. It
 * then takes a fresh id from nextId and refreshes a single group summary. createChannels must have
 * run before posting, because each notification is built on a channel id from KINDS, LESSON or
 * ACCOUNT.
 */
package hu.dradatec.app.bg;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;

import java.util.List;

/**
 * Local notifications for new KRÉTA data. Channels are per CATEGORY so users can
 * switch each one off in system settings; an in-app master + per-kind switch is
 * stored here as well.
 */
public final class Notifs {
    private Notifs() {}

    // ---- Settings (SharedPreferences "notify") ---------------------------
    private static SharedPreferences prefs(Context c) {
        // Every setting and the notification id counter share this one file, so each key name must
        // stay unique within it.
        return c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    }

    /**
     * Nothing stored means notifications count as switched on.
     */
    public static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", true); }
    public static void setEnabled(Context c, boolean on) { prefs(c).edit().putBoolean("enabled", on).apply(); }
    /**
     * Each kind is stored under "k_" plus its name, so GRADES maps to "k_grades". A kind that was
     * never set reads as on.
     */
    public static boolean kind(Context c, String k) { return prefs(c).getBoolean("k_" + k, true); }
    public static void setKind(Context c, String k, boolean on) { prefs(c).edit().putBoolean("k_" + k, on).apply(); }
    /**
     * Used when no interval is stored, and it already lies inside the 1 to 120 clamp applied by
     * intervalMin.
     */
    public static final int DEFAULT_INTERVAL = 15;
    /** Selectable check intervals in minutes. */
    public static final int[] INTERVALS = { 1, 2, 5, 10, 15, 30, 45, 60, 90, 120 };
    /**
     * The value is clamped on read rather than on write. A stored 0 gives 1 and a stored 500 gives
     * 120.
     */
    public static int intervalMin(Context c) { return Math.max(1, Math.min(120, prefs(c).getInt("interval", DEFAULT_INTERVAL))); }
    /**
     * The value is stored as given, with no check against INTERVALS or the clamp range.
     */
    public static void setIntervalMin(Context c, int m) { prefs(c).edit().putInt("interval", m).apply(); }
    /** Evening-reminder minute-of-day (default 19:00). */
    public static int eveningMinute(Context c) { return prefs(c).getInt("evening", 19 * 60); }
    /**
     * Takes minutes since midnight, so 19:30 is 19 * 60 + 30 = 1170. The value is not
     * range-checked.
     */
    public static void setEveningMinute(Context c, int m) { prefs(c).edit().putInt("evening", m).apply(); }
    /**
     * Milliseconds from System.currentTimeMillis, or 0 if ran has never been called.
     */
    public static long lastRun(Context c) { return prefs(c).getLong("lastRun", 0L); }
    public static String lastError(Context c) { return prefs(c).getString("lastError", ""); }
    /**
     * Stores the run time and error together in one edit. A null error is saved as an empty
     * string, the same value lastError returns when nothing was recorded.
     */
    static void ran(Context c, String error) {
        prefs(c).edit().putLong("lastRun", System.currentTimeMillis())
                .putString("lastError", error == null ? "" : error).apply();
    }
    /**
     * A one-way flag: nothing here sets it back to false.
     */
    public static boolean setupDismissed(Context c) { return prefs(c).getBoolean("setupDismissed", false); }
    public static void dismissSetup(Context c) { prefs(c).edit().putBoolean("setupDismissed", true).apply(); }

    /**
     * Both checks must pass. On API 33 and above the runtime POST_NOTIFICATIONS grant is required,
     * and on every version the app-level notification switch must also be on.
     */
    public static boolean permitted(Context c) {
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return NotificationManagerCompat.from(c).areNotificationsEnabled();
    }

    // ---- Battery exemption -----------------------------------------------
    public static boolean unrestricted(Context c) {
        // A missing PowerManager counts as not exempt.
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** The system prompt asking to lift battery optimization for this app. */
    public static Intent unrestrictIntent(Context c) {
        // The package: URI points the system dialog at this app only.
        return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + c.getPackageName()));
    }

    // ---- Exact alarms (evening reminder timing) --------------------------
    public static boolean exactAllowed(Context c) {
        // Below API 31 exact alarms need no special access, so the check passes.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Opens the system page for exact-alarm access for this package, used when exactAllowed
     * returns false.
     */
    public static Intent exactIntent(Context c) {
        return new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** The app-notification screen, where per-channel overrides live. */
    public static Intent channelSettingsIntent(Context c) {
        // The package is passed as an extra rather than a URI, which is the form this settings
        // action expects.
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
    }

    /** One-line hint for skins that are known to kill background work and put the
     *  fix somewhere non-obvious. Null when there's nothing model-specific to say. */
    public static String vendorHint() {
        // A null manufacturer becomes empty, and lowercasing makes the matches case-insensitive.
        // The groups are tested in order, the first match wins, and no match returns null.
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco"))
            return "Xiaomi telefonon még: Beállítások → Alkalmazások → ZsírKréta → Automatikus indítás "
                    + "bekapcsolása, és Akkumulátorkímélő → Nincs korlátozás.";
        if (m.contains("huawei") || m.contains("honor"))
            return "Huawei/Honor telefonon még: Beállítások → Akkumulátor → Alkalmazásindítás → "
                    + "ZsírKréta → Kézi kezelés, mindhárom kapcsoló bekapcsolva.";
        if (m.contains("samsung"))
            return "Samsung telefonon még: Beállítások → Akkumulátor → Háttérhasználati korlátok: "
                    + "a ZsírKréta ne legyen az „alvó” vagy „mélyalvó” appok között.";
        if (m.contains("oppo") || m.contains("realme") || m.contains("oneplus") || m.contains("vivo"))
            return "Ezen a telefonon még: Beállítások → Akkumulátor → ZsírKréta → "
                    + "Háttértevékenység engedélyezése (és az automatikus indítás).";
        return null;
    }

    // ---- Channels ---------------------------------------------------------
    public static final String ABSENCES = "absences", GRADES = "grades", HOMEWORK = "homework";
    /**
     * Each constant is used both as a channel id and as a kind name for the k_ preference keys.
     */
    public static final String TIMETABLE = "timetable", TESTS = "tests", NOTES = "notes";
    public static final String EVENING = "evening", UPDATE = "update", LESSON = "lesson";
    public static final String ACCOUNT = "account";
    /**
     * Columns per row: channel id, channel name, channel description, and the screen key openFor
     * returns. LESSON and ACCOUNT are not listed here, so createChannels adds them separately.
     */
    public static final String[][] KINDS = {
            { GRADES,    "Új jegy",            "Ha új jegyet kapsz",                       "grades" },
            { HOMEWORK,  "Új házi",            "Új házi feladat, tantárggyal és határidővel", "homework" },
            { TESTS,     "Bejelentett számonkérés", "Új dolgozat vagy felelés a KRÉTA-ban",        "homework" },
            { TIMETABLE, "Órarend-változás",   "Elmaradó óra vagy helyettesítés ma és holnap", "timetable" },
            { ABSENCES,  "Hiányzás, késés",    "Új hiányzás vagy késés, és ha valami igazolatlan maradt", "absences" },
            { NOTES,     "Új feljegyzés",      "Dicséret, figyelmeztetés, értesítés a tanároktól", "notes" },
            { EVENING,   "Esti emlékeztető",   "Holnapi dolgozatok, házik és a táska tartalma", "pack" },
            { UPDATE,    "Új app-verzió",      "Ha elérhető a ZsírKréta új verziója",      "dashboard" },
    };

    /**
     * Creating a channel that already exists updates its name and description but not the
     * importance the user may have changed, so this can be called repeatedly.
     */
    public static void createChannels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (String[] k : KINDS) {
            // UPDATE and EVENING get default importance and every other kind gets high importance.
            // post mirrors this choice with its notification priority.
            NotificationChannel ch = new NotificationChannel(k[0], k[1],
                    k[0].equals(UPDATE) || k[0].equals(EVENING)
                            ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(k[2]);
            nm.createNotificationChannel(ch);
        }
        NotificationChannel lesson = new NotificationChannel(LESSON, "Óra előtti emlékeztető",
                NotificationManager.IMPORTANCE_HIGH);
        lesson.setDescription("Néhány perccel az óra kezdése előtt (minden óra, vagy csak a nap első órája előtt)");
        nm.createNotificationChannel(lesson);
        NotificationChannel account = new NotificationChannel(ACCOUNT, "Fiók",
                NotificationManager.IMPORTANCE_DEFAULT);
        account.setDescription("Ha újra be kell lépned a KRÉTA-ba");
        nm.createNotificationChannel(account);
    }

    /**
     * LESSON opens the timetable. A channel found in KINDS opens its fourth column, so TESTS gives
     * "homework". ACCOUNT or any unknown channel falls back to "dashboard".
     */
    static String openFor(String channel) {
        if (LESSON.equals(channel)) return "timetable";
        for (String[] k : KINDS) if (k[0].equals(channel)) return k[3];
        return "dashboard";
    }

    // ---- Posting ----------------------------------------------------------
    private static final String GROUP = "dradatec";
    /**
     * A fixed id, so every post replaces the same summary instead of adding a new one.
     */
    private static final int SUMMARY_ID = 1;

    /**
     * The first call returns 2001 (default 2000 plus 1). After 1000000 the next value would be
     * 1000001 and is reset to 2001, which keeps item ids from ever reaching SUMMARY_ID.
     */
    private static int nextId(Context c) {
        SharedPreferences p = prefs(c);
        int id = p.getInt("nextId", 2000) + 1;
        if (id > 1000000) id = 2001;   // stay well inside int range, away from SUMMARY_ID
        p.edit().putInt("nextId", id).apply();
        return id;
    }

    /** Post one item (no expiry). */
    static void post(Context c, String channel, String title, String text, List<String> lines) {
        // An expiry of 0 makes the longer overload skip setTimeoutAfter.
        post(c, channel, title, text, lines, 0L);
    }

    /**
     * Post one item. {@code lines} (≥2) render as a grouped list under {@code title};
     * otherwise {@code text} is shown (expandable). {@code expireMs > 0} makes the
     * notification vanish by itself once stale (time-specific reminders).
     */
    static void post(Context c, String channel, String title, String text, List<String> lines, long expireMs) {
        // The item is dropped silently rather than queued, so it is lost if permission is missing
        // at this moment.
        if (!permitted(c)) return;
        // Bring the existing activity forward with the screen to open.
        Intent open = new Intent(c, MainActivity.class)
                .putExtra("open", openFor(channel))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is derived from the channel, so notifications on one channel share a
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extra. That works because one
        // channel always maps to one screen.
        PendingIntent pi = PendingIntent.getActivity(c, channel.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The priority mirrors channel importance, which is what governs alerting on devices that
        // predate channels.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFFFFE14D)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(pi).setAutoCancel(true)
                .setGroup(GROUP).setCategory(NotificationCompat.CATEGORY_EVENT)
                .setPriority(channel.equals(UPDATE) || channel.equals(EVENING)
                        ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);
        // setTimeoutAfter takes a duration in milliseconds, not a clock time.
        if (expireMs > 0) b.setTimeoutAfter(expireMs);
        // Replaces the event category set above, because the last call wins.
        if (LESSON.equals(channel)) b.setCategory(NotificationCompat.CATEGORY_REMINDER);

        // A single-entry list falls through to the text branch. With 10 lines, 7 are shown, the
        // summary reads "+ még 3" and the number badge is 10.
        if (lines != null && lines.size() > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
            for (int i = 0, n = Math.min(7, lines.size()); i < n; i++) style.addLine(lines.get(i));
            if (lines.size() > 7) style.setSummaryText("+ még " + (lines.size() - 7));
            b.setStyle(style).setNumber(lines.size());
        } else if (text != null && text.length() > 40) {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        // Posting can still throw if permission is revoked between permitted and notify, so the
        // catch drops the item and the summary together.
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(c);
            // A fresh id for each call means new items never replace earlier ones.
            nm.notify(nextId(c), b.build());
            // A group summary so several alerts stack under one header.
            Intent homeI = new Intent(c, MainActivity.class)
                    .putExtra("open", "dashboard")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The summary uses the current item's channel and request code 1. GROUP_ALERT_CHILDREN
            // lets only the child items sound or vibrate, not the summary.
            nm.notify(SUMMARY_ID, new NotificationCompat.Builder(c, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(0xFFFFE14D)
                    .setContentTitle("ZsírKréta").setContentText("Új értesítések")
                    .setContentIntent(PendingIntent.getActivity(c, 1, homeI,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setGroup(GROUP).setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true).build());
        } catch (SecurityException ignored) { /* revoked at runtime */ }
    }

    /** Post a sample grade notification. */
    public static void test(Context c) {
        // Passing null lines skips the inbox style, and the text is over 40 characters, so it
        // shows in the expandable big-text form.
        post(c, GRADES, "📘 Új jegy: Matematika 5 (témazáró, 200%)",
                "Így fog kinézni, ha új jegyet kapsz. Koppints rá, és a Jegyek nyílik meg.", null);
    }
}
