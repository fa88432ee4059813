package hu.dradatec.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Async;

import hu.dradatec.stubs.KeyStoreStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the app as the system starts it, and what a user sees and taps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> ctl;
    protected MainActivity act;

    /** The device's key store, as the phone has it; the update feed points at nothing on this machine. */
    @Before public void device() {
        KeyStoreStub.install();
        Config.set(Collections.singletonMap("updateUrl", "http://localhost:1/latest.json"));
    }

    /** Starts MainActivity as the launcher does and lets its first work finish. */
    protected MainActivity start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        idle();
        return act;
    }

    /** Starts the app and enters it with the demo account, as the login screen's button does. */
    protected MainActivity startDemo() {
        start();
        click("Kipróbálom teszt fiókkal");
        return act;
    }

    /** Runs the main looper until the background pool (Async) is done and has posted everything it had. */
    public static void idle() {
        ThreadPoolExecutor pool = pool();
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
    }

    private static ThreadPoolExecutor pool() {
        try {
            Field f = Async.class.getDeclaredField("POOL");
            f.setAccessible(true);
            return (ThreadPoolExecutor) f.get(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The views a user sees now: the open dialog's if one shows, else the activity's. */
    protected View screen() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return act.getWindow().getDecorView();
    }

    public static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** All visible text on screen, one view a line. */
    protected String shown() {
        StringBuilder b = new StringBuilder();
        for (TextView t : texts(screen())) if (t.getText().length() > 0) b.append(t.getText()).append('\n');
        return b.toString();
    }

    protected TextView find(String text) {
        for (TextView t : texts(screen())) if (t.getText().toString().contains(text)) return t;
        return null;
    }

    /** Taps the view showing the text (or its nearest clickable parent). */
    protected void click(String text) {
        TextView t = find(text);
        assertNotNull("nincs a képernyőn: " + text + "\n" + shown(), t);
        tap(t);
    }

    /** Taps the view (or its nearest clickable parent). */
    protected static void tap(View v) {
        assertNotNull(v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The account's prefs as stored, once the debounced save has run. */
    protected static Prefs saved() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        return Store.loadPrefs(Store.account().ukey);
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }
}
