/*
 * Tests the grades, timetable, homework, planner, pack and names screens the way a user uses them,
 * starting each test from the demo login. Expected values come from St's loaded data or from
 * Demo.data directly, and are checked both on screen and in the Prefs returned by saved(). The
 * private helpers find views by exact text and climb parents by fixed counts. They depend on the
 * layouts shown: a field's label and control are siblings, with the control at index 1, and a
 * card's title sits two levels below the card.
 */
package hu.dradatec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import hu.dradatec.app.AppTest;
import hu.dradatec.app.data.Demo;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Prefs;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** What a user does on the grades, timetable, homework, planner, pack and names screens. */
public class ScreensTest extends AppTest {

    @Test public void gradesFollowWeightingTargetHiddenSubjectsAndGoodStudentMode() throws Exception {
        startDemo();
        // St.raw holds the unparsed payload for each endpoint key. The first grade's subject is
        // the one this test hides later.
        JSONArray raw = (JSONArray) St.raw.get("jegyek").data;
        String hidden = raw.getJSONObject(0).getJSONObject("Tantargy").getString("Nev");
        nav("Jegyek");
        // The default summary must equal the weighted mean worked out from the raw records, so
        // weighting starts on.
        assertEquals(summary(raw, true, null), find(" jegy · átlag ").getText().toString());
        for (int i = 0; i < raw.length(); i++)
            assertNotNull(exact(screen(), raw.getJSONObject(i).getJSONObject("Tantargy").getString("Nev")));

        nav("Beállítások");
        click("Jegyek");
        click("Súlyozott átlag");
        EditText target = (EditText) field(screen(), "Célátlag");
        type(target, "7");
        // A target of 7 is cut back to 5 when the field loses focus.
        assertEquals("5", target.getText().toString());
        type(target, "3");
        // The hide switch is child 0 of the row that holds the subject's name.
        tap(((ViewGroup) exact(screen(), hidden).getParent()).getChildAt(0));
        Prefs saved = saved();
        assertFalse(saved.weighted);
        assertEquals(3.0, saved.targetAvg, 0);
        assertEquals(Collections.singletonList(hidden), saved.hiddenSubjects);

        nav("Jegyek");
        // After the switch-off and the hide, the summary is the plain mean with the hidden
        // subject's grades skipped.
        assertEquals(summary(raw, false, hidden), find(" jegy · átlag ").getText().toString());
        assertNull(exact(screen(), hidden));
        String other = St.bySubject().get(0).subject;
        openSubject(other);
        // The per-subject target shows the 3 typed in settings as child 1, next to its label.
        assertEquals("3", ((TextView) ((ViewGroup) find("Cél ennél a tárgynál:").getParent()).getChildAt(1))
                .getText().toString());

        // Good student mode: the switch only opens the disclaimer; Mégsem leaves it off.
        nav("Beállítások");
        click("Jegyek");
        click("Jótanuló mód: minden jegy 5-ös");
        assertFalse(St.prefs.goodStudent);
        // The confirm button stays disabled until the acceptance box below is ticked.
        assertFalse(find("Bekapcsolom").isEnabled());
        click("Mégsem");
        assertFalse(St.prefs.goodStudent);
        assertFalse(((CompoundButton) ((ViewGroup) find("Jótanuló mód: minden").getParent()).getChildAt(1)).isChecked());
        click("Jótanuló mód: minden jegy 5-ös");
        click("Elolvastam, és elfogadom");
        assertTrue(find("Bekapcsolom").isEnabled());
        click("Bekapcsolom");
        assertEquals("Jótanuló mód bekapcsolva 🎉", toast());
        assertTrue(saved().goodStudent);
        nav("Jegyek");
        // In good student mode every grade counts as 5, so the average reads 5,00.
        assertTrue(find(" jegy · átlag ").getText().toString().endsWith("átlag 5,00"));
    }

