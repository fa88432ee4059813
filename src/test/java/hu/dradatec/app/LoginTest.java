/*
 * Drives login, forced refresh and token renewal against a KretaServer that serves a per-test copy
 * of the pupil file, with Config pointed at its identity and API addresses before each test. Tests
 * sign in either through webLogin, which takes the server's authorize redirect and hands it to
 * WebLoginActivity's client, or through the paste-the-address mode, then check the saved account,
 * the raw data state and the texts on screen. Rewriting the data file between steps makes the
 * server answer with new data on the next refresh. The app's clock only moves forward through
 * later, and the static ahead offset carries that lead into the next test's setup.
 */
package hu.dradatec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.ui.WebLoginActivity;
import hu.dradatec.stubs.KretaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Login, refresh and token handling against the e-diary stand-in (stubs/). The app's classes run on
 * Robolectric's clock (instrumentedPackages), so the 60 s between forced refreshes passes at once.
 */
@org.robolectric.annotation.Config(instrumentedPackages = "hu.dradatec.app")
public class LoginTest extends AppTest {
    /**
     * Each test gets its own data file, so edits such as the added grade never reach the next
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /** How far the app's clock has been moved past the real one; it never goes back (Kreta keeps static times). */
    private static long ahead;
    private KretaServer server;
    private File data;

    @Before public void server() throws Exception {
        // Resetting the clock to plain real time would put it before times Kreta keeps statically
        // from an earlier test; after two later(60_200) calls, for example, the next test starts
        // 120 400 ms ahead.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + ahead);
        data = tmp.newFile("pupil.json");
        // newFile has already created an empty file, so the copy needs REPLACE_EXISTING or it
        // would throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/data/pupil.json"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = KretaServer.start(0, data, null);
        Map<String, String> m = new HashMap<>();
        // The identity address is the server's root and the API address sits under /ellenorzo/V3/
        // on the same server, so sign-in and data calls both reach it.
        m.put("idp", server.url());
        m.put("api", server.url() + "/ellenorzo/V3/");
        Config.set(m);
    }

    @After public void stop() { server.stop(); }

    /**
     * Moves the app's clock and records the step in ahead; the tests use 60_200 ms, 200 ms past
     * the 60 s wait between forced refreshes.
     */
    private static void later(long ms) {
        ahead += ms;
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Where the server's sign-in page sends the browser: the authorize address, followed once. */
    private static String redirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // An automatic redirect would load the target page instead of reporting it, and the test
        // needs the address itself, since it carries the code.
        c.setInstanceFollowRedirects(false);
        // Any other status stops the test here instead of passing a null address onward.
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The navigation as the WebView reports it to its client. */
    private static WebResourceRequest nav(String url) {
        // Reports a main-frame GET redirect with no gesture and no headers, the way a server
        // redirect during page load reaches the client.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Starts the app and logs in on the KRÉTA page inside the app, as a user does. */
    private void webLogin() throws Exception {
        start();
        click("Belépés a KRÉTA-ban");
        // The login button starts WebLoginActivity for a result; its intent carries the sign-in
        // url and the verifier, both reused below.
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        // Built with the same intent, so the activity sees the same extras MainActivity put in.
        WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, req).setup().get();
        WebView wv = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // True means the client took the navigation over instead of letting the WebView load it;
        // here that ends the activity with the code as its result.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, nav(redirect(req.getStringExtra("url")))));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        Intent res = shadowOf(web).getResultIntent();
        assertNotNull(res.getStringExtra("code"));
        // The verifier must come back unchanged so that the code exchange pairs the code with the
        // verifier of the original request.
        assertEquals(req.getStringExtra("verifier"), res.getStringExtra("verifier"));
        // Delivers the result to MainActivity by hand, as the system would once WebLoginActivity
        // finishes; idle then lets the exchange and first fetch finish on the pool.
        shadowOf(act).receiveResult(req, Activity.RESULT_OK, res);
        idle();
    }

    /**
     * Reads the file as it is now, including any edits a test has written.
     */
    private JSONObject pupil() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /** The input under a label on the login screen. */
    private EditText field(String label) {
        // Relies on the label and its input sharing a parent with the input as child 1; a layout
        // change there breaks every caller.
        return (EditText) ((ViewGroup) find(label).getParent()).getChildAt(1);
    }

    @Test public void webLoginSavesTheAccountAndOpensWithTheServersData() throws Exception {
        webLogin();
        assertEquals(pupil().getString("institute"), Store.account().inst);
        click("Jegyek");
        assertNotNull(shown(), find("Matematika"));
        assertNotNull(find("Magyar nyelv és irodalom"));
    }

    /**
     * The first paste keeps only the path plus ?state=x, e.g. an address ending in
     * ?code=abc&state=s becomes one ending in ?state=x, so there is no code and no account may be
     * saved; the full address typed into the field then logs in.
     */
    @Test public void linkModeLogsInWithThePastedAddressAndRejectsOneWithoutCode() throws Exception {
        start();
        click("Belépés a cím beillesztésével");
        click("Belépés a KRÉTA-ban");
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String back = redirect(view.getData().toString());
        ClipboardManager cb = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("cím", back.substring(0, back.indexOf('?')) + "?state=x"));
        click("Beillesztés és belépés");
        assertNotNull(find("Nem találtam kódot a címben"));
        assertNull(Store.account());
        field("Vagy illeszd be ide a címet").setText(back);
        click("Kész, belépek");
        assertEquals("mintaiskola", Store.account().inst);
        // The grades entry must not be marked cached once the login's first fetch has run.
        assertFalse(St.raw.get("jegyek").cached);
    }

