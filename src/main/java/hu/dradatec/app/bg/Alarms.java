/*
 * Keeps two AlarmManager wake-ups alive while an account exists and notifications are enabled.
 * TICK repeats at the notification interval, and EVENING fires daily at a configured minute. Both
 * are delivered to Tick, which re-arms the alarm that fired and then runs Watcher work off the
 * main thread. Each trigger time is saved in the "alarms" prefs, so ensure can judge whether an
 * alarm still looks pending without asking AlarmManager. Boot rebuilds everything after reboot,
 * package replacement or a clock or time-zone change. If the conditions fail, the alarms are
 * cancelled instead.
 */
package hu.dradatec.app.bg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Async;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Ébresztések a Watcher számára, Doze alvás közben is.
 */
public final class Alarms {

    private static final String TICK = "hu.dradatec.app.TICK"; // Watcher-tick
    private static final String EVENING = "hu.dradatec.app.EVENING";

    private Alarms() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    private static boolean active(Context ctx) {
        return Store.account() != null && Notifs.enabled(ctx);
    }

    private static PendingIntent pi(Context ctx, String action) {
        Intent i = new Intent(ctx, Tick.class).setAction(action);
        // The request code comes from the action string, so each action maps to one PendingIntent.
        // Setting it again replaces that action's earlier alarm rather than adding a second one.
        return PendingIntent.getBroadcast(ctx, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Abszolút időpontra ütemez ébresztést (pontosat, ha engedélyezett), és az időpontot
     * elmenti a prefs-be.
     */
    private static void setAlarm(Context ctx, String key, long triggerAt) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pi(ctx, key);
        try {
            // Uses an exact alarm only when permitted; otherwise an inexact one that may be
            // deferred. The catch covers the exact call throwing despite the check.
            if (Notifs.exactAllowed(ctx))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
        // The time is saved whichever alarm type was set; nextTick and ensure read it back.
        prefs(ctx).edit().putLong(key, triggerAt).apply();
    }

    private static void scheduleTick(Context ctx, long delayMs) {
        setAlarm(ctx, TICK, System.currentTimeMillis() + delayMs);
    }

    /**
     * Az esti ébresztés a beállított napon belüli percre; ha az már elmúlt vagy 30 mp-en
     * belül van, a következő napra.
     */
    private static void scheduleEvening(Context ctx) {
        int minute = Notifs.eveningMinute(ctx);
        // The minute of day becomes a clock time, for example 1170 gives 19:30 today.
        LocalDateTime target = LocalDate.now().atTime(minute / 60, minute % 60);
        // With a 30 s margin, at 19:29:45 the target 19:30 is not after 19:30:15, so it moves to
        // tomorrow. An evening alarm rescheduling itself at 19:30 therefore never re-fires at
        // once.
        if (!target.isAfter(LocalDateTime.now().plusSeconds(30))) target = target.plusDays(1);
        // Converted in the system default zone, which is why Boot reschedules on time-zone
        // changes.
        long triggerAt = target.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        setAlarm(ctx, EVENING, triggerAt);
    }

    /** A következő tick mentett időpontja, vagy 0, ha nincs ütemezve. */
    public static long nextTick(Context ctx) {
        return prefs(ctx).getLong(TICK, 0);
    }

    /**
     * Újraütemezi a ticket és az esti ébresztést, ha nincs mentett időpontjuk, vagy az
     * a várható tartományon kívül esik.
     */
    public static void ensure(Context ctx) {
        if (!active(ctx)) { cancel(ctx); return; }
        long now = System.currentTimeMillis();
        long interval = Notifs.intervalMin(ctx) * 60_000L;
        long tick = nextTick(ctx);
        // The saved tick counts as pending if it lies from 60 s ago to one interval plus 5 s
        // ahead. For example, with 15 minutes it may be at most 15m05s away; a zero or stale value
        // fails.
        boolean tickOk = tick != 0 && tick >= now - 60_000 && tick <= now + interval + 5_000;
        // A missing tick is first set to fire within at most 30 s, not a full interval.
        if (!tickOk) scheduleTick(ctx, Math.min(interval, 30_000));
        long next = prefs(ctx).getLong(EVENING, 0);
        // The evening time must be no older than 60 s and at most 25 h ahead, since a valid one is
        // under a day away.
        if (next == 0 || next < now - 60_000 || next > now + 25L * 60 * 60 * 1000)
            scheduleEvening(ctx);
    }

    public static void reschedule(Context ctx) {
        // cancel also clears the saved times, so both alarms are rebuilt unconditionally.
        cancel(ctx);
        if (!active(ctx)) return;
        scheduleTick(ctx, Math.min(Notifs.intervalMin(ctx) * 60_000L, 30_000));
        scheduleEvening(ctx);
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi(ctx, TICK));
            am.cancel(pi(ctx, EVENING));
        }
        // Clearing the prefs makes nextTick return 0, so the next ensure reschedules.
        prefs(ctx).edit().clear().apply();
    }

    /** Az ébresztések fogadója: továbbütemez, majd a háttérben futtatja a Watchert. */
    public static final class Tick extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Context ctx = context.getApplicationContext();
            String action = intent.getAction();
            // Lesson alarms skip the active() check and are not re-armed here.
            if ("hu.dradatec.app.LESSON".equals(action)) {
                // goAsync keeps the broadcast alive until finish runs in the finally block, even
                // if fire throws.
                var pr = goAsync();
                Async.bg(() -> {
                    try {
                        LessonReminder.fire(ctx);
                    } finally {
                        pr.finish();
                    }
                });
                return;
            }
            if (!active(ctx)) { cancel(ctx); return; }
            // The next tick is armed before the work runs, so a failing or slow Watcher does not
            // break the chain. Unknown actions return without work.
            if (TICK.equals(action))
                scheduleTick(ctx, Notifs.intervalMin(ctx) * 60_000L); // mielőtt futna, beütemezzük a következőt
            else if (EVENING.equals(action))
                scheduleEvening(ctx);
            else return;
            var pr = goAsync();
            Async.bg(() -> {
                try {
                    if (TICK.equals(action)) Watcher.run(ctx);
                    else Watcher.evening(ctx);
                } catch (RuntimeException e) {
                    // Runtime failures are passed to Notifs.ran instead of escaping the background
                    // task.
                    Notifs.ran(ctx, e.toString());
                } finally {
                    pr.finish();
                }
            });
        }
    }

    /**
     * Újraindulás, csomag-csere, óra-ugrás után újraépít minden ébresztést és az óra-előtti
     * figyelmeztetéseket.
     */
    public static final class Boot extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            String action = i.getAction();
            // Only these broadcasts lead to rescheduling; anything else is ignored.
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                    && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
                    && !Intent.ACTION_TIME_CHANGED.equals(action)
                    && !Intent.ACTION_TIMEZONE_CHANGED.equals(action))
                return;
            Context ctx = c.getApplicationContext();
            // Alarms are rebuilt synchronously; lesson reminders are rebuilt in the background
            // under goAsync.
            reschedule(ctx);
            var pr = goAsync();
            Async.bg(() -> {
                try {
                    LessonReminder.reschedule(ctx);
                } finally {
                    pr.finish();
                }
            });
        }
    }
}
