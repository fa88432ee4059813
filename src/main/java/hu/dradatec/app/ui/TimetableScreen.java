/*
 * Renders a timetable in a one-day or five-day mode and keeps the navigated week, day offset, mode
 * and follow flag in static fields, so they outlive each instance of the screen. render builds the
 * navigation controls and a swipeable body, then load either draws cached or previously drawn data
 * at once or shows a loading label while it fetches the week in the background. Results that
 * arrive after the user has changed screen or week are dropped. fill builds the lesson views and
 * registers live updaters that tick feeds with the clock. clockChanged compares a per-lesson state
 * string with the one captured at paint time, so a full rebuild happens only when some lesson
 * changes phase.
 */
package hu.dradatec.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.data.Models;
import hu.dradatec.app.data.Norm;
import hu.dradatec.app.data.St;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Órarend: nap/hét nézet, lapozás húzással, élő frissítés. */
public final class TimetableScreen extends Screen {

  public TimetableScreen(MainActivity act) { super(act); }

  @Override public String title() { return "Órarend"; }

  // — static session-persistent nav state —
  private static LocalDate monday = Dt.mondayOf(Dt.today());
  /**
   * Offset from monday passed to plusDays; -1 makes the next render sync to today's target.
   */
  private static int sel = -1; // 0..4, -1: még nincs kiválasztva
  private static boolean week = false;
  /**
   * While true, every render jumps to todayTarget; each navigation recomputes it with atToday, so
   * returning to today's position resumes following.
   */
  private static boolean follow = true;

  /**
   * Returns the date itself when Dt.wd gives a value below 5, otherwise the Monday of the
   * following week, so there is always a target among the five shown days.
   */
  private static LocalDate todayTarget() {
    LocalDate n = Dt.today();
    if (Dt.wd(n) < 5) return n;
    return Dt.mondayOf(n).plusDays(7);
  }

  private static void syncToday() {
    LocalDate t = todayTarget();
    monday = Dt.mondayOf(t);
    sel = Dt.wd(t);
  }

  /**
   * In week mode only the week has to match; in day mode the selected offset must also match the
   * target's Dt.wd value.
   */
  private static boolean atToday() {
    LocalDate t = todayTarget();
    return monday.equals(Dt.mondayOf(t)) && (week || sel == Dt.wd(t));
  }

  @Override public void entered() { follow = true; }

  /**
   * Wraps across weeks: from offset 4 with d = 1, sel becomes 5, so monday moves 7 days forward
   * and sel resets to 0; from 0 with d = -1 it moves to offset 4 of the previous week.
   */
  private void goDay(int d) {
    sel += d;
    if (sel > 4) { monday = monday.plusDays(7); sel = 0; }
    else if (sel < 0) { monday = monday.minusDays(7); sel = 4; }
    follow = atToday();
    act.rerender();
  }
  /**
   * Moves whole weeks (d times 7 days) and keeps the selected day offset.
   */
  private void goWeek(int d) { monday = monday.plusDays(7L * d); follow = atToday(); act.rerender(); }
  private void goToday() { syncToday(); follow = true; act.rerender(); }

  // — live layer —
  private List<Models.Lesson> shown = new ArrayList<>();
  /** Per-lesson state signature the current view was painted with; a tick only repaints when this changes. */
  private String drawnKey = "";
  private LinearLayout dayBody;
  /**
   * Updaters registered while cards are built; cleared on every render and fill so views that have
   * been removed are no longer updated.
   */
  private final List<Consumer<LocalDateTime>> live = new ArrayList<>();

