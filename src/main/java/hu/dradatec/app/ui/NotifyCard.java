/*
 * Builds the notification-related cards for the main screen: a first-run permission card, the
 * background change-check settings, the lesson-reminder settings and a background-interval picker.
 * Each builder reads the current flags from Notifs and LessonReminder while it builds. Its
 * callbacks store a setting, reschedule alarms or reminders, then call rerender so the activity
 * rebuilds the card from the new state. Slower work, such as rescheduling reminders, running the
 * Watcher or sending a test reminder, goes through Async.run, whose success and error callbacks
 * toast or rerender. The shared steps and step builders turn each permission into a row with a
 * done or missing mark.
 */
package hu.dradatec.app.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.bg.Alarms;
import hu.dradatec.app.bg.LessonReminder;
import hu.dradatec.app.bg.Notifs;
import hu.dradatec.app.bg.Watcher;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;

import java.util.ArrayList;
import java.util.List;

/** "Értesítések" card + first-run permission card. */
final class NotifyCard {
    private NotifyCard() {}

    /**
     * Zero-pads to two characters for clock text: 7 gives "07", 12 stays "12".
     */
    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /**
     * Formats a minute count, for example 45 gives "45 perc", 60 gives "1 óra" and 90 gives "1 óra
     * 30 perc". The settings status line appends "enként" to this label, and so does the interval
     * toast.
     */
    static String intervalLabel(int minutes) {
        if (minutes < 60) return minutes + " perc";
        int h = minutes / 60, m = minutes % 60;
        return m == 0 ? h + " óra" : h + " óra " + m + " perc";
    }

    /** Notification permission, unrestricted background running and exact alarms are all granted. */
    private static boolean ready(MainActivity a) {
        // If any one of the three is missing, the settings subtitle asks for permission and
        // switching notifications on starts the setup flow.
        return Notifs.permitted(a) && Notifs.unrestricted(a) && Notifs.exactAllowed(a);
    }

    // =================== First-run permission card ===================

    /** Shown while notifications are on but not fully set up, until dismissed. */
    static void addSetupTo(LinearLayout col, MainActivity a) {
        // The card appears only while notifications are enabled, something is still missing and
        // the user has not dismissed it. Otherwise nothing is added to col.
        if (!Notifs.enabled(a) || ready(a) || Notifs.setupDismissed(a)) return;
        LinearLayout card = Ui.card(a);
        // The card background keeps an alpha of at least 0.85 even when the theme's card alpha is
        // lower. It also gets an accent border.
        card.setBackground(Ui.shape(Theme.withAlpha(Theme.surface, Math.max(0.85f, Theme.cardAlpha)),
                Theme.radius, Theme.accent, 2));

        LinearLayout head = Ui.hbox(a, 12);
        head.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.FrameLayout ic = new android.widget.FrameLayout(a);
        ic.setBackground(Ui.shape(Theme.accent, 14));
        ic.addView(Ui.icon(a, R.drawable.ic_notification, Theme.onAccent, 26),
                new android.widget.FrameLayout.LayoutParams(Ui.dp(26), Ui.dp(26), Gravity.CENTER));
        head.addView(ic, Ui.lp(Ui.dp(46), Ui.dp(46)));
        LinearLayout t = Ui.vbox(a, 3);
        t.addView(Ui.h3(a, "Kapcsold be az értesítéseket"), Ui.lp(-1, -2));
        t.addView(Ui.small(a, "Szólunk, ha új jegyed, házid, dolgozatod vagy órarend-változásod van, és este emlékeztetünk a holnapra."),
                Ui.lp(-1, -2));
        head.addView(t, Ui.grow());
        card.addView(head, Ui.lp(-1, -2));

        // With showDeny false the rows show only their marks and no buttons. The single enable
        // button below starts the whole setup.
        card.addView(steps(a, false), Ui.lp(-1, -2));

        LinearLayout row = Ui.hbox(a, 10);
        row.addView(Ui.button(a, "Bekapcsolás", 1, a::setupNotifications), Ui.grow());
        row.addView(Ui.button(a, "Most nem", 0, () -> {
            // Storing the dismissal before rerendering makes the next build return early, so the
            // card disappears.
            Notifs.dismissSetup(a); a.rerender();
        }), Ui.grow());
        card.addView(row, Ui.lp(-1, -2));
        col.addView(card, Ui.lp(-1, -2));
    }

