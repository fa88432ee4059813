/*
 * Provides static row builders shared by list screens. Each row starts from Ui.item, puts a
 * subject-coloured dot or a grade chip first, then a twoLine column added with Ui.grow() so its
 * text can ellipsize, and ends with a chip or a date. Subject and teacher ids are turned into
 * names through St.subjName and St.teacherName.
 */
package hu.dradatec.app.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Dt;
import hu.dradatec.app.util.Fmt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/** Shared list-row builders. */
final class Rows {
    private Rows() {}

    static LinearLayout twoLine(Context c, TextView top, TextView bottom) {
        LinearLayout v = Ui.vbox(c, 3);
        v.addView(top, Ui.lp(-1, -2));
        // The second line is optional; passing null yields a single-line column.
        if (bottom != null) v.addView(bottom, Ui.lp(-1, -2));
        return v;
    }

    /** Grade row: chip | subject + topic-or-mode · teacher | date. */
    static LinearLayout grade(Context c, Models.Grade g) {
        LinearLayout row = Ui.item(c);
        row.addView(Ui.gradeChip(c, g));
        // Shows the topic when present, otherwise the mode, and "—" when both are empty.
        String mode = g.topic.isEmpty() ? g.mode : g.topic;
        TextView info = Ui.small(c,
                (mode.isEmpty() ? "—" : mode)
                        + " · " + St.teacherName(g.teacher));
        info.setSingleLine(true);
        info.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(twoLine(c, Ui.bold(c, St.subjName(g.subject)), info), Ui.grow());
        row.addView(Ui.small(c, Dt.fmtDate(g.date)));
        return row;
    }

    static TextView dueChip(Context c, LocalDateTime due) {
        // overdue ⇒ tone 3; due within 36h of the start of today ⇒ soon tone
        LocalDate today = Dt.today();
        // Hours are counted from midnight today, not from now, so 36 hours ends at noon tomorrow:
        // a deadline tomorrow at 10:00 is 34 h away and gets tone 2, tomorrow at 14:00 is 38 h
        // away and gets tone 0, and any date before today gets tone 3.
        long hours = ChronoUnit.HOURS
                .between(today.atStartOfDay(), due);
        int tone = due.toLocalDate().isBefore(today) ? 3 : (hours < 36 ? 2 : 0);
        return Ui.chip(c, Dt.relDay(due), tone);
    }

    /** Home brief homework row. */
    static LinearLayout homeworkBrief(Context c, Models.Homework h) {
        LinearLayout row = Ui.item(c);
        row.addView(Ui.dot(c, Theme.subjColor(h.subject)));
        // HTML is stripped and runs of whitespace collapsed so that line breaks in the source do
        // not use up the two visible lines.
        TextView txt = Ui.small(c, Fmt.stripHtml(h.text).replaceAll("\\s+", " ").trim());
        txt.setMaxLines(2);
        txt.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(twoLine(c, Ui.bold(c, St.subjName(h.subject)), txt), Ui.grow());
        row.addView(dueChip(c, h.due));
        return row;
    }

    /** Test row (dot | subject+meta | date chip). */
    static LinearLayout test(Context c, Models.TestItem t) {
        LinearLayout row = Ui.item(c);
        row.addView(Ui.dot(c, Theme.subjColor(t.subject)));
        TextView meta = Ui.small(c, (t.kind.isEmpty() ? "számonkérés" : t.kind)
                + (t.topic.isEmpty() ? "" : " · " + t.topic));
        meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(twoLine(c, Ui.bold(c, St.subjName(t.subject)), meta), Ui.grow());
        // Test dates always use tone 2, unlike dueChip, which picks the tone from the time left.
        row.addView(Ui.chip(c, Dt.relDay(t.date), 2));
        return row;
    }

    /** Timetable row: dot | subject (strike if off) | time·room·teacher(±sub) | dolgozat chip. */
    static LinearLayout lesson(Context c, Models.Lesson l, boolean cancelled, boolean current) {
        LinearLayout row = Ui.item(c);
        // highlight the lesson in progress
        if (current) row.setBackground(Ui.shape(Theme.surface2,
                Math.max(8, Theme.radius - 4), Theme.accent, 1.5f));
        // The cancelled argument dims the whole row, while l.off separately strikes through and
        // mutes only the subject name.
        row.setAlpha(cancelled ? 0.5f : 1f);
        row.addView(Ui.dot(c, Theme.subjColor(l.subject)));
        TextView name = Ui.bold(c, St.subjName(l.subject));
        if (l.off) { // strike through and mute cancelled lessons
            name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            name.setTextColor(Theme.muted);
        }
        // When a substitute is set, that id is shown in place of the regular teacher and marked
        // with " (helyettes)".
        String teacherShown = St.teacherName(l.sub.isEmpty() ? l.teacher : l.sub);
        if (!l.sub.isEmpty()) teacherShown += " (helyettes)";
        TextView meta = Ui.small(c, Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end)
                + " · " + (l.room.isEmpty() ? "—" : l.room) + " · " + teacherShown);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(twoLine(c, name, meta), Ui.grow());       // weight 1 → truncation works
        if (l.test) row.addView(Ui.chip(c, "dolgozat", 2));
        return row;
    }

}