    @Test public void timetablePagesToTheNextAndPreviousWeek() {
        startDemo();
        nav("Órarend");
        click("Hét");
        // Weekdays show their own week, a weekend the next one: two days on stays in the shown week.
        LocalDate shown = Dt.mondayOf(Dt.today().plusDays(2));
        TextView range = find(" – ");
        assertEquals(weekLabel(shown), range.getText().toString());
        // The range sits between the two chevrons: child 0 goes back, child 2 forward.
        tap(((ViewGroup) range.getParent()).getChildAt(2));
        assertWeekShown(shown.plusDays(7));
        // One step forward then two back ends a week before the first week shown: M, then M+7,
        // then M−7.
        for (int i = 0; i < 2; i++) tap(((ViewGroup) find(" – ").getParent()).getChildAt(0));
        assertWeekShown(shown.minusDays(7));
    }

    private void assertWeekShown(LocalDate monday) {
        assertEquals(weekLabel(monday), find(" – ").getText().toString());
        // weekCache is keyed by the ISO date of each week's Monday, so every paged week must have
        // been loaded.
        assertTrue(St.weekCache.containsKey(Dt.iso(monday)));
        String s = shown();
        // Each of the five weekdays from Monday must show its date.
        for (int i = 0; i < 5; i++) assertTrue(s, s.contains(Dt.fmtDate(monday.plusDays(i))));
        // Demo lessons fall on every weekday, so each day of the loaded week has some.
        assertFalse(s, s.contains("Nincs óra"));
    }

    private static String weekLabel(LocalDate m) { return Dt.fmtDate(m) + " – " + Dt.fmtDate(m.plusDays(6)); }

    @Test public void tickedHomeworkStaysDoneAfterARestart() {
        startDemo();
        nav("Házi");
        // Counting the done boxes first gives the baseline that the count after the restart must
        // exceed by exactly one.
        click("Kész");
        int done = boxes().size();
        CompoundButton box = null;
        for (String tab : new String[]{"Nyitott", "Lejárt"}) {
            click(tab);
            if (!boxes().isEmpty()) { box = boxes().get(0); break; }
        }
        assertNotNull(box);
        // The homework title is child 1 of the row two levels above the checkbox. It is kept so
        // the same item can be found among the done ones later.
        String text = ((TextView) ((ViewGroup) box.getParent().getParent()).getChildAt(1)).getText().toString();
        tap(box);
        // Exactly one id is stored, so the demo account starts with no homework ticked.
        assertEquals(1, Store.hwDone(Store.account().ukey).size());

        // Tears the activity down fully before starting a new one, so the ticks can only come back
        // from Store.
        ctl.pause().stop().destroy();
        start();
        nav("Házi");
        click("Kész");
        assertEquals(done + 1, boxes().size());
        assertNotNull(exact(screen(), text));
        for (CompoundButton b : boxes()) assertTrue(b.isChecked());
    }

    private List<CompoundButton> boxes() {
        List<CompoundButton> out = new ArrayList<>();
        // Checkboxes are TextViews as well, so the texts walk returns them and they are filtered
        // out of it.
        for (TextView t : texts(screen())) if (t instanceof CompoundButton) out.add((CompoundButton) t);
        return out;
    }

    @Test public void plannerAddsSortsAndDeletesOwnHomeworkAndTests() {
        startDemo();
        nav("Tervező");
        tap(exact(card("Házi feladat hozzáadása"), "Hozzáadás"));
        // Adding with an empty text only shows a toast and saves nothing.
        assertEquals("Írd be a feladatot", toast());
        assertTrue(St.prefs.myHomework.isEmpty());

        // Takes the second subject, so the demo data must supply at least two.
        String subject = St.subjName(St.allSubjects().get(1));
        LocalDate today = Dt.today();
        plan("Házi feladat hozzáadása", "Határidő", "Feladat", "Hozzáadás", subject, today.plusDays(3), "Első feladat");
        // It is added after the first task but is due earlier.
        plan("Házi feladat hozzáadása", "Határidő", "Feladat", "Hozzáadás", subject, today, "Második feladat");
        plan("Dolgozat felírása", "Dátum", "Témakör", "Felírás", subject, today, "Saját témakör");
        String s = shown();
        // The list is ordered by date, not by the order of adding, so the task due today comes
        // before the one due in three days.
        assertTrue(s, s.indexOf("Második feladat") < s.indexOf("Első feladat"));
        assertTrue(s, s.contains(subject + "\nSaját témakör\n" + Dt.fmtFull(today)));

        nav("Házi");
        click("Nyitott");
        s = shown();
        assertTrue(s, s.contains("Második feladat\nsaját · határidő: " + Dt.fmtFull(today)));
        assertTrue(s, s.contains("Első feladat"));
        assertTrue(s, s.contains(subject + "\nsaját dolgozat · Saját témakör"));
        nav("Kezdőlap");
        s = shown();
        assertTrue(s, s.contains(subject + "\nMásodik feladat"));
        assertTrue(s, s.contains(subject + "\nsaját dolgozat · Saját témakör"));

        nav("Tervező");
        ViewGroup row = (ViewGroup) exact(screen(), "Első feladat").getParent().getParent();
        // The delete control is the last child of the row.
        tap(row.getChildAt(row.getChildCount() - 1));
        assertNull(exact(screen(), "Első feladat"));
        List<Models.Plan> kept = saved().myHomework;
        assertEquals(1, kept.size());
        assertEquals("Második feladat", kept.get(0).body);
        // Plan dates are stored as ISO strings.
        assertEquals(Dt.iso(today), kept.get(0).date);
    }

