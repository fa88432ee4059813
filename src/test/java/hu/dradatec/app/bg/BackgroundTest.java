/*
 * Exercises background work as the system drives it: scheduled alarms are looked up in
 * Robolectric's AlarmManager shadow and fired by sending their PendingIntent, broadcasts go to the
 * receivers, and the keep-alive job service is started by hand. Tests needing data start a
 * KretaServer on a temporary copy of the pupil file, log in through the code flow directly, and
 * add records between rounds; on and lesson map this week's days onto the file's week.
 * quarterHourLater ages the cached fetch times between ticks, and notifications are read back by
 * channel and title.
 */
package hu.dradatec.app.bg;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.provider.Settings;

import hu.dradatec.app.App;
import hu.dradatec.app.AppTest;
import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Dt;
import hu.dradatec.stubs.KretaServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Background work as the system drives it: alarms, their broadcasts, the boot receiver and the keep-alive job. */
public class BackgroundTest extends AppTest {
    /**
     * The actions of the two alarm intents; alarm() finds a scheduled alarm by its saved intent's
     * action.
     */
    private static final String TICK = "hu.dradatec.app.TICK", EVENING = "hu.dradatec.app.EVENING";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private KretaServer server;
    private File data;
    private JSONObject json;
    private LocalDate week;

