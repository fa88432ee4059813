/*
 * Drives MainActivity under Robolectric the way a user would: each test opens a settings group
 * through group(), changes controls with click, tap and slide, then checks the drawn views, the
 * global Theme state and the Prefs that saved() returns. Document export and import go through the
 * shadow content resolver: file() registers the streams behind a content URI and answer() hands
 * that URI back as the picker's result. The helpers call idle() after each action so that posted
 * work has run before the asserts.
 */
package hu.dradatec.app.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import hu.dradatec.app.AppTest;
import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The settings' jobs and the story picture, as a user does them in MainActivity. */
public class SettingsTest extends AppTest {
    @Test public void lookAndCustomCssRestyleTheApp() {
        startDemo();
        group("Megjelenés");
        click("Világos");
        assertFalse(Theme.dark);
        assertEquals(Color.parseColor("#eef1fa"), ((ColorDrawable) frame().getBackground()).getColor());
        click("Óceán");
        click("Témához illő");
        // With "Témához illő" the accent follows the ocean palette: it is saved as "#5cc8ff" and
        // drawn as 0xFF5CC8FF, the same colour with full alpha.
        assertEquals(Color.parseColor("#eaf4f9"), ((ColorDrawable) frame().getBackground()).getColor());
        assertEquals(0xFF5CC8FF, fill(find("Világos")));           // the picked option is drawn in the accent
        click("Pöttyös");
        // The dotted background is no longer a flat ColorDrawable, so only its type is checked.
        assertFalse(frame().getBackground() instanceof ColorDrawable);
        click("Keretes");
        click("Tágas");
        slide("Betűméret", 9);                                      // 130 %
        slide("Lekerekítés", 4);
        // The card holding this label is two parents up, and its background must be a
        // GradientDrawable for the casts below.
        View card = (View) find("Háttér és kártyák").getParent().getParent();
        GradientDrawable cardBg = (GradientDrawable) card.getBackground();
        // The outline card style leaves the fill fully transparent (alpha 0).
        assertEquals(0, Color.alpha(cardBg.getColor().getDefaultColor()));
        assertEquals(Ui.dp(4), cardBg.getCornerRadius(), 0.01f);
        assertEquals(Ui.dp(18), card.getPaddingLeft());
        // The title scales by the saved fontScale; with a scaledDensity of 1 it is 22 × 1.3 = 28.6
        // px, within 0.1.
        assertEquals(22 * 1.3f * act.getResources().getDisplayMetrics().scaledDensity,
                find("Beállítások").getTextSize(), 0.1f);
        Prefs p = saved();
        // The eight fields are joined in this order into one string, so one assert checks them
        // all.
        assertEquals("light ocean #5cc8ff dots outline cozy 1.3 4", p.theme + " " + p.palette + " " + p.accent
                + " " + p.bgStyle + " " + p.cardStyle + " " + p.density + " " + p.fontScale + " " + p.radius);

        group("Egyedi CSS");
        EditText css = firstEdit();
        css.setText("--accent: #ff5500;\n--glow: #fff;");
        // The feedback line appears right after setText, before "Alkalmaz": --accent is accepted
        // and --glow is listed as invalid.
        assertNotNull(find("Felismert: --accent · Nem érvényes: --glow"));
        click("Alkalmaz");
        assertEquals(0xFFFF5500, Theme.accent);
        // The applied accent reaches already drawn controls as well as Theme.accent.
        assertEquals(0xFFFF5500, find("Változó beszúrása").getCurrentTextColor());
        assertTrue(saved().customCss.startsWith("--accent: #ff5500;"));
    }

    @Test public void homeSettingsChooseWidgetsAndStartView() {
        startDemo();
        assertNotNull(find("Friss jegyek"));
        group("Kezdőlap");
        TextView label = find("Kezdőoldal");
        ((ViewGroup) label.getParent()).getChildAt(1).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        idle();
        // These clicks switch off the recent grades widget and the funny quips.
        click("Friss jegyek");
        click("Vicces szöveg");
        Prefs p = saved();
        assertEquals("grades", p.startView);
        assertFalse(p.widgets.contains("grades") || p.funnyQuips);

        // Destroying and restarting the activity shows that the choices come back from saved
        // prefs, not from the old activity.
        ctl.pause().stop().destroy();
        start();
        assertTrue(act.currentScreen() instanceof GradesScreen);
        click("Kezdőlap");
        assertTrue(act.currentScreen() instanceof DashboardScreen);
        assertNull(find("Friss jegyek"));
        assertNull(find("Holnapi órák alapján"));
        // The averages widget stays while the switched-off ones are gone.
        assertNotNull(find("Tantárgyi átlagok"));
    }