    @Test public void advancedSettingsSaveAndReset() throws Exception {
        start();
        click("Haladó beállítások");
        field("Adatszerver (API)").setText("http://127.0.0.1:9/ellenorzo/V3/");
        field("Azonosító szerver (IDP)").setText("http://127.0.0.1:9/");
        click("Mentés");
        assertEquals("Mentve", toast());
        assertEquals("http://127.0.0.1:9/ellenorzo/V3/", Config.value("api"));
        // The identity address typed with a trailing slash comes back from Config.idp() without
        // it, while the API address keeps its slash as typed.
        assertEquals("http://127.0.0.1:9", Config.idp());
        click("Alaphelyzet");
        assertEquals(Config.defaults().get("api"), Config.value("api"));
        assertEquals(Config.defaults().get("idp"), Config.value("idp"));
        // After reset the API field is empty rather than showing the default address.
        assertEquals("", field("Adatszerver (API)").getText().toString());
    }

    @Test public void refreshBringsTheNewGradeOnceTheWaitIsOver() throws Exception {
        webLogin();
        JSONObject d = pupil();
        JSONArray g = d.getJSONArray("jegyek");
        // The second grade is copied as a template so every other field stays valid; a new Uid and
        // a subject absent from the file make its appearance proof that new data arrived.
        g.put(new JSONObject(g.getJSONObject(1).toString()).put("Uid", "j99")
                .put("Tantargy", new JSONObject().put("Nev", "Csillagászat")));
        Files.write(data.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
        act.refresh(true);
        // Right after login the forced refresh is refused with the throttle message, because 60 s
        // have not yet passed.
        assertTrue(toast(), toast().startsWith("Túl gyakran frissítenél"));
        later(60_200);
        act.refresh(true);
        idle();
        // The toast names the dataset that changed, here only the grades.
        assertEquals("Frissítve, új adat: jegyek", toast());
        click("Jegyek");
        assertNotNull(shown(), find("Csillagászat"));
    }

    @Test public void anExpiredTokenIsRenewedAndARefusedRenewalAsksForLogin() throws Exception {
        webLogin();
        // With only access tokens expired, the refresh must renew through the refresh token
        // without surfacing anything: fresh grades and an empty error list.
        server.expireAccessTokens();
        later(60_200);
        act.refresh(true);
        idle();
        assertFalse(St.raw.get("jegyek").cached);
        assertTrue(St.errors.isEmpty());
        server.expireAccessTokens();
        server.revokeRefreshTokens();
        // The clock moves again each time, or the second forced refresh would hit the 60 s wait
        // instead of the server.
        later(60_200);
        act.refresh(true);
        idle();
        assertNotNull(shown(), find("Lejárt a belépés"));
        assertNotNull(find("Belépés a KRÉTA-ban"));
    }

    @Test public void aThrottledServerStartsThePauseAndTheSavedCopyShows() throws Exception {
        webLogin();
        server.throttle(5);
        // Counting calls before and after shows that the refresh stops after one throttled answer
        // rather than trying further calls.
        int calls = server.apiCalls();
        later(60_200);
        act.refresh(true);
        idle();
        assertEquals(calls + 1, server.apiCalls());
        assertTrue(Kreta.cooldownLeft() > 0);
        // The grades stay available from the saved copy, marked stale, and the screen still lists
        // Matematika below.
        assertTrue(St.raw.get("jegyek").stale);
        assertNotNull(shown(), find("a KRÉTA lassít"));
        click("Jegyek");
        assertNotNull(find("Matematika"));
        // the pause runs out, so no later test meets it
        later(300_000);
        assertEquals(0, Kreta.cooldownLeft());
    }
}
