/*
 * Tests the data layer without any screen. Store's persistence is checked by saving through Store,
 * running Store.init again on the Robolectric application and reading back. Norm's parsing is
 * checked against a JSON fixture and hand-written records, Fmt against Hungarian-style numbers,
 * and the demo login against Kreta's fetch paths. Store keeps its state in static members, so
 * inside each test the order is save, re-init, then read. The account helper is what puts a test
 * into a logged-in state.
 */
package hu.dradatec.app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import hu.dradatec.app.util.Fmt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer: what Store keeps and forgets, Norm's reading of the server's records, Fmt, demo data. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Saves an account whose token fields are fixed. The fractional accessExp of 123.5 lets the
     * restart test check that a non-integer expiry comes back exactly.
     */
    private static Store.Account account(String ukey, boolean demo) {
        Store.Account a = new Store.Account();
        a.ukey = ukey;
        a.inst = "inst";
        a.demo = demo;
        a.accessEnc = "tok";
        a.refreshEnc = "ref";
        a.accessExp = 123.5;
        Store.saveAccount(a);
        return a;
    }

    @Test public void storeKeepsAccountPrefsAndCacheAcrossARestart() {
        account("inst:1", false);
        Prefs p = Store.loadPrefs("inst:1");
        p.startView = "grades";
        Store.savePrefs("inst:1", p);
        Store.saveHwDone("inst:1", Collections.singleton("hw1"));
        // cachePut returns the fetch stamp it wrote. It is kept so it can be compared with the
        // fetchedAt field of the row read after the reload.
        double at = Store.cachePut("inst:1", "jegyek", "[1]");

        // Running init again reloads Store from what was persisted, so every assertion below reads
        // what survived the reload and not leftover memory.
        Store.init(RuntimeEnvironment.getApplication());
        Store.Account a = Store.account();
        assertEquals("inst:1", a.ukey);
        assertEquals("ref", a.refreshEnc);
        assertEquals(123.5, a.accessExp, 0);
        assertEquals("grades", Store.loadPrefs("inst:1").startView);
        assertEquals(Collections.singleton("hw1"), Store.hwDone("inst:1"));
        JSONObject row = Store.cacheGet("inst:1", "jegyek");
        assertEquals("[1]", row.optString("body"));
        assertEquals(at, row.optDouble("fetchedAt"), 0.001);
        // The 5-second tolerance pins the stamp to epoch seconds. A millisecond stamp would be
        // about a thousand times larger and fail.
        assertEquals(System.currentTimeMillis() / 1000.0, at, 5);
        // Nothing stored: defaults, never null.
        assertNotNull(Store.loadPrefs("none"));
        // For a key with nothing saved, the done-homework set comes back empty rather than null.
        assertTrue(Store.hwDone("none").isEmpty());
        // Nothing was put under "orarend", so a missing cache row reads as null rather than as an
        // empty row.
        assertNull(Store.cacheGet("inst:1", "orarend"));
    }

    @Test public void logoutKeepsSettingsButDemoAndDeleteAllForgetEverything() {
        account("inst:1", false);
        Prefs p = Store.loadPrefs("inst:1");
        p.startView = "grades";
        Store.savePrefs("inst:1", p);
        Store.cachePut("inst:1", "jegyek", "[1]");
        Store.logout();
        assertNull(Store.account());
        assertNull(Store.cacheGet("inst:1", "jegyek"));
        assertEquals("grades", Store.loadPrefs("inst:1").startView);
        // Re-initialising after logout shows that the logout itself was persisted, not only
        // cleared in memory.
        Store.init(RuntimeEnvironment.getApplication());
        assertNull(Store.account());

        // Logging in again finds the settings; the demo account's go with it.
        account("inst:1", false);
        assertEquals("grades", Store.loadPrefs("inst:1").startView);
        account("demo:x", true);
        Store.savePrefs("demo:x", p);
        Store.logout();
        // Unlike a normal account, the demo account loses its prefs on logout. "dashboard" is the
        // startView that loadPrefs falls back to.
        assertEquals("dashboard", Store.loadPrefs("demo:x").startView);

        account("inst:1", false);
        Store.deleteAll();
        assertNull(Store.account());
        // deleteAll goes further than logout and removes the normal account's prefs as well, so
        // the default comes back.
        assertEquals("dashboard", Store.loadPrefs("inst:1").startView);
    }

    @Test public void normReadsTheServersRecords() throws Exception {
        // The fixture path is relative, so the test must run with the module root as its working
        // directory.
        JSONObject f = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/pupil.json")), "UTF-8"));
        assertFalse(Norm.grades(f.get("jegyek")).isEmpty());
        assertFalse(Norm.lessons(f.get("orarend")).isEmpty());
        assertFalse(Norm.homework(f.get("hazi")).isEmpty());

        // The first record is a percentage grade with no subject. The second is a term grade
        // weighted at 200 percent, with value 4.6. The third has neither date field and is
        // expected to be dropped.
        List<Models.Grade> g = Norm.grades(new JSONArray("[{\"KeszitesDatuma\":\"2025-03-01T08:00:00\",\"SzamErtek\":4,"
                + "\"ErtekFajta\":{\"Nev\":\"Szazalekos\"}},{\"RogzitesDatuma\":\"2025-03-02T08:00:00\",\"SzamErtek\":4.6,"
                + "\"SulySzazalekErteke\":200,\"Tipus\":{\"Nev\":\"felevi_jegy_ertekeles\"},\"Tantargy\":{\"Nev\":\"Matek\"}},"
                + "{\"SzamErtek\":5}]"));
        assertEquals(2, g.size());
        // The second record is dated 03-02, a day after the first, so it sorts to index 0.
        assertEquals("Matek", g.get(0).subject);           // newest first
        // A value of 4.6 is expected to come out as the whole grade 5, and SulySzazalekErteke 200
        // as a weight of 2.0.
        assertEquals(Integer.valueOf(5), g.get(0).value);
        assertEquals(2.0, g.get(0).weight, 0);
        assertTrue(g.get(0).isTerm);
        assertNull(g.get(1).value);                          // percentage: no 1–5 grade
        // A record without Tantargy falls back to the subject "Egyéb".
        assertEquals("Egyéb", g.get(1).subject);

        List<Models.Absence> a = Norm.absences(new JSONArray("[{\"Datum\":\"2025-03-01T00:00:00\",\"IgazolasAllapota\":\"Igazolt\"},"
                + "{\"Datum\":\"2025-03-02T00:00:00\",\"IgazolasAllapota\":\"Nem_igazolando\",\"KesesPercben\":7}]"));
        // Newest first puts the 03-02 record at index 0. So index 1 is the "Igazolt" absence,
        // which is ok and not na.
        assertTrue(a.get(1).ok && !a.get(1).na);
        // "Nem_igazolando" reads as na and not ok. KesesPercben of 7 becomes late == 7.
        assertTrue(!a.get(0).ok && a.get(0).na && a.get(0).late == 7);

        List<Models.Lesson> l = Norm.lessons(new JSONArray("[{\"KezdetIdopont\":\"2025-03-03T08:00:00\",\"Nev\":\"Tavaszi szünet\"},"
                + "{\"KezdetIdopont\":\"2025-03-03T09:00:00\",\"Allapot\":{\"Nev\":\"Elmaradt\"},\"Tanterem\":{\"Nev\":\"12\"}}]"));
        // Only one lesson is kept. The record with just a start time and a name is expected to be
        // filtered out.
        assertEquals(1, l.size());
        // An Allapot of "Elmaradt" marks the lesson as off.
        assertTrue(l.get(0).off);
        assertEquals("12", l.get(0).room);
        // With no end time in the record, end is expected to be start plus 45 minutes.
        assertEquals(l.get(0).start.plusMinutes(45), l.get(0).end);

        List<Models.Note> n = Norm.notes(new JSONArray("[{\"Cim\":\"a\"},{\"Cim\":\"b\",\"Datum\":\"2025-03-01T00:00:00\"}]"));
        assertEquals("b", n.get(0).title);                   // undated notes last
    }

    @Test public void fmtReadsHungarianNumbersBack() {
        // A comma is read as the decimal mark, surrounding spaces are trimmed, and inner spaces
        // act as thousands separators.
        assertEquals(4.5, Fmt.parse(" 4,5 "), 0);
        assertEquals(1000.0, Fmt.parse("1 000"), 0);
        // Both the empty string and a word give null, not zero.
        assertNull(Fmt.parse(""));
        assertNull(Fmt.parse("négy"));
        // Each value formatted by num must parse back to the same double, 3.75 and 100 included.
        for (double v : new double[]{4.5, 5, 3.75, 100}) assertEquals(v, Fmt.parse(Fmt.num(v)), 0);
        assertEquals("4,50", Fmt.f2(4.5));
        assertEquals("–", Fmt.f2(null));
        // The four values sort to 2, 3, 4, 5, and the median is the mean of the middle pair,
        // (3+4)/2 = 3.5.
        assertEquals(3.5, Fmt.median(Arrays.asList(5, 2, 4, 3)), 0);
        // Tags are removed and &amp; is decoded. The test collapses whitespace itself, because the
        // br may come out as a line break.
        assertEquals("a & b c", Fmt.stripHtml("<p>a &amp; b<br>c</p>").replaceAll("\\s+", " ").trim());
    }

    @Test public void demoAccountServesDemoData() throws Exception {
        // demoAccount saves and selects a demo account, so Store.account() then returns it.
        Kreta.demoAccount();
        Store.Account a = Store.account();
        assertTrue(a.demo);
        Models.Raw local = Kreta.local("jegyek", null);
        // Even a forced fetch, the third argument, returns the generated demo body instead of
        // going to a server.
        Models.Raw fetched = Kreta.fetch("jegyek", null, true);
        // For the same account key and arguments, Demo.data yields the same body that Kreta
        // serves, so demo output is repeatable.
        assertEquals(Demo.data(a.ukey, "jegyek", Collections.emptyMap()).toString(), local.body);
        assertEquals(local.body, fetched.body);
        assertFalse(Norm.grades(fetched.data).isEmpty());
        assertNull(Store.cacheGet(a.ukey, "jegyek"));        // demo data is made, not stored
    }
}