  /**
   * Half-open interval: a lesson from 8:00 to 8:45 counts as current at 8:00 and as past at 8:45.
   */
  private static boolean isNow(Models.Lesson l, LocalDateTime now) { return !l.start.isAfter(now) && now.isBefore(l.end); }
  private static boolean isPast(Models.Lesson l, LocalDateTime now) { return !l.end.isAfter(now); }
  /**
   * Scans in list order for the first lesson that is not cancelled, starts on now's date and
   * starts after now. Meeting a running lesson first returns null, so no lesson is marked next
   * while one is in progress. For any other date the result is always null.
   */
  private static Models.Lesson nextLesson(List<Models.Lesson> list, LocalDateTime now) {
    for (Models.Lesson l : list)
      if (!l.off && Dt.sameDay(l.start, now.toLocalDate())) {
        if (isNow(l, now)) return null; // a tanóra halad: nincs „kezdődik”
        if (l.start.isAfter(now)) return l;
      }
    return null;
  }
  /** The per-lesson state the timetable renders — `p`/`n`/`x`/`f` per lesson. A tick repaints only when
      this changes. */
  private static String clockKey(List<Models.Lesson> list, LocalDateTime now) {
    // One character per lesson, so the list size is the exact length.
    StringBuilder k = new StringBuilder(list.size());
    Models.Lesson nx = nextLesson(list, now);
    for (Models.Lesson l : list)
      k.append(isPast(l, now) ? 'p' : isNow(l, now) ? 'n' : (l == nx ? 'x' : 'f'));
    return k.toString();
  }
  /**
   * Asks for a rebuild when the view follows today but today's target has moved, for example after
   * the date rolls over, because render then calls syncToday. Before any body exists it reports no
   * change.
   */
  @Override public boolean clockChanged(LocalDateTime now) {
    if (follow && !atToday()) return true;
    if (dayBody == null) return false;
    return !clockKey(shown, now).equals(drawnKey);
  }
  /**
   * Only updates chip text and progress bars in place; the layout is not rebuilt.
   */
  @Override public void tick(LocalDateTime now) { for (Consumer<LocalDateTime> u : live) u.accept(now); }
  /**
   * Runs the updater once right away, so the view shows current text before the first tick.
   */
  private void addLive(Consumer<LocalDateTime> u, LocalDateTime now) { u.accept(now); live.add(u); }

  @Override public void render(LinearLayout root) {
    // Ma gomb / belépés / új nap: a tábla a mai (hétvégén a következő hét hétfői) napra ugrik.
    // Rögzített pozíciónál nem nyúlunk hozzá.
    if (follow || sel < 0) syncToday();
    LocalDate today = Dt.today();

    // Week navigation
    LinearLayout nav = Ui.hbox(c(), 8f);
    nav.addView(Ui.iconButton(c(), R.drawable.ic_chevron_left, Theme.text, () -> goWeek(-1)));
    TextView rangeLabel = Ui.bold(c(), Dt.fmtDate(monday) + " – " + Dt.fmtDate(monday.plusDays(6)));
    rangeLabel.setGravity(Gravity.CENTER);
    nav.addView(rangeLabel, Ui.grow());
    nav.addView(Ui.iconButton(c(), R.drawable.ic_chevron_right, Theme.text, () -> goWeek(1)));
    root.addView(nav, Ui.lp(-1, -2));

    LinearLayout modeRow = Ui.hbox(c(), 10f);
    modeRow.addView(Ui.seg(c(), new String[]{"day", "week"}, new String[]{"Nap", "Hét"},
        week ? "week" : "day", k -> { week = k.equals("week"); follow = atToday(); act.rerender(); }), Ui.grow());
    modeRow.addView(Ui.button(c(), "Ma", 0, this::goToday));
    root.addView(modeRow, Ui.lp(-1, -2));

    // Day strip
    if (!week) {
      LinearLayout strip = Ui.hbox(c(), 6f);
      for (int i = 0; i < 5; i++) {
        LocalDate dt = monday.plusDays(i);
        boolean on = (i == sel), isToday = dt.equals(today);
        LinearLayout pill = Ui.vbox(c(), 3f);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
        Drawable bg = on
          ? Ui.shape(Theme.accent, Math.max(10, Theme.radius - 4))
          : Ui.shape(Theme.surface, Math.max(10, Theme.radius - 4), isToday ? Theme.accent : Theme.border, isToday ? 1.5f : 1f);
        pill.setBackground(Ui.ripple(bg, Math.max(10, Theme.radius - 4)));
        pill.addView(Ui.text(c(), Dt.DAYS[i].substring(0, 2), 12, on ? Theme.onAccent : Theme.muted, true), Ui.lp(-2,-2));
        pill.addView(Ui.text(c(), String.valueOf(dt.getDayOfMonth()), 17, on ? Theme.onAccent : Theme.text, true), Ui.lp(-2,-2));
        final int idx = i;
        // Tapping a day pill selects that offset and resumes following if it is today's target.
        pill.setOnClickListener(v -> { sel = idx; follow = atToday(); act.rerender(); });
        strip.addView(pill, Ui.lp(0, -2, 1));
      }
      root.addView(strip, Ui.lp(-1, -2));
    }

    // Body (swipeable)
    LinearLayout body = new SwipeLayout(c(), dir -> { if (!week) goDay(dir); });
    body.setOrientation(LinearLayout.VERTICAL);
    body.setDividerDrawable(Ui.gap(Theme.gap, true));
    body.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    body.setMinimumHeight(Ui.dp(360));
    // dayBody, shown and live are reset before load, because load and fill write into them.
    dayBody = body;
    shown = new ArrayList<>();
    live.clear();
    root.addView(body, Ui.lp(-1, -2));

    load();
  }