    /** The setup obstacles, one row each. */
    private static View steps(MainActivity a, boolean showDeny) {
        // The first two rows always appear and show whether they are done. The exact-alarm row is
        // added only while that permission is missing, so it never appears as done.
        LinearLayout box = Ui.vbox(a, 8);
        box.addView(step(a, "Értesítések engedélyezése", "hogy a telefon megjeleníthesse őket",
                Notifs.permitted(a),
                showDeny ? "Engedélyezés" : null, a::setupNotifications), Ui.lp(-1, -2));
        box.addView(step(a, "Futás a háttérben, korlátozás nélkül", "az energiatakarékos mód ne késleltesse az ellenőrzést",
                Notifs.unrestricted(a),
                showDeny ? "Kikapcsolás" : null, a::requestUnrestricted), Ui.lp(-1, -2));
        if (!Notifs.exactAllowed(a)) {
            box.addView(step(a, "Pontos időzítés", "Ébresztők és emlékeztetők engedélye", false,
                    showDeny ? "Engedélyezés" : null, a::setupNotifications), Ui.lp(-1, -2));
        }
        return box;
    }

    /**
     * A row gets an action button only when it is not done and has a label. A null label gives a
     * row that only reports status.
     */
    private static View step(MainActivity a, String title, String sub, boolean done, String actionLabel, Runnable action) {
        LinearLayout row = Ui.item(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView mark = Ui.text(a, done ? "✓" : "!", 14, Theme.INK, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.shape(done ? Theme.g[5] : Theme.g[3], 12));
        row.addView(mark, Ui.lp(Ui.dp(24), Ui.dp(24)));
        row.addView(Rows.twoLine(a, Ui.bold(a, title), Ui.small(a, sub)), Ui.grow());
        if (!done && actionLabel != null) {
            row.addView(Ui.smallButton(a, actionLabel, 1, action));
        }
        return row;
    }

    // =================== Settings card ===================

    static View settings(MainActivity a) {
        // The subtitle has three states: enabled and ready, enabled but missing permissions, or
        // disabled.
        LinearLayout card = Ui.card(a, "Változások a KRÉTA-ban",
                Notifs.enabled(a) ? (ready(a) ? "bekapcsolva" : "engedély kell") : "kikapcsolva");

        card.addView(Ui.switchRow(a, "Értesítések a háttérből", Notifs.enabled(a), on -> {
            Notifs.setEnabled(a, on);
            // Alarms are rescheduled straight after the flag is stored, so background checks start
            // or stop to match the switch.
            Alarms.reschedule(a);
            // Turning the switch on while permissions are missing starts the setup flow instead of
            // rerendering.
            if (on && !ready(a)) a.setupNotifications(); else a.rerender();
        }), Ui.lp(-1, -2));

        // When notifications are disabled the card holds only the switch and this note. It returns
        // before the steps, kinds and status.
        if (!Notifs.enabled(a)) {
            card.addView(Ui.small(a, "Kikapcsolva a ZsírKréta nem kérdez a háttérben, és nem küld értesítést."),
                    Ui.lp(-1, -2));
            return card;
        }

        // Setup steps stay available here too.
        card.addView(steps(a, true), Ui.lp(-1, -2));

        // Returns null when there is no hint, and then nothing is added.
        String hint = Notifs.vendorHint();
        if (hint != null) {
            card.addView(Ui.small(a, hint), Ui.lp(-1, -2));
        }

        // ---- what to be told about ----
        card.addView(Ui.small(a, "Miről szóljunk?"), Ui.lp(-1, -2));
        LinearLayout kinds = Ui.vbox(a, 0);
        // Each KINDS entry is read as key, title and subtitle at indexes 0, 1 and 2. Toggling
        // stores only that kind's flag and does not rerender. The "evening" kind is followed by
        // its time-picker row.
        for (String[] k : Notifs.KINDS) {
            kinds.addView(Ui.labeledSwitchSub(a, k[1], k[2], Notifs.kind(a, k[0]), on -> {
                Notifs.setKind(a, k[0], on);
            }), Ui.lp(-1, -2));
            if (k[0].equals("evening")) {
                kinds.addView(eveningRow(a), Ui.lp(-1, -2));
            }
        }
        card.addView(kinds, Ui.lp(-1, -2));

        // ---- status ----
        long last = Notifs.lastRun(a);
        String err = Notifs.lastError(a);
        // A lastRun value of 0 or less is shown as never run yet. Otherwise it is divided by
        // 1000.0 before Dt.ago formats it.
        card.addView(Ui.small(a, "A háttérben " + intervalLabel(Notifs.intervalMin(a)) + "enként néz rá a KRÉTA-ra"
                        + (last > 0 ? " · utoljára " + Dt.ago(last / 1000.0) : " · még nem futott")),
                Ui.lp(-1, -2));
        // An empty string means no error was recorded, and then no error line is added.
        if (!err.isEmpty()) {
            card.addView(Ui.text(a, "Legutóbbi hiba: " + err, 12, Theme.g[1], false), Ui.lp(-1, -2));
        }

        LinearLayout row = Ui.hbox(a, 10);
        row.addView(Ui.button(a, "Próba értesítés", 0, () -> {
            // Without notification permission the test button opens setup instead of sending a
            // test notification.
            if (!Notifs.permitted(a)) a.setupNotifications(); else Notifs.test(a);
        }), Ui.grow());
        row.addView(Ui.button(a, "Ellenőrzés most", 0, () -> checkNow(a)), Ui.grow());
        card.addView(row, Ui.lp(-1, -2));
        card.addView(Ui.smallButton(a, "Az Android értesítési beállításai", 3, () -> {
            // Any failure to open the channel settings screen is swallowed, so the button then
            // does nothing.
            try {
                a.startActivity(Notifs.channelSettingsIntent(a));
            } catch (Exception e) {}
        }), Ui.lp(-2, -2));
        return card;
    }

    // =================== Lesson-reminder card ===================

    private static final String[] MODE_KEYS   = { "off", "first", "all" };
    /**
     * Matches MODE_KEYS by index. The key, not the label, is passed to LessonReminder.setMode.
     */
    private static final String[] MODE_LABELS = { "Ki", "Csak az első", "Minden óra" };

    /**
     * Rescheduling runs through Async.run. The card rerenders on success and on failure, so it
     * always shows the stored state.
     */
    private static void lessonChanged(MainActivity a) {
        Async.run(() -> { LessonReminder.reschedule(a); return true; },
                ok -> a.rerender(), err -> a.rerender());
    }

    /**
     * For example 10 gives "10 perccel".
     */
    static String minutesLabel(int m) { return m + " perccel"; }

    /** Lesson reminders from the timetable stored on the phone. */
    static View lessons(MainActivity a) {
        String mode = LessonReminder.mode(a);
        boolean off = "off".equals(mode);
        LinearLayout card = Ui.card(a, "Óra előtti emlékeztető",
                off ? "kikapcsolva" : (Notifs.permitted(a) ? "bekapcsolva" : "engedély kell"));

        card.addView(Ui.small(a,
                "A telefon órája szerint szól, a telefonon tárolt órarendből. Ehhez nem kérdezi " +
                "a KRÉTA-t, és elmaradó órára nem jelez."), Ui.lp(-1, -2));

        card.addView(Ui.small(a, "Mikor szóljon?"), Ui.lp(-1, -2));
        card.addView(Ui.seg(a, MODE_KEYS, MODE_LABELS, mode, m -> {
            LessonReminder.setMode(a, m);
            // A mode other than "off" without notification permission asks for permissions.
            // Rescheduling still runs afterwards.
            if (!"off".equals(m) && !Notifs.permitted(a)) a.askPermissions();
            lessonChanged(a);
        }), Ui.lp(-1, -2));

        // With reminders off the card shows only the intro text and the mode selector.
        if (off) return card;

        int minutes = LessonReminder.minutes(a);
        String what = "first".equals(mode)
                ? "Reggel, a nap első (megtartott) órája előtt " + minutes + " perccel – a napi órák számával és a dolgozatokkal."
                : "Minden óra előtt " + minutes + " perccel, teremmel és tanárral.";
        card.addView(Ui.small(a, what), Ui.lp(-1, -2));

        // ---- how many minutes before ----
        List<String> labels = new ArrayList<>();
        // If the stored minutes match no preset, selected stays -1. The extra last entry then
        // shows the stored value, for example "Egyéni: 7 perccel előtte" when 7 is stored, and
        // that entry is preselected.
        int selected = -1;
        for (int i = 0; i < LessonReminder.MINUTES.length; i++) {
            int m = LessonReminder.MINUTES[i];
            labels.add(minutesLabel(m) + " előtte" + (m == LessonReminder.DEFAULT_MIN ? " (alap)" : ""));
            if (m == minutes) selected = i;
        }
        labels.add(selected < 0 ? "Egyéni: " + minutesLabel(minutes) + " előtte" : "Egyéni…");
        card.addView(Ui.field(a, "Hány perccel az óra előtt?",
                Ui.select(a, labels, selected < 0 ? labels.size() - 1 : selected, i -> {
                    // Indexes past the presets belong to the custom entry, which opens the input
                    // sheet instead of storing a value.
                    if (i < LessonReminder.MINUTES.length) {
                        LessonReminder.setMinutes(a, LessonReminder.MINUTES[i]);
                        lessonChanged(a);
                    } else {
                        customMinutes(a);
                    }
                })), Ui.lp(-1, -2));

        // ---- what is still missing ----
        if (!Notifs.permitted(a)) {
            // Only one missing item is shown, and notification permission comes before exact
            // alarms.
            card.addView(step(a, "Értesítések engedélyezése", "enélkül a telefon nem tudja megjeleníteni",
                    false, "Engedélyezés", a::askPermissions), Ui.lp(-1, -2));
        } else if (!Notifs.exactAllowed(a)) {
            card.addView(step(a, "Pontos időzítés", "Ébresztők és emlékeztetők engedélye", false,
                    "Engedélyezés", a::askPermissions), Ui.lp(-1, -2));
        }

        // ---- status ----
        long next = LessonReminder.nextAt(a);
        String nextWhat = LessonReminder.nextWhat(a);
        // A nextAt value above 0 means a reminder is scheduled. Otherwise the note explains that
        // no upcoming timetable is stored.
        if (next > 0) {
            card.addView(Ui.small(a, "Következő emlékeztető: "
                    + Dt.relDay(Dt.fromMillis(next)) + " " + Dt.fmtTime(Dt.fromMillis(next))
                    + (nextWhat.isEmpty() ? "" : " · " + nextWhat)), Ui.lp(-1, -2));
        } else {
            card.addView(Ui.text(a,
                    "Most nincs beállított emlékeztető: a telefonon nincs eltárolva a következő órák " +
                    "órarendje. Nyisd meg az Órarendet, és a következő frissítés után beáll.",
                    12, Theme.g[2], false), Ui.lp(-1, -2));
        }

        // Without background checks, reminders use only the timetable last downloaded in the app,
        // and this note says so.
        if (!Notifs.enabled(a)) {
            card.addView(Ui.small(a,
                    "A háttér-ellenőrzés ki van kapcsolva, ezért az emlékeztető az appban legutóbb " +
                    "letöltött órarendből dolgozik: a változások (elmaradó óra, helyettesítés) csak " +
                    "akkor kerülnek bele, ha megnyitod az appot."), Ui.lp(-1, -2));
        }

        card.addView(Ui.smallButton(a, "Próba: így fog kinézni", 0, () -> {
            if (!Notifs.permitted(a)) { a.askPermissions(); return; }
            // LessonReminder.test returns false when it had to use a sample lesson, and only then
            // does a toast explain that.
            Async.run(() -> LessonReminder.test(a),
                    ok -> { if (!ok) a.toast("Nincs tárolt következő óra, egy példával mutattam"); },
                    err -> a.toast("Hiba: " + err.getMessage()));
        }), Ui.lp(-2, -2));
        return card;
    }

    private static void customMinutes(MainActivity a) {
        Ui.Sheet sh = Ui.sheet(a, "Hány perccel az óra előtt?");
        // The input is prefilled with the current minute setting.
        EditText mins = Ui.numberInput(a, "pl. 7", String.valueOf(LessonReminder.minutes(a)));
        mins.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        sh.body.addView(Ui.field(a, "Perc (1–180)", mins), Ui.lp(-1, -2));
        sh.body.addView(Ui.button(a, "Mentés", 1, () -> {
            int v;
            // Empty or non-numeric input shows a toast, and the sheet stays open.
            try { v = Integer.parseInt(mins.getText().toString().trim()); }
            catch (Exception e) { a.toast("Adj meg egy számot"); return; }
            // Values outside 1 to LessonReminder.MAX_MIN are rejected in the same way, and nothing
            // is stored.
            if (v < 1 || v > LessonReminder.MAX_MIN) { a.toast("1 és 180 perc között lehet"); return; }
            LessonReminder.setMinutes(a, v);
            // The sheet closes before rescheduling, and lessonChanged then rerenders the card with
            // the new value.
            sh.dismiss();
            lessonChanged(a);
        }), Ui.lp(-1, -2));
        // Cancelling rebuilds the card so the select shows the stored value again instead of the
        // custom entry.
        sh.dlg.setOnCancelListener(dialog -> a.rerender());
        sh.show();
    }

    private static View eveningRow(MainActivity a) {
        LinearLayout row = Ui.hbox(a, 10);
        row.setPadding(0, 0, 0, Ui.dp(6));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.muted(a, "Az esti emlékeztető időpontja"), Ui.grow());
        // The evening time is stored as minutes since midnight, for example 1230 shows as "20:30".
        int cur = Notifs.eveningMinute(a);
        row.addView(Ui.button(a, two(cur / 60) + ":" + two(cur % 60), 0, () -> {
            new android.app.TimePickerDialog(a, (v, hh, mm) -> {
                // The picked hour and minute are packed back into minutes, for example 21:15 gives
                // 1275. Alarms are then rescheduled so the evening reminder uses the new time.
                Notifs.setEveningMinute(a, hh * 60 + mm);
                Alarms.reschedule(a);
                a.toast("Esti emlékeztető: " + two(hh) + ":" + two(mm));
                a.rerender();
            }, cur / 60, cur % 60, true).show();
        }));
        return row;
    }

