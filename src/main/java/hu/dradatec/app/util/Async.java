/*
 * Runs work on a shared pool of three background threads and posts its result or exception back to
 * the main looper, where the matching callback runs inside guard so a runtime exception there is
 * logged instead of thrown. Either callback may be null and is then skipped. bg, ui and handler
 * expose the same pool and main Handler directly, but tasks sent through them get no guard.
 */
package hu.dradatec.app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Háttérszál + főszál (UI) futtatás.
 */
public final class Async {
    /**
     * Fixed at three threads, so further tasks wait in the pool's queue until a thread is free.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Async() {}

    /** Időigényes munka a háttérszálon, eredmény a főszálon. */
    public interface Work<T> { T run() throws Exception; }
    public interface Done<T> { void ok(T res); }
    public interface Fail { void err(Exception e); }

    public static <T> void run(final Work<T> work, final Done<T> done, final Fail fail) {
        POOL.execute(() -> {
            try {
                final T res = work.run();
                // The result is handed to the main thread, so done can touch UI.
                MAIN.post(() -> guard(() -> { if (done != null) done.ok(res); }));
            } catch (final Exception e) {
                // Only Exception is caught here, so an Error thrown by work reaches neither
                // callback.
                MAIN.post(() -> guard(() -> { if (fail != null) fail.err(e); }));
            }
        });
    }

    /**
     * Visszahívás belső futásidejű hibáját naplózza, hogy ne döntse le a főszálat.
     */
    private static void guard(final Runnable r) {
        try {
            r.run();
        } catch (final RuntimeException e) {
            Log.e("DradaTec", "Visszahívási hiba", e);
        }
    }

    public static void bg(final Runnable r) { POOL.execute(r); }

    public static void ui(final Runnable r) { MAIN.post(r); }

    public static void ui(final Runnable r, final long delayMs) { MAIN.postDelayed(r, delayMs); }

    public static Handler handler() { return MAIN; }
}
