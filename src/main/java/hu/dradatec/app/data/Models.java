/*
 * Plain mutable data holders for lessons, grades, absences, homework, tests, notes and per-subject
 * averages, plus Plan for user-made entries and Raw, the result that Kreta's fetch, cached and
 * local return. Most String fields start as empty strings, while Integer, Double and LocalDateTime
 * fields start as null, which stands for no value.
 */
package hu.dradatec.app.data;

import java.time.LocalDateTime;
import java.util.List;

/** Egyszerű adatosztályok. */
public final class Models {
    private Models() {}

    public static final class Lesson {
        public String id = "", subject = "", name = "", teacher = "", sub = "",
                room = "", topic = "";
        public LocalDateTime start, end;
        /**
         * Boxed so that an unset period number stays null instead of reading as 0.
         */
        public Integer nr;
        public boolean fake, off, test, hw;
    }

    public static final class Grade {
        public String id = "", subject = "", topic = "", teacher = "", text = "",
                kind = "", type = "", mode = "";
        /**
         * Starts at 1, so a grade left unweighted counts once.
         */
        public double weight = 1;
        public Integer value;
        public LocalDateTime date;
        public boolean isTerm;
    }

    public static final class Absence {
        public String id = "", subject = "", teacher = "", status = "", type = "", kind = "";
        public LocalDateTime date;
        public Integer nr;
        public int late;
        public boolean ok, na;
    }

    public static final class Homework {
        public String id = "", subject = "", teacher = "", text = "";
        public LocalDateTime given, due;
        public boolean done, own;
    }

    public static final class TestItem {
        public String id = "", subject = "", teacher = "", topic = "", kind = "";
        public LocalDateTime date;
        public Integer nr;
        public boolean own;
    }

    public static final class Note {
        public String id = "", title = "", text = "", teacher = "", type = "";
        public LocalDateTime date;
    }

    public static final class SubjectAvg {
        public final String subject;
        public final List<Grade> list;
        /**
         * Boxed, so it may be null when no average was given.
         */
        public final Double avg;
        public SubjectAvg(String subject, List<Grade> list, Double avg) {
            this.subject = subject;
            this.list = list;
            this.avg = avg;
        }
    }

    /** Saját bejegyzés: tárgy, dátum, szöveg és elvégzettség. */
    public static final class Plan {
        public String id;
        public String subject;
        /**
         * Stored as a string, not a LocalDateTime like the other models.
         */
        public String date;
        public String body;
        public boolean done;
        public Plan(String id, String subject, String date, String body, boolean done) {
            this.id = id;
            this.subject = subject;
            this.date = date;
            this.body = body;
            this.done = done;
        }
    }

    /** A lekérdezés nyers eredménye: a szerverválaszon kívül a forrás és a friss(ít)ettsége. */
    public static final class Raw {
        public final Object data;       // JSONArray vagy JSONObject
        public final String body;       // a válasz nyers törzse
        public final double fetchedAt;  // unix mp; üresen 0
        public final boolean stale;     // lejárt tartalék
        public final boolean cached;    // nem friss hálózati válaszból jött
        /**
         * Flag pairs as set by Kreta: a network or demo fetch gives stale false and cached false,
         * a young cache row or cached() gives false and true, a demo local() gives false and true,
         * and a fallback from staleOr gives true and true.
         */
        public Raw(Object data, String body, double fetchedAt, boolean stale, boolean cached) {
            this.data = data;
            this.body = body;
            this.fetchedAt = fetchedAt;
            this.stale = stale;
            this.cached = cached;
        }
    }
}
