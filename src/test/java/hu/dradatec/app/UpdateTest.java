/*
 * Checks self-update against a KretaServer that also serves a temporary updates folder holding one
 * package file and a latest.json that publish writes per test. Each test enters with the demo
 * account, points Config's updateUrl at the feed, then drives Settings › Frissítések or the
 * dashboard and checks the texts shown, the file downloaded into the cache, and the intents
 * started for the install permission and the installer. The last test sends the watcher's
 * broadcast twice and expects its notification once.
 */
package hu.dradatec.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import hu.dradatec.app.bg.Alarms;
import hu.dradatec.app.bg.Notifs;
import hu.dradatec.app.data.Config;

import hu.dradatec.stubs.KretaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

/** Self-update against the stand-in feed: the check, the download, the install, the watcher's notice. */
public class UpdateTest extends AppTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The downloaded file must match these bytes exactly.
     */
    private final byte[] pkg = "stand-in package 2.6".getBytes(UTF_8);
    private File updates;
    private KretaServer server;

    @Before public void feed() throws IOException {
        updates = tmp.newFolder("updates");
        // The file name must match the apk entry that publish writes into latest.json.
        Files.write(new File(updates, "dradatec-2.6.apk").toPath(), pkg);
        // The third argument is the updates folder; publish's address shows it is reachable under
        // /updates/.
        server = KretaServer.start(0, new File("stubs/data/pupil.json"), updates);
    }

    @After public void stopFeed() { server.stop(); }

    /** The feed announces versionCode code (the app is 9), named 2.6. */
    private void publish(int code) throws IOException {
        // With the app at versionCode 9, publish(10) announces a newer version and publish(9) an
        // equal one; changes is a list of [version, text] pairs, shown as "2.6 · Gyorsabb
        // órarend".
        Files.write(new File(updates, "latest.json").toPath(), ("{\"versionCode\":" + code
                + ",\"versionName\":\"2.6\",\"apk\":\"dradatec-2.6.apk\",\"changes\":[[\"2.6\",\"Gyorsabb órarend\"]]}")
                .getBytes(UTF_8));
        // Replaces the unreachable updateUrl that AppTest.device set, so the check now reaches
        // this feed.
        Config.set(Collections.singletonMap("updateUrl", server.url() + "/updates/latest.json"));
    }

    /** Settings › Frissítések. */
    private void openUpdates() {
        // Switches straight to the settings screen instead of tapping through the navigation.
        act.show("settings");
        idle();
        click("Frissítések");
    }

    /**
     * The cached name carries the versionCode, so publish(10) leads to update-10.apk.
     */
    private File downloaded() { return new File(act.getCacheDir(), "updates/update-10.apk"); }

    @Test public void checkFindsDownloadsAndInstalls() throws IOException {
        startDemo();
        publish(10);
        openUpdates();
        click("Keresés");
        String s = shown();
        assertTrue(s, s.contains("Új verzió: 2.6") && s.contains("2.6 · Gyorsabb órarend")
                && s.contains("Letöltve, telepíthető"));
        assertArrayEquals(pkg, Files.readAllBytes(downloaded().toPath()));

        // without the permission: its settings page, and the install follows on return
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
        click("Telepítés");
        Intent perm = shadowOf(act).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.getAction());
        assertEquals("package:hu.dradatec.app", perm.getDataString());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        ctl.pause().resume();
        idle();
        Intent in = shadowOf(act).getNextStartedActivity();
        assertNotNull("no installer started", in);
        assertEquals(Intent.ACTION_VIEW, in.getAction());
        // The installer gets a content address with the read grant flag, not a file path, so it
        // may open the cached package.
        assertEquals("content://hu.dradatec.app.files/updates/update-10.apk", in.getDataString());
        assertEquals("application/vnd.android.package-archive", in.getType());
        assertTrue((in.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void upToDateNoCardThenGoneDownloadIsFetchedAgain() throws IOException {
        startDemo();
        // An equal versionCode shows the up-to-date line with the app's own version name 2.5 and
        // no new-version card on either screen.
        publish(9);
        openUpdates();
        click("Keresés");
        assertNotNull(shown(), find("A legújabb verzió (2.5) · ellenőrizve"));
        assertNull(find("Új verzió"));
        act.show("dashboard");
        idle();
        assertNull(find("A legújabb verzió"));

        publish(10);
        openUpdates();
        click("Keresés");
        act.show("dashboard");
        idle();
        assertNotNull(shown(), find("Új verzió: 2.6"));
        assertNotNull(find("Gyorsabb órarend"));

        // Deleting the download makes Telepítés show the toast, start nothing and fetch the file
        // again, leaving the button in place.
        assertTrue(downloaded().delete());
        // The permission is granted first so that the refusal can only come from the missing file.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        click("Telepítés");
        assertEquals("A letöltött frissítés eltűnt, töltsd le újra", toast());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertTrue(downloaded().isFile());
        assertNotNull(shown(), find("Telepítés"));
    }

    @Test public void watcherAnnouncesAVersionOnce() throws Exception {
        startDemo();
        publish(10);
        Application app = RuntimeEnvironment.getApplication();
        // Notifications need POST_NOTIFICATIONS; without it the watcher would have nothing to
        // post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tick(app);
        tick(app);
        int n = 0;
        for (Notification no : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if ("⬆️ Elérhető a ZsírKréta 2.6".equals(no.extras.getString(Notification.EXTRA_TITLE))) {
                assertEquals("Gyorsabb órarend", no.extras.getString(Notification.EXTRA_TEXT));
                n++;
            }
        // Two rounds on the same published version yield exactly one notice with this title.
        assertEquals(1, n);
    }

    /** One watcher round, as the alarm's broadcast starts it. */
    private static void tick(Application app) throws InterruptedException {
        long before = Notifs.lastRun(app);
        // The pause lets a new run's recorded time differ from the previous one, so the check
        // below can tell that a round ran.
        Thread.sleep(2);
        // Naming the class sends the broadcast straight to Alarms.Tick.
        app.sendBroadcast(new Intent("hu.dradatec.app.TICK").setClass(app, Alarms.Tick.class));
        idle();
        assertTrue("the watcher did not run", Notifs.lastRun(app) > before);
    }
}