    private static void checkNow(MainActivity a) {
        a.toast("Ellenőrzés…");
        // Watcher.run is called with true off the UI thread. A null result becomes "", so the
        // success callback's err parameter is the error text and is empty on success.
        Async.run(() -> { String e = Watcher.run(a, true);
                          return e == null ? "" : e; },
                err -> { a.toast(err.isEmpty() ? "Kész: ha volt új, értesítést kaptál" : "Hiba: " + err);
                         a.rerender(); },
                e -> a.toast("Hiba: " + e.getMessage()));
    }

    /** Background-check frequency setting. */
    static View devInterval(MainActivity a) {
        LinearLayout card = Ui.vbox(a, 6);
        List<String> labels = new ArrayList<>();
        int cur = Notifs.intervalMin(a);
        // If the stored interval matches none of INTERVALS, the first entry stays selected.
        int selected = 0;
        for (int i = 0; i < Notifs.INTERVALS.length; i++) {
            int m = Notifs.INTERVALS[i];
            labels.add(intervalLabel(m) + (m == Notifs.DEFAULT_INTERVAL ? " (alap)" : ""));
            if (m == cur) selected = i;
        }
        card.addView(Ui.field(a, "Háttér-lekérés gyakorisága (értesítésekhez)",
                Ui.select(a, labels, selected, i -> {
                    Notifs.setIntervalMin(a, Notifs.INTERVALS[i]);
                    // Alarms are rescheduled right after the interval is stored, so the next
                    // background check follows the new frequency.
                    Alarms.reschedule(a);
                    a.toast("Háttér-lekérés: "
                            + intervalLabel(Notifs.INTERVALS[i]) + "enként");
                    a.rerender();
                })), Ui.lp(-1, -2));
        // The usage warning appears only while the stored interval is shorter than the default.
        if (cur < Notifs.DEFAULT_INTERVAL) {
            card.addView(Ui.text(a,
                    "15 percnél gyakoribb lekérés több akkumulátort és mobilnetet használ, és a " +
                    "KRÉTA felé is több kérés megy (adatfajtánként legfeljebb percenként egy).",
                    12, Theme.g[2], false), Ui.lp(-1, -2));
        }
        // A nextTick value of 0 or less means no check is scheduled, and then no line is shown.
        long nextTick = Alarms.nextTick(a);
        if (nextTick > 0) {
            card.addView(Ui.small(a, "Következő háttér-ellenőrzés: "
                    + Dt.fmtTime(Dt.fromMillis(nextTick))), Ui.lp(-1, -2));
        }
        card.addView(Ui.smallButton(a, "Teszt: a legutóbbi jegy újra jelzése", 0, () ->
                Async.run(() -> { Watcher.forgetLatestGrade(a);
                                  String err = Watcher.run(a, true);
                                  return err == null ? "" : err; },
                        err -> a.toast(err.isEmpty()
                                ? "Elküldve, ha az új jegy értesítés be van kapcsolva" : "Hiba: " + err),
                        e -> a.toast(e.getMessage()))), Ui.lp(-2, -2));
        return card;
    }
}
