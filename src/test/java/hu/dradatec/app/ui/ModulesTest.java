/*
 * Drives MainActivity end to end through AppTest's helpers: start or startDemo, then find, click,
 * shown and screen to read and tap views by their text. The login screen is checked without an
 * account, then the demo dashboard, then every module listed in MainActivity.KEYS. A last check
 * compares each generated resource id with the entry name Android reports for it.
 */
package hu.dradatec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import hu.dradatec.app.AppTest;
import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start, the demo login and every module of the app, as a user reaches them. */
public class ModulesTest extends AppTest {

    @Test public void withoutAccountTheLoginScreenShows() {
        start();
        assertNull(Store.account());
        assertNotNull(find("Belépés a KRÉTA-ban"));
        assertNotNull(find("Kipróbálom teszt fiókkal"));
    }

    @Test public void demoLoginEntersTheDashboardWithDemoData() {
        startDemo();
        assertTrue(Store.account().demo);
        assertNotNull(find("Elek"));
        assertNotNull(find("Tantárgyi átlagok"));
        assertNotNull(find("További"));
    }

    @Test public void everyModuleOpensAndRenders() {
        startDemo();
        // KEYS and LABELS are parallel arrays: index i of each describes the same module.
        for (int i = 0; i < MainActivity.KEYS.length; i++) {
            String key = MainActivity.KEYS[i], label = MainActivity.LABELS[i];
            if (key.equals("dashboard")) continue;
            // A module whose label isn't on screen is opened from the "További" sheet. Settings
            // always goes through the sheet, even when its label text is already found.
            if (find(label) == null || key.equals("settings")) click("További");
            click(label);
            String s = shown();
            assertFalse(key + ":\n" + s, s.contains("Hiba a megjelenítésben"));
            // The screen class name, lowercased, must begin with the key's first four letters, so
            // every key checked needs at least four characters.
            assertTrue(key, act.currentScreen().getClass().getSimpleName().toLowerCase()
                    .startsWith(key.substring(0, 4)));
            // More than 12 text views is taken as a sign that the module rendered content rather
            // than an empty page.
            assertTrue(key + " üres", texts(screen()).size() > 12);
        }
    }

    @Test public void everyCommittedIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field f : type.getDeclaredFields()) {
                // Field names under style use underscores where the resource names use dots, so
                // they are mapped back before comparing.
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                assertEquals(name, res.getResourceEntryName(f.getInt(null)));
            }
    }
}