    /** A fresh process has no activity started; earlier tests in this JVM may have left theirs counted. */
    @Before public void noActivity() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = App.class.getDeclaredField("started");
        f.setAccessible(true);
        // The counter is static, so a value left by an earlier test in the same JVM would
        // otherwise carry into this one.
        f.setInt(null, 0);
    }

    /**
     * Only tests that call serve() start a server, so it may be null here.
     */
    @After public void stopServer() { if (server != null) server.stop(); }

    /** The stand-in server on a copy of pupil.json, the app pointed at it. */
    private void serve() throws Exception {
        data = new File(tmp.getRoot(), "pupil.json");
        // No REPLACE_EXISTING is needed, since this path is built from the folder's root rather
        // than created by newFile.
        Files.copy(Paths.get("stubs/data/pupil.json"), data.toPath());
        json = new JSONObject(new String(Files.readAllBytes(data.toPath()), UTF_8));
        // The file's week date is the base that on() and lesson() shift records from.
        week = LocalDate.parse(json.getString("week"));
        server = KretaServer.start(0, data, null);
        Config.set(Map.of("idp", server.url(), "api", server.url() + "/ellenorzo/V3/"));
    }

    /** Logs the file's pupil in as LoginScreen does: the code from the sign-in page, exchanged and saved. */
    private void login() throws Exception {
        Kreta.Pkce p = Kreta.newPkce();
        // The challenge goes into the authorize address and the matching verifier into the
        // exchange below; redirects are not followed so the Location header still holds the code.
        HttpURLConnection c = (HttpURLConnection) new URL(Kreta.authorizeUrl(p.challenge, p.state)).openConnection();
        c.setInstanceFollowRedirects(false);
        // Takes the code parameter's value up to the next &, e.g. an address ending in
        // ?code=abc&state=s gives abc.
        Matcher m = Pattern.compile("[?&]code=([^&]+)").matcher(c.getHeaderField("Location"));
        assertTrue(m.find());
        Kreta.saveUser("?", null, Kreta.exchangeCode(m.group(1), p.verifier).json, true);
        assertNotNull(Store.account());
    }

    /** The file's date the server shows on day d (it moves the file's week onto this week). */
    private String on(LocalDate d) { return week.plusDays(ChronoUnit.DAYS.between(Dt.mondayOf(Dt.today()), d)) + "T00:00:00"; }

    /** A timetable record: the file's week is every week's timetable. */
    private JSONObject lesson(String id, LocalDateTime start, int nr, String subject, String state) throws Exception {
        // Start and end are written as HH:mm plus ":00"; LocalTime prints seconds when they are
        // not zero, so callers pass times without seconds, as the reminder test does by truncating
        // to minutes.
        String at = week.plusDays(Dt.wd(start.toLocalDate())) + "T";
        // The lesson lasts 45 minutes, the span the reminder text is checked against.
        return new JSONObject().put("Uid", id).put("KezdetIdopont", at + start.toLocalTime() + ":00")
                .put("VegIdopont", at + start.toLocalTime().plusMinutes(45) + ":00")
                .put("Tantargy", new JSONObject().put("Nev", subject)).put("TanarNeve", "Kiss László")
                .put("TeremNeve", "B20").put("Oraszam", nr).put("Allapot", new JSONObject().put("Nev", state));
    }

    /**
     * The file is rewritten at once, so the server's next answer includes the new record.
     */
    private void add(String key, JSONObject o) throws Exception { json.getJSONArray(key).put(o); save(); }
    private void save() throws Exception { Files.write(data.toPath(), json.toString().getBytes(UTF_8)); }

    /** The next tick comes a quarter of an hour later: what the app fetched is that much older. */
    private void quarterHourLater() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("store.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // Subtracts 900 s, a quarter of an hour, from every cached fetch time in the app's
            // store.db, so the next tick sees the data as that much older.
            db.execSQL("UPDATE cache SET fetched_at = fetched_at - ?", new Object[] {900});
        }
    }

    private ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    private ScheduledAlarm alarm(String action) {
        // Returns the first scheduled alarm whose intent has the action, or null if none matches.
        for (ScheduledAlarm a : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }

    /** The alarm goes off: the system sends the PendingIntent that was scheduled. */
    private void fire(String action) throws Exception {
        alarm(action).operation.send();
        idle();
    }

    /** The notifications shown in a channel (any, if null), group summaries left out. */
    private List<Notification> shown(String channel) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && (channel == null || channel.equals(n.getChannelId())))
                out.add(n);
        return out;
    }

    /** Their titles by channel. */
    private Map<String, List<String>> notifs() {
        // Sorted by channel id, so a failed comparison prints the channels in a fixed order.
        Map<String, List<String>> out = new TreeMap<>();
        for (Notification n : shown(null)) out.computeIfAbsent(n.getChannelId(), k -> new ArrayList<>()).add(title(n));
        return out;
    }

    /**
     * String.valueOf turns a missing title into "null" instead of throwing.
     */
    private static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }
    private static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    @Test public void turningOnAsksEachPermissionInTurnAndOffCancelsTheAlarms() {
        startDemo();
        click("Bekapcsolás");
        // Permissions are asked one at a time: first notifications, then after the grant the
        // battery optimisation page, then on the second tap the exact alarm page; each return is a
        // pause and resume.
        PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, req.requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ctl.pause().resume();
        idle();
        click("Bekapcsolás");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(act).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ctl.pause().resume();
        idle();
        assertNull(find("Kapcsold be az értesítéseket"));

        long now = System.currentTimeMillis();
        // The first tick is due within 30 s of now.
        assertTrue(alarm(TICK).triggerAtTime <= now + 30_000);
        LocalDateTime evening = Dt.today().atTime(19, 0);
        // The evening alarm is at 19:00 today unless that is not more than 30 s ahead; at
        // 18:59:40, for example, it moves to tomorrow.
        if (!evening.isAfter(LocalDateTime.now().plusSeconds(30))) evening = evening.plusDays(1);
        assertEquals(Dt.toMillis(evening), alarm(EVENING).triggerAtTime);

        act.show("settings");
        idle();
        click("Értesítések");
        // Switching background notifications off clears the setting and cancels every scheduled
        // alarm.
        click("Értesítések a háttérből");
        assertFalse(Notifs.enabled(app));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test public void ticksNotifyEachNewItemOnceInItsChannel() throws Exception {
        serve();
        login();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Alarms.ensure(app);
        fire(TICK);                                           // the first round only notes what is there
        assertEquals(Collections.emptyMap(), notifs());

        LocalDate today = Dt.today(), tomorrow = today.plusDays(1);
        JSONObject fizika = new JSONObject().put("Nev", "Fizika");
        // One new record per dataset, dated today or tomorrow through on(); the lesson is
        // tomorrow's sixth with state Elmaradt, so it should announce a cancellation.
        add("jegyek", new JSONObject().put("Uid", "j9").put("KeszitesDatuma", on(today)).put("Tantargy", fizika)
                .put("SzamErtek", 5).put("SulySzazalekErteke", 200).put("Mod", new JSONObject().put("Leiras", "Témazáró")));
        add("hazi", new JSONObject().put("Uid", "h9").put("TantargyNeve", "Fizika").put("HataridoDatuma", on(tomorrow)));
        add("szamonkeres", new JSONObject().put("Uid", "s9").put("Datum", on(tomorrow)).put("TantargyNeve", "Fizika"));
        add("mulasztasok", new JSONObject().put("Uid", "m9").put("Datum", on(today)).put("Tantargy", fizika)
                .put("Oraszam", 4).put("IgazolasAllapota", "Igazolatlan"));
        add("feljegyzesek", new JSONObject().put("Uid", "n9").put("Cim", "Figyelmeztetés").put("FeljegyzesDatuma", on(today)));
        add("orarend", lesson("o99", tomorrow.atTime(12, 0), 6, "Fizika", "Elmaradt"));
        Map<String, List<String>> want = new TreeMap<>();
        // Weight 200 shows as "200%" and the kind Témazáró appears in lower case.
        want.put("grades", List.of("📘 Új jegy: Fizika 5 (témazáró, 200%)"));
        want.put("homework", List.of("📝 Új házi: Fizika, határidő: holnap"));
        want.put("tests", List.of("📅 Új számonkérés: Fizika, holnap"));
        want.put("absences", List.of("⏱️ Új hiányzás: Fizika, 4. óra (" + Dt.fmtDate(today) + ")"));
        want.put("notes", List.of("💬 Új feljegyzés: Figyelmeztetés"));
        want.put("timetable", List.of("🗓️ Holnap elmarad: 6. óra Fizika"));
        // Ageing the cache before each tick makes the round fetch anew from the server.
        quarterHourLater();
        fire(TICK);
        assertEquals(want, notifs());
        quarterHourLater();
        fire(TICK);                                           // nothing new: nothing again
        // The same items in a second round post nothing more, so the map is unchanged.
        assertEquals(want, notifs());

        server.revokeRefreshTokens();
        // With both tokens dead the relogin notice appears in the account channel, and a second
        // tick in the same day does not repeat it.
        server.expireAccessTokens();
        quarterHourLater();
        fire(TICK);
        fire(TICK);                                           // once a day
        assertEquals(List.of("🔑 Lépj be újra a ZsírKrétába"), notifs().get("account"));
    }

    @Test public void eveningSumsUpTomorrowOnce() throws Exception {
        serve();
        login();
        LocalDate tomorrow = Dt.today().plusDays(1);
        // Three lessons tomorrow with one cancelled, which gives the "2 óra" in the summary.
        json.put("orarend", new JSONArray().put(lesson("e1", tomorrow.atTime(8, 0), 1, "Matematika", "Megtartott"))
                .put(lesson("e2", tomorrow.atTime(8, 55), 2, "Fizika", "Elmaradt"))
                .put(lesson("e3", tomorrow.atTime(9, 50), 3, "Fizika", "Megtartott")));
        json.put("szamonkeres", new JSONArray().put(new JSONObject().put("Uid", "s9").put("Datum", on(tomorrow))
                .put("TantargyNeve", "Fizika")));
        // Only the unsolved homework counts, giving "1 házi".
        json.put("hazi", new JSONArray()
                .put(new JSONObject().put("Uid", "h8").put("TantargyNeve", "Kémia").put("HataridoDatuma", on(tomorrow)).put("IsMegoldva", true))
                .put(new JSONObject().put("Uid", "h9").put("TantargyNeve", "Fizika").put("HataridoDatuma", on(tomorrow)).put("IsMegoldva", false)));
        save();
        String ukey = Store.account().ukey;
        Prefs p = Store.loadPrefs(ukey);
        // tolltartó is both a general item and a Fizika item yet shows once in the bag, while
        // köpeny for Kémia, which has no lesson tomorrow, does not appear.
        p.packAll = new ArrayList<>(List.of("tolltartó"));
        p.packItems.put("Fizika", List.of("vonalzó", "tolltartó"));
        p.packItems.put("Kémia", List.of("köpeny"));
        Store.savePrefs(ukey, p);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        Alarms.ensure(app);

        fire(EVENING);
        // The second firing must not add a second summary.
        fire(EVENING);
        assertEquals(List.of("🎒 Holnap: 1 dolgozat, 1 házi esedékes"), notifs().get("evening"));
        assertEquals("Dolgozat: Fizika\nTáska: tolltartó, vonalzó\nElső óra: 08:00 Matematika · 2 óra",
                text(shown("evening").get(0)));
    }

    @Test public void lessonReminderFollowsTheStoredTimetable() throws Exception {
        serve();
        login();
        // Truncated to minutes to suit lesson()'s time format; the lessons start 5 and 30 minutes
        // from now.
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime first = now.plusMinutes(5), next = now.plusMinutes(30);
        json.put("orarend", new JSONArray().put(lesson("r1", first, 5, "Fizika", "Megtartott"))
                .put(lesson("r2", next, 6, "Kémia", "Megtartott")));
        save();
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        LessonReminder.setMode(app, LessonReminder.ALL);
        // The timetable arrives; App's St.onTimetable sets the reminder after its short wait.
        for (LocalDate m : new TreeSet<>(Arrays.asList(Dt.mondayOf(first.toLocalDate()), Dt.mondayOf(next.toLocalDate()))))
            St.fetchWeek(m, false);
        // 1500 ms of looper time covers App's short wait before it sets the reminder.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        idle();
        assertEquals("Fizika (" + Dt.relDay(first) + " " + Dt.fmtTime(first) + ")", LessonReminder.nextWhat(app));
        // The first lesson is 5 minutes away, so its reminder is due at once.
        assertTrue(alarm(LessonReminder.ACTION).triggerAtTime <= System.currentTimeMillis() + 1000);

        fire(LessonReminder.ACTION);
        Notification n = shown("lesson").get(0);
        // The minute count may be anywhere from 1 to 5, since time passes between scheduling and
        // firing.
        assertTrue(title(n).matches("⏰ [1-5] perc múlva: Fizika"));
        assertEquals("5. óra · " + Dt.fmtTime(first) + "–" + Dt.fmtTime(first.plusMinutes(45)) + " · B20 · Kiss László", text(n));
        // After firing, the alarm moves to 5 minutes before the next lesson.
        assertEquals(Dt.toMillis(next.minusMinutes(5)), alarm(LessonReminder.ACTION).triggerAtTime);
        assertEquals("Kémia (" + Dt.relDay(next) + " " + Dt.fmtTime(next) + ")", LessonReminder.nextWhat(app));
    }

    @Test public void bootRebuildsTheAlarmsAndTheLessonReminder() {
        Kreta.demoAccount();
        LessonReminder.setMode(app, LessonReminder.FIRST);
        // A screen-on broadcast sent straight to the boot receiver must schedule nothing.
        app.sendBroadcast(new Intent(app, Alarms.Boot.class).setAction(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // The boot broadcast rebuilds both alarms and the lesson reminder, whose alarm time equals
        // nextAt.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(alarm(TICK));
        assertNotNull(alarm(EVENING));
        long at = LessonReminder.nextAt(app);
        assertTrue(at > System.currentTimeMillis());
        assertEquals(at, alarm(LessonReminder.ACTION).triggerAtTime);
    }

    @Test public void keepAliveJobIsScheduledOnceAndRefreshesAnExpiringLogin() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // App.onCreate has already scheduled one job, periodic and persisted, every 12 hours (43
        // 200 000 ms).
        List<JobInfo> jobs = js.getAllPendingJobs();             // App.onCreate scheduled it
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(12 * 3600_000L, job.getIntervalMillis());
        KeepAlive.ensure(app);
        assertEquals(1, js.getAllPendingJobs().size());
        // Calling ensure again neither adds a job nor replaces the existing one.
        assertSame(job, js.getPendingJob(job.getId()));

        serve();
        // The login receives a token expiring in 20 s, within the app's 30 s margin; the server's
        // next tokens last 3600 s.
        server.expiresIn(20);                                    // within the app's 30 s margin: expiring
        login();
        server.expiresIn(3600);
        String before = Store.account().accessEnc;
        KeepAlive svc = Robolectric.buildService(KeepAlive.class).create().get();
        // Returning true follows the JobService contract that the work goes on asynchronously.
        assertTrue(svc.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null)));
        idle();
        assertTrue(shadowOf(svc).getIsJobFinished());
        assertFalse(shadowOf(svc).getIsRescheduleNeeded());
        assertNotEquals(before, Store.account().accessEnc);
        // The job ends without a reschedule, with a new access token that lasts over 3000 s, so it
        // came from the 3600 s answer.
        assertTrue(Store.account().accessExp > System.currentTimeMillis() / 1000.0 + 3000);
    }
}