    /** Fills one planner section as a user does: subject, date from the picker, text, button. */
    private void plan(String title, String dateLabel, String textLabel, String button,
                      String subject, LocalDate date, String text) {
        pick(field(card(title), "Tantárgy"), subject);
        tap(field(card(title), dateLabel));
        // The dialog opened last is the date picker that the tap on the date field showed.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so March is passed as 2.
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's callback run before the text is typed.
        idle();
        ((EditText) field(card(title), textLabel)).setText(text);
        tap(exact(card(title), button));
    }

    @Test public void packListsTomorrowsSubjectsTicksItemsAndSavesTheLayout() throws Exception {
        startDemo();
        LocalDate day = Dt.today().plusDays(1);
        while (Dt.wd(day) > 4) day = day.plusDays(1);
        Map<String, String> week = new HashMap<>();
        week.put("datumTol", Dt.iso(day));
        week.put("datumIg", Dt.iso(day));
        // Asks Demo.data for that single day, the same range the pack screen shows, and skips
        // lessons marked "Elmaradt".
        JSONArray ls = (JSONArray) Demo.data(Store.account().ukey, "orarend", week);
        List<String> lessons = new ArrayList<>();
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.getJSONObject(i);
            if (!l.getJSONObject("Allapot").getString("Nev").equals("Elmaradt"))
                lessons.add(l.getInt("Oraszam") + ". " + l.getJSONObject("Tantargy").getString("Nev"));
        }
        // Drops the "N. " prefix to leave the first lesson's subject name.
        String first = lessons.get(0).substring(lessons.get(0).indexOf(' ') + 1);

        nav("Táska");
        for (String l : lessons) assertNotNull(l, exact(screen(), l.substring(l.indexOf(' ') + 1)));
        addItem(card("🎒 Minden órához"), "tolltartó");
        // A subject's own card is two levels above its name.
        addItem((View) exact(screen(), first).getParent().getParent(), "vonalzó");
        // Extra items are stored per subject name.
        assertEquals(Collections.singletonList("vonalzó"), St.prefs.packItems.get(first));

        click("Holnapi táska teljes képernyőn");
        // Builds the pack activity from the intent that MainActivity just started.
        PackActivity pack = Robolectric.buildActivity(PackActivity.class,
                shadowOf(act).getNextStartedActivity()).setup().get();
        idle();
        View page = pack.getWindow().getDecorView();
        assertNotNull(exact(page, "🎒 " + Dt.DAYS[Dt.wd(day)]));
        for (String l : lessons) assertNotNull(l, exact(page, l));
        assertNotNull(exact(page, "☐ vonalzó"));
        // Tapping an item toggles it from ☐ to ☑.
        tap(exact(page, "☐ tolltartó"));
        assertNotNull(exact(page, "☑ tolltartó"));