    @Test public void settingsExportAndImportThroughDocuments() throws Exception {
        startDemo();
        group("Fiók és adatok");
        click("Beállítások exportja");
        // Export asks for a new document with a suggested file name.
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        assertEquals("dradatec-beallitasok.json", req.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The output stream registered for the returned URI collects the JSON the app writes.
        answer(req, file("beallitasok.json", null, exported));
        assertEquals("Exportálva", toast());
        assertEquals("dark", new JSONObject(exported.toString("UTF-8")).get("theme"));

        group("Megjelenés");
        // Switching to light before the import lets the import prove it restores the exported dark
        // theme.
        click("Világos");
        group("Fiók és adatok");
        importFile(file("beallitasok.json", exported.toByteArray(), null));
        assertEquals("Importálva", toast());
        assertTrue(Theme.dark);
        assertEquals("dark", saved().theme);

        // The nested tag is built so that removing "</style" once leaves "</style>" behind; the
        // assert demands that none remains, in any letter case.
        importFile(file("css.json", "{\"customCss\": \"--accent: #ff5500; </sty</stylele>\"}".getBytes(UTF_8), null));
        assertFalse(St.prefs.customCss.toLowerCase().contains("</style"));

        // Content that is not JSON is rejected and leaves the earlier imported theme as it was.
        importFile(file("kep.png", "nem json".getBytes(UTF_8), null));
        assertEquals("Érvénytelen fájl", toast());
        assertEquals("dark", St.prefs.theme);
    }

    @Test public void logoutKeepsSettingsAndDeletionRemovesAll() throws Exception {
        Map<String, String> dead = new HashMap<>();
        dead.put("idp", "http://localhost:1");
        dead.put("api", "http://localhost:1/");
        // Both servers point at port 1 on localhost, so the test relies only on the saved token.
        Config.set(dead);
        JSONObject token = new JSONObject().put("access_token", "a").put("refresh_token", "r").put("expires_in", 3600);
        Kreta.saveUser("klik000001", "diak", token, true);
        String ukey = Store.account().ukey;
        start();
        group("Megjelenés");
        click("Világos");
        group("Fiók és adatok");
        // The first tap opens the confirmation sheet, whose title has the same text; the second
        // hits its button.
        tap("Kilépés");
        tap("Kilépés");
        assertNotNull(find("Belépés a KRÉTA-ban"));
        assertNull(Store.account());
        // Logging out removes the account but keeps the prefs stored under ukey.
        assertEquals("light", Store.loadPrefs(ukey).theme);

        Kreta.saveUser("klik000001", "diak", token, true);         // a new login with the same user
        act.enterApp();
        idle();
        // A new login by the same user gets the kept light theme back.
        assertFalse(Theme.dark);
        group("Fiók és adatok");
        tap("Fiók és adatok törlése");
        tap("Törlés");
        assertNotNull(find("Belépés a KRÉTA-ban"));
        assertNull(Store.account());
        // Deletion leaves the default dark theme under ukey, the one seen before any change.
        assertEquals("dark", Store.loadPrefs(ukey).theme);
    }

    @Test public void storyPictureIsDrawnAndSavedAsPng() {
        startDemo();
        click("📸 Story");
        Bitmap pic = picture();
        assertEquals(1080, pic.getWidth());
        // The shadow bitmap's description records drawn resources but not drawn text.
        assertTrue(shadowOf(pic).getDescription().contains("drawable/ic_logo"));  // drawn on it (texts leave no trace here)

        ShadowContentResolver resolver = shadowOf(act.getContentResolver());
        ByteArrayOutputStream png = new ByteArrayOutputStream();                 // the first picture's row
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        click("Mentés");
        assertNotNull(find("Elmentve a Képek közé"));
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("image/png Pictures/ZsírKréta", v.get(MediaStore.Images.Media.MIME_TYPE) + " "
                + v.get(MediaStore.Images.Media.RELATIVE_PATH));
        // A PNG file starts with byte 0x89 and then the ASCII letters "PNG" at offsets 1 to 3.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3, UTF_8));

        // The story sheet is closed so that the statistics route can be opened from the menu.
        ShadowDialog.getLatestDialog().cancel();
        click("További");
        click("Statisztika");
        click("📸 Story kép");
        assertNotNull(find("Mi kerüljön rá?"));
        // The picture opened from the statistics screen is also 1920 pixels tall.
        assertEquals(1920, picture().getHeight());
    }

    @Test public void developerModeTestHomeworkAndFillSwitches() {
        startDemo();
        group("Fejlesztői");
        // The test homework button is hidden until developer mode is on.
        assertNull(find("Teszt házi holnapra"));
        click("Developer mód bekapcsolása");
        click("+ Teszt házi holnapra");
        assertTrue(toast().startsWith("Teszt házi hozzáadva: "));
        click("Táska: ha holnap nincs óra");
        click("Órarend: az üres tanítási napokat");
        Prefs p = saved();
        assertTrue(p.devMode && p.devFillLessons && p.devFillTimetable);
        // One press of the test homework button adds exactly one item to myHomework.
        assertEquals(1, p.myHomework.size());
        click("Házi");
        assertNotNull(find("[teszt] Gyakorló feladatok"));

        group("Fejlesztői");
        click("Teszt házik törlése");
        assertEquals("Teszt házik törölve", toast());
        // Clicking the developer switch again turns it off; the saved prefs show both fill
        // switches off as well.
        click("Developer mód bekapcsolása");
        p = saved();
        assertTrue(p.myHomework.isEmpty());
        assertFalse(p.devMode || p.devFillLessons || p.devFillTimetable);
    }

    // ---- steps of a user ----

    /** Opens a settings group from its menu: through "További" or, inside the settings, with back. */
    private void group(String title) {
        if (act.currentScreen() instanceof SettingsScreen) act.getOnBackPressedDispatcher().onBackPressed();
        else { click("További"); click("Beállítások"); }
        // Waits until the group menu is built before clicking the title.
        idle();
        click(title);
    }

    /** Taps the button with exactly this label (a sheet's title may carry the same text). */
    private void tap(String label) {
        for (TextView t : texts(screen()))
            if (t.isClickable() && t.getText().toString().equals(label)) { t.performClick(); idle(); return; }
        fail("nincs gomb: " + label + "\n" + shown());
    }

    /** Drags the slider under the label to the given step and lets it go. */
    private void slide(String label, int step) {
        TextView l = find(label);
        ViewGroup box = (ViewGroup) l.getParent();
        // The slider is the view right after the label in the same parent.
        SeekBar sb = (SeekBar) box.getChildAt(box.indexOfChild(l) + 1);
        sb.setProgress(step);
        // setProgress does not end a drag, so the release is sent to the listener by hand.
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        idle();
    }

    private void importFile(Uri f) {
        click("Import");
        Intent req = shadowOf(act).getNextStartedActivityForResult().intent;
        // Import opens an existing document, unlike export, which creates one.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.getAction());
        answer(req, f);
    }

    /** A document the picker can hand over: its content to read and/or where its writes go. */
    private Uri file(String name, byte[] content, OutputStream writes) {
        // The name keeps the registered streams of different documents apart.
        Uri uri = Uri.parse("content://hu.dradatec.docs/" + name);
        ShadowContentResolver cr = shadowOf(act.getContentResolver());
        // The content is a ByteArrayInputStream, so it can be read through once.
        if (content != null) cr.registerInputStream(uri, new ByteArrayInputStream(content));
        if (writes != null) cr.registerOutputStream(uri, writes);
        return uri;
    }

    /** The document picker returns the document. */
    private void answer(Intent request, Uri doc) {
        // RESULT_OK with the URI as data, as the picker would send it.
        shadowOf(act).receiveResult(request, Activity.RESULT_OK, new Intent().setData(doc));
        idle();
    }

    /**
     * The first child of the content view is the root whose background carries the theme.
     */
    private View frame() { return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0); }

    /**
     * Expects a GradientDrawable background and reads the default colour of its colour list.
     */
    private static int fill(View v) { return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor(); }

    private EditText firstEdit() { return (EditText) first(screen(), v -> v instanceof EditText); }

    /** The picture the story sheet shows. */
    private Bitmap picture() {
        // The story image is the ImageView with adjustViewBounds set, which tells it apart from
        // other images.
        View iv = first(screen(), v -> v instanceof ImageView && ((ImageView) v).getAdjustViewBounds());
        return ((BitmapDrawable) ((ImageView) iv).getDrawable()).getBitmap();
    }

    /**
     * Depth-first, testing a parent before its children; returns null when nothing matches.
     */
    private static View first(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = first(((ViewGroup) v).getChildAt(i), match);
                if (t != null) return t;
            }
        return null;
    }
}