  /**
   * Data last passed to fill; paired with lastKey so a reload of the same week can redraw it
   * without a loading label.
   */
  private static Models.Raw lastRaw;
  /**
   * The stale data object already announced, so the stale-data toast appears once per object.
   */
  private static Models.Raw toasted;
  private static String lastKey; // week (Monday, Dt.iso) the rendered view belongs to

  /** Cache → azonnali kirajzolás, háttérben frissítés. */
  private void load() {
    final String key = Dt.iso(monday);
    // Captured so the callbacks can tell whether the user is still on the week that was fetched.
    final LocalDate requested = monday;
    Models.Raw cached = St.weekCache.get(key);
    // A cache hit is drawn and no fetch is started.
    if (cached != null) { fill(cached); return; }
    // Ugyanazon a héten maradunk: a korábbi adat azonnal kirajzolható, nincs üres villanás.
    // Más hétre ugrunk: betöltés felirat (csak `fill`-ig).
    final Models.Raw prev = key.equals(lastKey) ? lastRaw : null;
    if (prev != null) fill(prev);
    else { dayBody.removeAllViews(); TextView l = Ui.muted(c(), "Betöltés…"); l.setGravity(Gravity.CENTER); l.setPadding(0, Ui.dp(40), 0, Ui.dp(40)); dayBody.addView(l, Ui.lp(-1, -2)); }
    // requested holds the week asked for, because monday may change while the fetch runs.
    Async.run(() -> St.fetchWeek(requested, false), fresh -> {
      // The cache is written before the screen checks, so a later visit to this week can use the
      // result.
      St.weekCache.put(key, fresh);
      if (act.currentScreen() != this) return;            // továbblépett más oldalra: kimarad
      if (!requested.equals(monday)) return;            // átnavigáltunk más hétre
      // If the fresh body equals what is already drawn, nothing is repainted.
      if (prev == null || !prev.body.equals(fresh.body)) fill(fresh);
    }, err -> {
      // Errors are not shown when earlier data is already on screen or when the user has left this
      // screen or week.
      if (prev != null || act.currentScreen() != this || !requested.equals(monday)) return;
      dayBody.removeAllViews();
      LinearLayout e = Ui.card(c());
      e.addView(Ui.empty(c(), err.getMessage() == null ? "Hiba az órarend betöltésekor" : err.getMessage()));
      dayBody.addView(e, Ui.lp(-1, -2));
      // Lejárt munkamenet: vissza a belépéshez.
      if (err instanceof Kreta.KretaError && ((Kreta.KretaError) err).relogin())
        act.showLogin("Lejárt a belépés, jelentkezz be újra");
    });
  }