        tap(exact(page, "Rács"));
        assertEquals("grid", St.prefs.packLayout);
        tap(exact(page, "Csak lista"));
        // The check-list layout no longer shows the lesson lines, only the items and a total.
        assertNull(exact(page, lessons.get(0)));
        assertNotNull(exact(page, "Összesen be kell pakolni"));
        // The choice is persisted as "check", not only held in St.prefs.
        assertEquals("check", saved().packLayout);
    }

    private void addItem(View card, String item) {
        for (TextView t : texts(card)) if (t instanceof EditText) t.setText(item);
        tap(exact(card, "+"));
    }

    @Test public void renamedSubjectAndTeacherShowOnGradesAndTimetable() {
        startDemo();
        Models.Lesson l = null;
        // Needs a lesson with an empty sub that is not off, so that the renamed names appear on
        // the timetable.
        for (Models.Lesson x : St.lessons()) if (x.sub.isEmpty() && !x.off) { l = x; break; }
        nav("Nevek");
        ((EditText) ((ViewGroup) exact(card("Tantárgyak"), l.subject).getParent()).getChildAt(1)).setText("Kedvenc tárgy");
        ((EditText) ((ViewGroup) exact(card("Tanárok"), l.teacher).getParent()).getChildAt(1)).setText("Kedvenc tanár");

        nav("Jegyek");
        assertNull(exact(screen(), l.subject));
        openSubject("Kedvenc tárgy");
        // In the subject card the teacher follows " · " and ends a line.
        assertTrue(shown(), shown().contains(" · Kedvenc tanár\n"));

        nav("Órarend");
        click("Hét");
        String s = shown();
        assertTrue(s, s.contains(". Kedvenc tárgy\n"));
        assertTrue(s, s.contains(" · Kedvenc tanár"));
        assertFalse(s, s.contains(l.subject));
    }

    // ———— what a user taps ————

    /** Opens a subject's card on Jegyek; open cards stay open across screens and earlier tests. */
    private void openSubject(String name) {
        ViewGroup head = (ViewGroup) exact(screen(), name).getParent().getParent();
        // A chevron (child 2) turned 180 degrees means the card is already open. Tapping then
        // would close it, so the tap is skipped.
        if (head.getChildAt(2).getRotation() != 180) tap(exact(screen(), name));
    }

    /** Opens a module from the bottom bar, or from the "További" sheet. */
    private void nav(String label) {
        // last() takes the final match in tree order. When the label isn't visible, the "További"
        // sheet is opened first.
        if (last(label) == null) click("További");
        tap(last(label));
    }

    private TextView last(String s) {
        TextView r = null;
        for (TextView t : texts(screen())) if (t.getText().toString().equals(s)) r = t;
        return r;
    }

    private static TextView exact(View root, String s) {
        for (TextView t : texts(root)) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    /** The card whose header shows the title. */
    private View card(String title) {
        TextView t = exact(screen(), title);
        // The failure message carries the whole screen's text, which shows what was shown instead.
        assertNotNull(title + "\n" + shown(), t);
        return (View) t.getParent().getParent();
    }

    /** The control under a Ui.field label. */
    private static View field(View root, String label) {
        // Child 1 is the control, next to its label.
        return ((ViewGroup) exact(root, label).getParent()).getChildAt(1);
    }

    /** Types into a field and leaves it, which is when such fields save. */
    private static void type(EditText e, String text) {
        // Fields save when they lose focus, so they must gain it first, or clearFocus triggers
        // nothing.
        e.requestFocus();
        e.setText(text);
        e.clearFocus();
        idle();
    }

    /** Opens a Ui.select and taps the item showing the label. */
    private static void pick(View select, String label) {
        tap(select);
        ListPopupWindow pop = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < pop.getListView().getAdapter().getCount(); i++)
            if (label.equals(pop.getListView().getAdapter().getItem(i))) { pop.performItemClick(i); idle(); return; }
        throw new AssertionError("nincs a listában: " + label);
    }

    /** "N jegy · átlag X" worked out from the raw grades. */
    private static String summary(JSONArray raw, boolean weighted, String hidden) throws Exception {
        // For example, grades 4 at 200 percent and 2 at 100 percent give (8 + 2) / 3 = 3,33
        // weighted and (4 + 2) / 2 = 3,00 unweighted.
        double sum = 0, weights = 0;
        int n = 0;
        for (int i = 0; i < raw.length(); i++) {
            JSONObject g = raw.getJSONObject(i);
            if (g.getJSONObject("Tantargy").getString("Nev").equals(hidden)) continue;
            double w = weighted ? g.getInt("SulySzazalekErteke") / 100.0 : 1;
            sum += g.getInt("SzamErtek") * w;
            weights += w;
            n++;
        }
        return n + " jegy · átlag " + Fmt.f2(sum / weights);
    }
}
