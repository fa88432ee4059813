/*
 * Converts between ISO strings, java.time values and epoch milliseconds using the system default
 * zone, and formats dates, times, durations and relative day labels in Hungarian. wd turns a
 * weekday into an index 0 to 6 that matches DAYS. Most formatters return an empty string for null
 * input. The exceptions are relDay, longDay and wd, which dereference their argument.
 */
package hu.dradatec.app.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;
import java.util.regex.Pattern;

/** Dátum-/napkezelés naivként (helyi idő). */
public final class Dt {
    private Dt() {}

    public static final String[] DAYS = {"Hétfő", "Kedd", "Szerda", "Csütörtök", "Péntek", "Szombat", "Vasárnap"};
    public static final String[] MONTHS = {"jan","feb","már","ápr","máj","jún","júl","aug","szep","okt","nov","dec"};

    /** Zónás ISO → helyi naiv LocalDateTime; nincs zóna → helyi falióra. */
    public static LocalDateTime parse(String iso) {
        if (iso == null) return null;
        String s = iso.trim();
        if (s.isEmpty()) return null;
        try {
            // A zoned string is shifted to the same instant in the device zone, then the zone is
            // dropped, so the result is local wall-clock time.
            if (HAS_ZONE.matcher(s).matches()) {
                return OffsetDateTime.parse(s)
                        .atZoneSameInstant(ZoneId.systemDefault())
                        .toLocalDateTime();
            }
            // Ten characters means a date-only yyyy-MM-dd form, which becomes midnight of that
            // day.
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay();
            return LocalDateTime.parse(s);
        } catch (Exception e) {
            // The fallback keeps at most the first 19 characters (yyyy-MM-ddTHH:mm:ss), which
            // drops trailing text such as an offset the pattern missed. If that also fails, the
            // result is null.
            try { return LocalDateTime.parse(s.substring(0, Math.min(19, s.length()))); }
            catch (Exception ignore) { return null; }
        }
    }
    /**
     * Needs a 'T' and must end in Z or a ±hh:mm offset. A form like +0100 does not match, so it
     * falls through to the plain parse and then to the fallback.
     */
    private static final Pattern HAS_ZONE =
            Pattern.compile(".*T.*(Z|[+-]\\d{2}:\\d{2})$");

    /** Mai dátum (időrész nélkül). */
    public static LocalDate today() { return LocalDate.now(); }

    /** Az adott héthez tartozó hétfő (hétfőn önmaga). */
    public static LocalDate mondayOf(LocalDate d) {
        return d.with(TemporalAdjusters.previousOrSame(
                DayOfWeek.MONDAY));
    }

    /** Dátum-rész. */
    public static LocalDate day(LocalDateTime dt) { return dt.toLocalDate(); }
    /**
     * A null a gives false instead of throwing.
     */
    public static boolean sameDay(LocalDateTime a, LocalDate d) {
        return a != null && a.toLocalDate().equals(d);
    }
    /** Hét napja 0 (hétfő) … 6 (vasárnap). */
    public static int wd(LocalDate d) { return d.getDayOfWeek().getValue() - 1; }
    public static int wd(LocalDateTime dt) { return dt.getDayOfWeek().getValue() - 1; }

    public static String iso(LocalDate d) { return d.toString(); }
    public static LocalDate parseDate(String s) {
        try { return LocalDate.parse(s); } catch (Exception e) { return null; }
    }

    public static long toMillis(LocalDateTime dt) {
        return dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
    public static LocalDateTime fromMillis(long ms) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
    }
    public static long days(LocalDate a, LocalDate b) {
        return ChronoUnit.DAYS.between(a, b);
    }

    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /** „nov. 12.” */
    public static String fmtDate(LocalDate d) {
        if (d == null) return "";
        // Month 11 and day 12 give MONTHS[10] + " 12.", that is "nov 12.".
        return MONTHS[d.getMonthValue() - 1] + ' ' + d.getDayOfMonth() + '.';
    }
    public static String fmtDate(LocalDateTime dt) { return dt == null ? "" : fmtDate(dt.toLocalDate()); }
    /** „2026. nov. 12.” */
    public static String fmtFull(LocalDate d) {
        if (d == null) return "";
        return d.getYear() + ". " + MONTHS[d.getMonthValue() - 1] + ' ' + d.getDayOfMonth() + '.';
    }
    public static String fmtFull(LocalDateTime dt) { return dt == null ? "" : fmtFull(dt.toLocalDate()); }
    public static String fmtTime(LocalDateTime dt) {
        return dt == null ? "" : two(dt.getHour()) + ':' + two(dt.getMinute());
    }

    /**
     * pastSec is epoch seconds and may be fractional. A future time clamps to 0 and reads "most".
     * Units are truncated, so 7199 seconds gives "1 órája".
     */
    public static String ago(double pastSec) {
        double now = System.currentTimeMillis() / 1000.0;
        double sec = Math.max(0, now - pastSec);
        if (sec < 60) return "most";
        if (sec < 3600) return (int) (sec / 60) + " perce";
        if (sec < 86400) return (int) (sec / 3600) + " órája";
        return (int) (sec / 86400) + " napja";
    }

    /**
     * Perc különbsége (felfelé kerekítve: ha van hátralevő másodperc, 1 perc).
     */
    public static long minutesUntil(LocalDateTime from, LocalDateTime to) {
        long sec = ChronoUnit.SECONDS.between(from, to);
        if (sec <= 0) return 0;
        // Ceiling division: 61 seconds gives 2 and 60 gives 1. Zero or negative gaps give 0.
        return (sec + 59) / 60;
    }

    /** Óra formázása: „3 óra", „1 óra 30 perc", „45 perc". */
    public static String duration(long minutes) {
        if (minutes < 60) return minutes + " perc";
        // 90 gives "1 óra 30 perc" and 120 gives "2 óra". Any value under 60, including a negative
        // one, takes the minutes-only branch.
        long h = minutes / 60, m = minutes % 60;
        return h + " óra" + (m == 0 ? "" : " " + m + " perc");
    }

    /** Relatív nap-cimke: „ma", „holnap", „tegnap", „2 nap múlva", vagy dátum. */
    public static String relDay(LocalDate d) {
        long diff = days(today(), d);
        if (diff == 0) return "ma";
        if (diff == 1) return "holnap";
        if (diff == -1) return "tegnap";
        // Only 2 to 6 days ahead get a count. Anything earlier than yesterday, or 7 or more days
        // ahead, falls back to fmtDate.
        if (diff > 1 && diff < 7) return diff + " nap múlva";
        return fmtDate(d);
    }
    public static String relDay(LocalDateTime dt) { return relDay(dt.toLocalDate()); }

    /** „kedd, november 12." */
    public static String longDay(LocalDate d) {
        String[] months = {"január","február","március","április","május","június","július",
                "augusztus","szeptember","október","november","december"};
        // Lowercasing uses the Hungarian locale so accented letters convert by Hungarian rules.
        return DAYS[wd(d)].toLowerCase(Locale.forLanguageTag("hu"))
                + ", " + months[d.getMonthValue() - 1] + ' ' + d.getDayOfMonth() + '.';
    }
}