  private void fill(Models.Raw raw) {
    dayBody.removeAllViews(); live.clear();
    // The key comes from monday at fill time, matching the week being drawn.
    lastKey = Dt.iso(monday); lastRaw = raw;

    List<Models.Lesson> all = St.fillTestLessons(Norm.lessons(raw.data), monday);
    LocalDateTime now = LocalDateTime.now();
    LocalDate today = Dt.today();
    List<Models.Lesson> shownLessons = new ArrayList<>();

    if (week) {
      for (int i = 0; i < 5; i++) {
        LocalDate dt = monday.plusDays(i);
        // A lesson belongs to a day by its start date.
        List<Models.Lesson> day = all.stream().filter(l -> Dt.sameDay(l.start, dt)).collect(Collectors.toList());
        shownLessons.addAll(day);
        dayBody.addView(weekDay(i, dt, day, now, dt.equals(today)), Ui.lp(-1, -2));
      }
    } else {
      LocalDate dt = monday.plusDays(sel);
      List<Models.Lesson> day = all.stream().filter(l -> Dt.sameDay(l.start, dt)).collect(Collectors.toList());
      shownLessons.addAll(day);
      dayBody.addView(Ui.muted(c(), Dt.longDay(dt) + (day.isEmpty() ? "" : " · " + day.size() + " óra")), Ui.lp(-1, -2));
      if (day.isEmpty()) { LinearLayout e = Ui.card(c()); e.addView(Ui.empty(c(), "Nincs óra 🎉")); dayBody.addView(e, Ui.lp(-1, -2)); }

      // Computed on the single day's list, so only lessons of that day can be marked next.
      Models.Lesson nx = nextLesson(day, now);
      for (Models.Lesson l : day) {
        boolean isNext = (l == nx);
        LinearLayout card = lessonCard(l, now, isNext);
        dayBody.addView(card, Ui.lp(-1, -2));
      }
    }
    // shown and drawnKey are set together, so clockChanged compares against exactly this paint.
    shown = shownLessons; drawnKey = clockKey(shownLessons, now); // a most kirajzolt állapot
    if (raw.stale && raw != toasted) { toasted = raw; act.toast("Régebbi adatot mutatok, a KRÉTA most nem elérhető"); }
  }

  /**
   * Fraction of elapsed seconds, e.g. 900 s into a 2700 s lesson gives 0.333; it can be below 0 or
   * above 1, which Progress.set clamps. A zero or negative length counts as complete.
   */
  private static float progress(Models.Lesson l, LocalDateTime now) {
    long tot = ChronoUnit.SECONDS.between(l.start, l.end);
    if (tot <= 0) return 1;
    return ChronoUnit.SECONDS.between(l.start, now) / (float) tot;
  }

