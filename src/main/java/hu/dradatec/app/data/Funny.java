/*
 * Picks random humorous Hungarian texts for the UI: a rotating disclaimer and a one-line quip
 * about tomorrow's school day. randomDisclaimer stores the last index it returned in the "ui"
 * shared preferences, so two calls in a row never return the same text. tomorrowQuip builds a
 * weighted pool of candidate lines from tomorrow's lessons, tests, homework and weekday, then
 * draws one uniformly. Both methods share one Random instance and keep no other state.
 */
package hu.dradatec.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/** Vicces megjegyzések és felelősségkizáró nyilatkozatok. */
public final class Funny {

    /**
     * Only static members are offered, so the private constructor stops the class from being
     * instantiated.
     */
    private Funny() {}

    /**
     * One generator is shared by both methods; each draw advances it.
     */
    private static final Random RND = new Random();

    /* ---------- felelősségkizáró nyilatkozatok ---------- */
    private static final String[] DISCLAIMERS = {
            "Nem vállalunk felelősséget azért, ha anyád megver, amikor kiderül az igazság.",
            "A fejlesztő kijelenti, hogy semmi köze ahhoz, ha a szüleid ötös alapján ígérnek neked jutalmat, és később csalódnak.",
            "Tudomásul veszem, hogy a tanár a valóságban is látja a valódi jegyeimet, és ezt az oldalt nem érdekli.",
            "Az alkalmazás nem felel a következményekért, ha nagyi ötösök alapján sütit sütni kezd, és az igazság után sírva fakad.",
            "Elfogadom, hogy ez csak a saját kijelzőmön igaz, és a KRÉTA-t nem fogja meghatni.",
            "Vállalom, hogy ezt a képernyőt nem mutatom meg az osztályfőnökömnek, és ha mégis, nem hivatkozom az oldalra.",
            "A készítők nem vállalnak felelősséget semmilyen szobafogságért, mobilelvételért vagy megvonott zsebpénzért.",
            "Tudomásul veszem, hogy az ötös jegy attól még nem lesz valódi, hogy nagyon szeretném.",
            "Esküszöm, hogy a hamis ötösök miatt nem fogok megsértődni, ha a félévi mégis kettes lesz.",
            "A fejlesztő a hatályos szülői jog értelmében minden felelősséget kizár a kiabálásért, sóhajtozásért és a „mit csináltál?!” kérdéséért.",
            "Tudomásul veszem, hogy ha a szüleim meglátják a valódi jegyeimet, az nem az alkalmazás hibája.",
            "Kijelentem, hogy ez a mód a lelki békémet szolgálja, és nem a valóságot.",
            "Elfogadom, hogy a tanárok nem tanulnak jobban attól, hogy én ötösökkel látom magam.",
            "Tudomásul veszem, hogy az oldal nem áll jót a következő dolgozat eredményééért.",
            "A készítők nem vállalnak felelősséget az esetleges családi vacsorán kialakuló kínos csendért.",
            "Hozzájárulok, hogy a valóság eltűnjön a kijelzőmről, de a következményei nem.",
            "Megértettem, hogy a jótanuló mód csak mód, nem varázslat, és a magolást sem váltja ki.",
            "Kötelezem magam, hogy ha anyám megkérdezi, nem én voltam, és a lap magától hibásodott meg.",
            "Elfogadom, hogy a hamis jegyek nem számítanak bele az átlagba, csak az önbizalmamba.",
            "A fejlesztő nem felelős semmilyen megvont wifiért, lefoglalt telefonért vagy kiadott ejtőernyőért."
    };

    /**
     * Returns a disclaimer that differs from the one returned by the previous call, even across
     * app restarts.
     */
    public static String randomDisclaimer(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // The default of -1 matches no index, so the very first call may return any entry.
        int last = sp.getInt("last_disclaimer", -1);
        int i;
        do {
            i = RND.nextInt(DISCLAIMERS.length);
        } while (i == last && DISCLAIMERS.length > 1);
        // apply() writes asynchronously, so the method returns without waiting for the disk.
        sp.edit().putInt("last_disclaimer", i).apply();
        return DISCLAIMERS[i];
    }

