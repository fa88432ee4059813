/*
 * Sets up the app's singletons, notification channels and background scheduling once per process,
 * then counts visible activities so other code can ask whether the app is in the foreground. The
 * init order matters at least for Alarms.ensure, which reads Store.account() and must run after
 * Store.init. St.onTimetable is set so that timetable updates re-arm lesson reminders. The
 * lifecycle callbacks only touch the started counter.
 */
package hu.dradatec.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import hu.dradatec.app.bg.Alarms;
import hu.dradatec.app.bg.KeepAlive;
import hu.dradatec.app.bg.LessonReminder;
import hu.dradatec.app.bg.Notifs;
import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.data.Updater;
import hu.dradatec.app.ui.Ui;

/**
 * Singleton-ek inicializálása, értesítési csatornák és háttér-ütemezés indítása.
 */
public class App extends Application {

    /** Az elindított (látható) activity-k száma. */
    private static int started = 0;

    /**
     * True while at least one activity has passed onStart without a matching onStop, for example
     * during a screen change from one activity to another.
     */
    public static boolean inForeground() { return started > 0; }

    @Override
    public void onCreate() {
        super.onCreate();
        Ui.init(this);
        Config.init(this);
        Store.init(this);
        Updater.init(this);
        Notifs.createChannels(this);
        Alarms.ensure(this);
        KeepAlive.ensure(this);
        // Órarend-frissülés után az óra előtti emlékeztetők újraütemezése.
        St.onTimetable = () -> LessonReminder.rescheduleSoon(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { started++; }
            // The clamp keeps the count at zero or above, even if a stop arrives without a
            // matching start.
            @Override public void onActivityStopped(Activity a) { started = Math.max(0, started - 1); }
            @Override public void onActivityCreated(Activity a, Bundle s) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