  private LinearLayout lessonCard(Models.Lesson l, LocalDateTime now, boolean isNext) {
    boolean nowHl = isNow(l, now);
    boolean past = isPast(l, now);
    int col = Theme.subjColor(l.subject);
    LinearLayout card = Ui.hbox(c(), 12f);
    // Accent border for a running lesson, a different border color for substitutions; in both
    // cases the width is 2.
    card.setBackground(Ui.shape(Theme.withAlpha(Theme.surface, Theme.cardAlpha), Theme.radius,
        nowHl ? Theme.accent : (l.sub.isEmpty() ? Theme.border : Theme.g[3]),
        nowHl || !l.sub.isEmpty() ? 2f : Theme.borderW));
    card.setPadding(Ui.dp(Theme.pad), Ui.dp(Theme.pad), Ui.dp(Theme.pad), Ui.dp(Theme.pad));
    // Cancelled lessons are dimmed more than past ones.
    card.setAlpha(l.off ? 0.55f : past ? 0.6f : 1f);

    // Időoszlop: óra sorszáma, kezdés, vége.
    LinearLayout tCol = Ui.vbox(c(), 2f);
    tCol.setGravity(Gravity.CENTER_HORIZONTAL);
    tCol.addView(Ui.text(c(), l.nr!=null ? l.nr+"." : "", 12, Theme.muted, true), Ui.lp(-2,-2));
    tCol.addView(Ui.text(c(), Dt.fmtTime(l.start), 15, Theme.text, true), Ui.lp(-2, -2));
    tCol.addView(Ui.small(c(), Dt.fmtTime(l.end)), Ui.lp(-2, -2));
    card.addView(tCol, Ui.lp(Ui.dp(48), -2));

    // Tantárgyszín sáv.
    View spineV = new View(c()); spineV.setBackground(Ui.shape(col, 3));
    card.addView(spineV, Ui.lp(Ui.dp(4), -1));

    LinearLayout body = Ui.vbox(c(), 4f);
    TextView title = Ui.h3(c(), St.subjName(l.subject));
    if (l.off) title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    body.addView(title, Ui.lp(-1, -2));

    // A non-empty substitute replaces the regular teacher in the shown name.
    String teacher = St.teacherName(l.sub.isEmpty() ? l.teacher : l.sub);
    body.addView(Ui.muted(c(), (l.room.isEmpty() ? "—" : l.room) + (teacher.isEmpty() ? "" : " · " + teacher)), Ui.lp(-1, -2));
    if (!l.topic.isEmpty()) {
      TextView topic = Ui.small(c(), l.topic); topic.setMaxLines(2); topic.setEllipsize(TextUtils.TruncateAt.END);
      body.addView(topic, Ui.lp(-1, -2));
    }
    // Badges row
    Ui.Flow chips = Ui.flow(c(), 6f);
    // A running but cancelled lesson gets a static chip with no countdown.
    if (nowHl && !l.off) {
      TextView nowChip = Ui.chip(c(), "most", 4);
      chips.addView(nowChip);
      addLive(t -> nowChip.setText("most · még " + Dt.duration(Dt.minutesUntil(t, l.end))), now);
    } else if (nowHl) {
      chips.addView(Ui.chip(c(), "most", 4));
    }
    if (isNext) {
      TextView nextChip = Ui.chip(c(), "", 4);
      chips.addView(nextChip);
      // At zero or fewer minutes left the chip switches to the "starting now" text.
      addLive(t -> { long m = Dt.minutesUntil(t, l.start); nextChip.setText(m <= 0 ? "most kezdődik" : Dt.duration(m) + " múlva"); }, now);
    }
    if (l.off) chips.addView(Ui.chip(c(), "elmarad", 3));
    if (!l.sub.isEmpty()) chips.addView(Ui.chip(c(), "helyettesítés", 2));
    if (l.test) chips.addView(Ui.chip(c(), "dolgozat", 2));
    if (l.hw) chips.addView(Ui.chip(c(), "házi"));
    if (l.fake) chips.addView(Ui.chip(c(), "teszt óra"));
    if (chips.getChildCount() > 0) body.addView(chips, Ui.lp(-1, -2));

    // The progress bar appears only for a running lesson that is not cancelled.
    if (nowHl && !l.off) {
      Progress bar = new Progress(c(), Theme.accent);
      body.addView(bar, Ui.margin(Ui.lp(-1, Ui.dp(4)), 0, 2, 0, 0));
      addLive(t -> bar.set(progress(l, t)), now);
    }
    card.addView(body, Ui.grow());
    return card;
  }