    /* ---------- holnapi poénkodások ---------- */
    private static final Object[][] SUBJ_QUIPS = {
            {Pattern.compile("testnev", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Holnap testnevelés: a tornazsák már az ajtónál vár, a kifogások még nem.",
                    "Testnevelés lesz. A fáradtságot otthon felejtheted, a zoknit viszont ne.",
                    "Holnap tesi, ma este kezdj el nyújtani, vagy legalább gondolj rá."}},
            {Pattern.compile("matem", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Holnap matek: x-et megint keresni kell, pedig tegnap is elveszett.",
                    "Matekóra lesz. A számológép nem gondolkodik helyetted, de mellette kevésbé fáj.",
                    "Matek: ahol a betűk is számok, és a számok is betűk lesznek."}},
            {Pattern.compile("fizik", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Fizika lesz: Newton is megkapta a magáét az almától, te is túléled.",
                    "Holnap fizika, az erő legyen veled, a képletek pedig a füzetedben."}},
            {Pattern.compile("k[ée]mi", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Kémia lesz. Ha bármi füstölni kezd, az vagy a kísérlet, vagy a házid.",
                    "Holnap kémia: remélem, nem te leszel a katalizátor a bajban."}},
            {Pattern.compile("biol", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Biológia lesz, kiderül, melyik sejtorganellum vagy az osztályban.",
                    "Holnap biosz: legalább az élet értelmét nem kérdezik, csak a mitokondriumot."}},
            {Pattern.compile("t[öo]rt[ée]n", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Történelem: holnap megint minden háborúnak az évszáma lesz a lényeg.",
                    "Holnap töri, ha eddig nem tanultad, legalább legyél kreatív az évszámokkal."}},
            {Pattern.compile("magyar", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Magyar irodalom lesz: a költők szenvedtek, most te jössz.",
                    "Holnap magyar, a vesszők helye még mindig rejtély, de legalább a nyelvtanban megoldható."}},
            {Pattern.compile("angol|n[ée]met", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Holnap nyelvóra: remélem, tegnap este nem csak a Duolingo bagoly figyelmeztetett.",
                    "Nyelvóra lesz. A szókincs nagy része nálad is megvan, csak épp rossz nyelven."}},
            {Pattern.compile("inform", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Informatika lesz: ha lefagy a gép, az nem te vagy, hanem a rendszer.",
                    "Holnap infó, és igen, megpróbálhatod ki- és bekapcsolni."}},
            {Pattern.compile("ének|zene", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Ének-zene lesz. A hangod hibátlan, legfeljebb a hallgatóságnak kell erősnek lennie."}},
            {Pattern.compile("földr", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), new String[]{
                    "Földrajz lesz, legalább már tudod, hol vagy, mert a térképen még keresni kell."}},
    };
    /**
     * Used only when tomorrow has no lessons that are still held; it is then the entire pool.
     */
    private static final String[] NONE = {
            "Holnap nincs óra az órarendben. Alhatsz, mint egy medve a téli álmában. \uD83D\uDC3B",
            "Nincs tanítás holnap! Az ébresztőórád szabadságot kapott. \uD83C\uDF89",
            "Holnap nem kell iskolába menni, és ez nem hiba, ez a rendszer."
    };
    /**
     * Added for one to three lessons; four to six lessons add neither this nor MANY.
     */
    private static final String[] FEW = {
            "Csak pár óra lesz holnap, szinte már szabadnap.",
            "Rövid nap jön, a hátizsák is hálás lesz."
    };
    private static final String[] MANY = {
            "Holnap rengeteg óra lesz. Pakolj be sok kajával és sok türelemmel.",
            "Hosszú nap vár rád: a kávéd (vagy kakaód) is érdemel egy külön helyet a hátizsákban."
    };
    private static final String[] WD5 = {
            "Holnap péntek, a hétvége már a küszöbön áll, és kopog.",
            "Péntek lesz! Már csak egy nap, és a hét befejeződik, ahogy kell."
    };
    /**
     * Matched against ISO day numbers, where 1 is Monday and 5 is Friday.
     */
    private static final String[] WD1 = {
            "Holnap hétfő. Szoktam mondani: a hét nem is olyan rossz, csak az első napja."
    };

    /** kiszámolja a holnap poénját. */
    public static String tomorrowQuip(LocalDate tomorrow, List<Models.Lesson> lessons,
                                      List<Models.TestItem> tests, List<Models.Homework> hw,
                                      Function<String, String> subjName) {
        List<Models.Lesson> lessonsLeft = new ArrayList<>();
        // Lessons flagged off are dropped, so cancelled lessons count neither toward the totals
        // nor toward subject matching.
        for (Models.Lesson l : lessons) if (!l.off) lessonsLeft.add(l);
        int dow = tomorrow.getDayOfWeek().getValue();
        List<String> pool = new ArrayList<>();

        if (lessonsLeft.isEmpty()) {
            pool.addAll(Arrays.asList(NONE));
        } else {
            // A LinkedHashSet keeps raw subject strings once each, in first-seen order.
            Set<String> raw = new LinkedHashSet<>();
            for (Models.Lesson l : lessonsLeft) raw.add(l.subject);
            // Each pattern is tested against every distinct subject with find(), so it matches
            // anywhere in the name, ignoring case. For example, "Matematika" matches "matem".
            for (Object[] pair : SUBJ_QUIPS) {
                Pattern re = (Pattern) pair[0];
                for (String s : raw) {
                    if (re.matcher(s).find()) {
                        // A pattern's quips are added twice, which gives them double the draw
                        // weight of lines added once.
                        pool.addAll(Arrays.asList((String[]) pair[1]));
                        pool.addAll(Arrays.asList((String[]) pair[1]));
                        // The break stops after the first matching subject, so one pattern
                        // contributes its quips at most once. A subject matching several patterns
                        // still adds each pattern's quips.
                        break;
                    }
                }
            }
            if (lessonsLeft.size() <= 3) pool.addAll(Arrays.asList(FEW));
            if (lessonsLeft.size() >= 7) pool.addAll(Arrays.asList(MANY));

            // Takes the start of the first lesson in list order as minutes since midnight, for
            // example 7:45 gives 465.
            int firstStart = lessonsLeft.get(0).start.getHour() * 60 + lessonsLeft.get(0).start.getMinute();
            // 480 is 8:00, so 465 qualifies and prints "07:45". Starts from 8:01 to 8:59 add
            // neither early nor late lines.
            if (firstStart <= 480)
                pool.add("Az első óra " + two(lessonsLeft.get(0).start.getHour()) + ":"
                        + two(lessonsLeft.get(0).start.getMinute()) + "-kor kezdődik, az ágy már most hiányozni fog. \uD83D\uDE34");
            if (firstStart >= 540)
                pool.add("Holnap később kezdesz, éld ki az extra alvást!");

            if (!tests.isEmpty()) {
                // Only the first test is mentioned. Its topic is read with isEmpty(), so the topic
                // must not be null.
                Models.TestItem f = tests.get(0);
                pool.add("Holnap " + subjName.apply(f.subject) + " dolgozat lesz"
                        + (f.topic.isEmpty() ? "" : " (" + f.topic + ")") + ". A tanulás még belefér az estébe. \uD83D\uDCDA");
                pool.add("Dolgozat holnap: " + subjName.apply(f.subject) + ". Ma este nem Netflix, hanem jegyzet.");
            }
            // Three or more homework items give a count line and exactly one gives its own line.
            // Zero or two add nothing.
            if (hw.size() >= 3) pool.add("Holnapra " + hw.size() + " házi esedékes. A füzeted már most sóhajtozik.");
            else if (hw.size() == 1) pool.add("Holnapra csak egy házi esedékes, szinte már nem is számít. (De számít.)");

            if (dow == 5) pool.addAll(Arrays.asList(WD5));
            if (dow == 1) pool.addAll(Arrays.asList(WD1));

            // összefoglaló az első legfeljebb három tantárgyról
            Set<String> names = new LinkedHashSet<>();
            // Display names come from subjName and are deduplicated again, because different raw
            // subjects may map to the same name.
            for (Models.Lesson l : lessonsLeft) names.add(subjName.apply(l.subject));
            // Copying into a new list before subList yields at most the first three names in
            // lesson order.
            List<String> show = new ArrayList<>(names).subList(0, Math.min(3, names.size()));
            // The lesson total counts every held lesson, repeats included. The "és még pár" suffix
            // depends on the raw distinct count, not on the mapped names.
            pool.add("Holnap " + lessonsLeft.size() + " óra, " + String.join(", ", show)
                    + (raw.size() > 3 ? " és még pár" : "") + ". Nem lesz ez olyan vészes.");
        }
        // In the else branch this summary line is always added, and NONE is non-empty, so the pool
        // always has at least one entry for nextInt.
        return pool.get(RND.nextInt(pool.size()));
    }

    /**
     * Pads single digits with a leading zero, for example 7 becomes "07" and 12 stays "12".
     */
    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
}