  /**
   * Compact week-mode block: a header highlighted when the date is today, then one row per lesson.
   */
  private View weekDay(int i, LocalDate dt, List<Models.Lesson> day, LocalDateTime now, boolean isToday) {
    LinearLayout wrap = Ui.vbox(c(), 8f);
    LinearLayout head = Ui.hbox(c(), 8f);
    head.setBackground(Ui.shape(isToday ? Theme.accent : Theme.surface2, Math.max(10, Theme.radius - 4)));
    head.setPadding(Ui.dp(12), Ui.dp(9), Ui.dp(12), Ui.dp(9));
    head.addView(Ui.text(c(), Dt.DAYS[i], 15, isToday ? Theme.onAccent : Theme.text, true), Ui.grow());
    head.addView(Ui.text(c(), Dt.fmtDate(dt), 13, isToday ? Theme.withAlpha(Theme.onAccent, 0.85f) : Theme.muted, false));
    wrap.addView(head, Ui.lp(-1, -2));

    if (day.isEmpty()) wrap.addView(Ui.small(c(), "Nincs óra"), Ui.margin(Ui.lp(-1, -2), 12, 0, 0, 0));
    Models.Lesson nx = nextLesson(day, now);
    for (Models.Lesson l : day) {
      LinearLayout row = Ui.item(c());
      boolean nowHl = isNow(l, now);
      boolean isNext = (l == nx);
      if (nowHl || isNext) row.setBackground(Ui.shape(Theme.surface2, Math.max(8, Theme.radius - 4), Theme.accent, 1.5f));
      row.setAlpha(l.off ? 0.55f : isPast(l, now) ? 0.6f : 1f);
      row.addView(Ui.dot(c(), Theme.subjColor(l.subject)));
      TextView ttl = Ui.bold(c(), (l.nr != null ? l.nr + ". " : "") + St.subjName(l.subject));
      if (l.off) ttl.setPaintFlags(ttl.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      String teacher = St.teacherName(l.sub.isEmpty() ? l.teacher : l.sub);
      TextView det = Ui.small(c(), Dt.fmtTime(l.start) + "–" + Dt.fmtTime(l.end)
        + " · " + (l.room.isEmpty() ? "—" : l.room)
        + (teacher.isEmpty() ? "" : " · " + teacher)
        + (l.sub.isEmpty() ? "" : " · helyettesítés") + (l.off ? " · elmarad" : ""));
      det.setSingleLine(true); det.setEllipsize(TextUtils.TruncateAt.END);
      row.addView(Rows.twoLine(c(), ttl, det), Ui.grow());
      // At most one chip per row, by priority: running countdown, then countdown to the next
      // lesson, then test, then homework.
      if (nowHl && !l.off) {
        TextView w = Ui.chip(c(), "", 4);
        row.addView(w);
        addLive(t -> w.setText("még " + Dt.duration(Dt.minutesUntil(t, l.end))), now);
      } else if (isNext) {
        TextView w = Ui.chip(c(), "", 4);
        row.addView(w);
        addLive(t -> w.setText(Dt.duration(Dt.minutesUntil(t, l.start)) + " múlva"), now);
      } else if (l.test) row.addView(Ui.chip(c(), "dolgozat", 2));
      else if (l.hw) row.addView(Ui.chip(c(), "házi"));
      wrap.addView(row, Ui.lp(-1, -2));
    }
    return wrap;
  }

  /** Tiny horizontal swipe detector (day nav) */
  private static final class SwipeLayout extends LinearLayout {
    interface OnSwipe { void swipe(int dir); }
    private final GestureDetector det;
    SwipeLayout(Context ctx, OnSwipe s) {
      super(ctx);
      det = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
        @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
          if (e1 == null || e2 == null) return false;
          float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
          // A fling counts when its velocity is above 900 px/s, it covers more than 70 dp and dx
          // is more than twice dy; e.g. dx = -200 with dy = 50 qualifies and yields dir 1.
          if (Math.abs(vx) > 900 && Math.abs(dx) > Ui.dp(70) && Math.abs(dx) > Math.abs(dy) * 2) {
            final int dir = dx < 0 ? 1 : -1;
            Async.ui(() -> s.swipe(dir));
            return true;
          }
          return false;
        }
      });
    }
    /**
     * The detector sees every event first, and the event is still dispatched normally, so taps on
     * the day's cards keep working.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) { det.onTouchEvent(ev); return super.dispatchTouchEvent(ev); }
  }

  /** Slim progress bar (class duration) */
  private static final class Progress extends View {
    private float frac;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    Progress(Context ctx, int accent) {
      super(ctx);
      track.setColor(Theme.withAlpha(Theme.muted, 0.22f));
      fill.setColor(accent);
    }
    /**
     * Clamps to the 0..1 range and requests a redraw.
     */
    void set(float f) { frac = Math.max(0, Math.min(1, f)); invalidate(); }
    @Override protected void onDraw(Canvas cv) {
      float w = getWidth(), h = getHeight(), r = h / 2f;
      cv.drawRoundRect(0, 0, w, h, r, r, track);
      // The filled part is at least as wide as it is high, so its rounded ends stay a full circle;
      // at 0 nothing is drawn.
      if (frac > 0) cv.drawRoundRect(0, 0, Math.max(h, w * frac), h, r, r, fill);
    }
  }
}
