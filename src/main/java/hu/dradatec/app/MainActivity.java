/*
 * Hosts the whole app in one activity, showing either a login view or a shell with a header, a
 * swipe-to-refresh scroll area and bottom navigation, where a Screen built for the selected module
 * key renders its cards. Data flows from enterApp through the cached bundle into refresh, which
 * runs St.fetchBundle in the background, applies the result, schedules the next automatic refresh
 * and redraws. While an EditText in the content has focus, redraws are deferred through
 * pendingRender. Timers and the time receiver run only between onResume and onPause.
 * Activity-result launchers for file export, file import, web login and the notification
 * permission are also kept here.
 */
package hu.dradatec.app;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hu.dradatec.app.bg.Alarms;
import hu.dradatec.app.bg.LessonReminder;
import hu.dradatec.app.bg.Notifs;
import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.St;
import hu.dradatec.app.data.Store;
import hu.dradatec.app.data.Updater;
import hu.dradatec.app.ui.AbsencesScreen;
import hu.dradatec.app.ui.DashboardScreen;
import hu.dradatec.app.ui.GradesScreen;
import hu.dradatec.app.ui.HomeworkScreen;
import hu.dradatec.app.ui.LoginScreen;
import hu.dradatec.app.ui.NamesScreen;
import hu.dradatec.app.ui.NotesScreen;
import hu.dradatec.app.ui.PackScreen;
import hu.dradatec.app.ui.PlannerScreen;
import hu.dradatec.app.ui.Screen;
import hu.dradatec.app.ui.SettingsScreen;
import hu.dradatec.app.ui.StatsScreen;
import hu.dradatec.app.ui.Theme;
import hu.dradatec.app.ui.TimetableScreen;
import hu.dradatec.app.ui.Ui;
import hu.dradatec.app.ui.WebLoginActivity;
import hu.dradatec.app.util.Async;
import hu.dradatec.app.util.Dt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {
  /**
   * Intent extra holding a module key. Both onCreate and onNewIntent read it. An unknown key falls
   * back to the start view in enterApp, or to the dashboard in show.
   */
  public static final String EXTRA_OPEN = "open";
  // modul kulcsok; a LABELS es az ICONS ugyanebben a sorrendben
  public static final String[] KEYS = {
      "dashboard", "grades", "stats", "timetable", "homework", "absences",
      "planner", "pack", "notes", "names", "settings"
  };
  /**
   * Index-aligned with KEYS: show reads the header title as LABELS[indexOf(key)].
   */
  public static final String[] LABELS = {
      "Kezdőlap", "Jegyek", "Statisztika", "Órarend", "Házi", "Hiányzás",
      "Tervező", "Táska", "Feljegyzések", "Nevek", "Beállítások"
  };
  /**
   * Same alignment as KEYS, so "timetable" at index 3 gets ic_calendar.
   */
  private static final int[] ICONS = {
      R.drawable.ic_home, R.drawable.ic_book, R.drawable.ic_chart, R.drawable.ic_calendar,
      R.drawable.ic_assignment, R.drawable.ic_clock, R.drawable.ic_playlist_add, R.drawable.ic_bag,
      R.drawable.ic_chat, R.drawable.ic_label, R.drawable.ic_settings
  };

  /**
   * Module requested before the shell exists; enterApp consumes it and clears it.
   */
  private String pendingOpen;
  /**
   * Compared in show to tell a return to the same module from a real switch.
   */
  private String current = "dashboard";
  /**
   * True from enterApp until showLogin. Background callbacks and timers check it because their
   * results can arrive after a logout.
   */
  private boolean inApp = false;
  private Screen screen;
  private boolean refreshing = false;
  /**
   * Set while the first data load is pending. isLoading pairs it with an empty St.raw, so
   * skeletons appear only when no cached data is available.
   */
  private boolean bootLoading = false;
  private boolean resumed = false;
  /**
   * Set instead of redrawing while the user types; statusTick performs the redraw once typing
   * stops.
   */
  private boolean pendingRender = false;
  /**
   * nextAt is the earliest time a forced refresh may run, taken from the bundle's waitSec. autoAt
   * is the planned time of the next automatic refresh, with 0 meaning none is planned.
   */
  private long nextAt = 0, autoAt = 0;
  /**
   * note replaces the "updated ago" text when non-empty. lastErrs keeps the comma-joined error
   * keys of the previous refresh, so automatic refreshes toast only when that set changes.
   */
  private String note = "", lastErrs = "";
  /**
   * Set when the user is sent to the install-permission settings; onResume resumes the install
   * from there.
   */
  private boolean installAfterPermission = false;
  /**
   * Set before opening any settings screen so onResume redraws on return, even if the permission
   * signature did not change.
   */
  private boolean setupReturn = false;
  /**
   * Permission signature at the last draw; onResume redraws when the current one differs.
   */
  private String drawnPermSig = "";
  /**
   * Tracks whether the time receiver is registered, so it is never registered or unregistered
   * twice.
   */
  private boolean clockOn = false;

  private FrameLayout frame;
  private LinearLayout bottomBar;
  private ScrollView scroll;
  private Ui.MaxWidthLayout content;
  private TextView titleView, freshView, avatarView;
  private FrameLayout syncButton;
  private ImageView syncIcon;
  private LinearLayout shell;
  private SwipeRefreshLayout swipe;
  private ObjectAnimator spin;

  /**
   * Launchers are registered in onCreate, before the activity starts. Each pending* field below
   * holds the single outstanding request of its kind, so a second call made before a result
   * arrives replaces the first.
   */
  private ActivityResultLauncher<String> notifPermission;
  private ActivityResultLauncher<String> exportLauncher;
  private ActivityResultLauncher<String[]> importLauncher;
  private ActivityResultLauncher<Intent> webLogin;
  private String pendingExport;
  private Consumer<String> importCb;
  private WebLoginHandler webLoginHandler;

  // a webes belepes eredmenyet kapja meg a hivo
  public interface WebLoginHandler { void onResult(String code, String verifier, String error); }

  // ora-lepes: uj nap vagy a kepernyo kerese eseten ujrarajzolas, kulonben csak tick
  private void clockTick() { if (inApp && screen != null && resumed && !isLoading()) {
    // Skipped during loading, when only skeletons are shown. A date different from the date of the
    // last draw (for example after midnight) forces a full redraw; otherwise tick lets the screen
    // update in place.
    LocalDateTime t = LocalDateTime.now();
    if (!t.toLocalDate().equals(drawnDate) || screen.clockChanged(t)) {
      if (typing()) { pendingRender = true; } else rerender();
      return;
    }
    screen.tick(t);
  } }

  // a kovetkezo perc elejere (+30 ms) idozitett sajat tick
  private void alignMinuteTick() {
    // Removing first keeps exactly one minuteTickRun pending.
    Async.handler().removeCallbacks(minuteTickRun);
    // Example: at 12:00:45.200 the remainder is 45200, so the delay is 14800 + 30 = 14830 ms and
    // the tick fires at 12:01:00.030, just after the minute has turned.
    Async.ui(minuteTickRun, 60000 - (System.currentTimeMillis() % 60000) + 30);
  }
  private final Runnable minuteTickRun = new Runnable() { public void run() {
    // After onPause the chain stops; onResume restarts it through alignMinuteTick.
    if (!resumed) return;
    clockTick();
    alignMinuteTick();
  } };

  /**
   * Merges several restyle calls into one rebuild.
   */
  private boolean restyleQueued = false;

  private final BroadcastReceiver time = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent in) {
      // TIME_TICK arrives every minute on its own. The other registered actions (time set, zone
      // change, date change) shift the clock, so the minute timer is realigned.
      clockTick();
      if (resumed && !Intent.ACTION_TIME_TICK.equals(in.getAction())) alignMinuteTick();
    }
  };

  // masodpercenkenti allapotsor-frissites es a halasztott ujrarajzolas
  private final Runnable statusTick = new Runnable() { public void run() {
    // Reposts itself every second while resumed. onResume removes any pending copy before posting,
    // so only one chain runs.
    if (!resumed) return;
    if (inApp) {
      updateFresh();
      if (pendingRender && !typing()) rerender();
    }
    Async.ui(this, 1000);
  } };

  /**
   * Joins the three permission states into a string, so any change shows up as a plain string
   * mismatch.
   */
  private String permSig() { return Notifs.permitted(this)+","+Notifs.unrestricted(this)+","+Notifs.exactAllowed(this); }
  /**
   * Date of the last draw, compared by clockTick.
   */
  private LocalDate drawnDate;

  // ==== eletciklus ============================================================

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Edge-to-edge layout; newFrame applies the system insets as padding by hand.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // The handler is cleared before it is called, so a later result cannot reach a stale caller. A
    // cancelled or non-OK result passes null code and verifier, plus the "error" extra when data
    // is present.
    webLogin = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
      WebLoginHandler h = webLoginHandler;
      webLoginHandler = null;
      if (h == null) return;
      Intent in = res.getData();
      if (res.getResultCode() != RESULT_OK || in == null) {
        h.onResult(null, null, in != null ? in.getStringExtra("error") : null);
        return;
      }
      h.onResult(in.getStringExtra("code"), in.getStringExtra("verifier"), null);
    });
    // Writes the held text as UTF-8. A cancelled picker (null uri) just drops the text.
    exportLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"), uri -> {
      String text = pendingExport;
      pendingExport = null;
      if (uri == null || text == null) return;
      try (OutputStream os = getContentResolver().openOutputStream(uri)) {
        os.write(text.getBytes(StandardCharsets.UTF_8));
        toast("Exportálva");
      } catch (Exception e) { toast("Az exportálás nem sikerült: " + e.getMessage()); }
    });
    importLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
      Consumer<String> cb = importCb;
      importCb = null;
      if (uri == null || cb == null) return;
      // Reads in 8 KB chunks and checks the size after each write. Any failure, including the size
      // limit, ends in the same invalid-file toast, and the callback runs only after a complete
      // read.
      try (InputStream is = getContentResolver().openInputStream(uri); ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        byte[] c = new byte[8192]; int n;
        while ((n = is.read(c)) > 0) {
          os.write(c, 0, n);
          // egy veletlenul megnyitott nagy fajl ne egye fel a memoriat
          if (os.size() > 2_000_000) throw new IOException("túl nagy fájl");
        }
        cb.accept(os.toString("UTF-8"));
      } catch (Exception e) { toast("Érvénytelen fájl"); }
    });
    // A grant with battery restrictions still active moves on to the next setup step. A denial on
    // API 33+ with no rationale is treated as permanent and opens the channel settings. Any other
    // denial only toasts. Alarms are rescheduled and the view redrawn in every case, so the
    // current permission state is shown.
    notifPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
      if (ok && !Notifs.unrestricted(this)) requestUnrestricted();
      else if (!ok && Build.VERSION.SDK_INT >= 33
          && !shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
        // veglegesen elutasitva: a rendszer mar nem kerdez, a beallitasokba vezetunk
        setupReturn = true;
        try { startActivity(Notifs.channelSettingsIntent(this)); }
        catch (Exception e) { toast("Beállítások → Alkalmazások → "
            + "ZsírKréta → Értesítések"); }
      } else if (!ok) {
        toast("Értesítések nélkül nem tudunk szólni az új jegyekről. Később a Beállításokban bekapcsolhatod.");
      }
      Alarms.reschedule(this);
      rerender();
    });
    pendingOpen = getIntent() == null ? null
        : getIntent().getStringExtra(EXTRA_OPEN);
    // Outside the app, or on the start view when the screen does not consume back, the callback
    // disables itself and re-dispatches so the default back handling runs. Otherwise the screen's
    // onBack gets the first chance, and then navigation goes to the start view.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        if (!inApp) { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); return; }
        if (screen != null && screen.onBack()) return;
        if (!current.equals(St.prefs.startView)) { show(St.prefs.startView); return; }
        setEnabled(false); getOnBackPressedDispatcher().onBackPressed();
      }
    });
    // A saved account decides between the login view and the app shell.
    if (Store.account() == null) showLogin(null); else enterApp();
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // The login view is rebuilt from scratch. With the "auto" theme, colours follow system night
    // mode, so the whole shell is restyled; otherwise a redraw is enough.
    if (!inApp) { showLogin(null); return; }
    if (St.prefs.theme.equals("auto")) restyle(); else rerender();
  }

  // ==== belepes / app =========================================================

  private boolean systemDark() {
    // Keeps only the night-mode bits of uiMode.
    int m = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    return m == Configuration.UI_MODE_NIGHT_YES;
  }

  public void showLogin(String prefill) {
    // Stops the automatic refresh and clears St before the login view replaces the shell. enterApp
    // is passed to LoginScreen as its success callback.
    inApp = false;
    stopAuto();
    screen = null;
    St.reset();
    Theme.apply(St.prefs, systemDark());
    paintWindow();
    FrameLayout plain = newFrame();
    plain.addView(new LoginScreen(this, prefill, this::enterApp).build(),
        new FrameLayout.LayoutParams(-1, -1));
    setContentView(plain);
    ViewCompat.requestApplyInsets(plain);
  }

  public void exportText(String name, String text) {
    // The text waits in pendingExport until the user picks a target. The name is only the
    // suggested file name.
    pendingExport = text;
    exportLauncher.launch(name);
  }

  public void importText(Consumer<String> callback) {
    importCb = callback;
    importLauncher.launch(new String[]{"application/json", "text/plain", "*/*"});
  }

  public void launchWebLogin(String url, String verifier, WebLoginHandler cb) {
    // The verifier travels to WebLoginActivity as an extra, and the result comes back through the
    // webLogin launcher.
    webLoginHandler = cb;
    Intent in = new Intent(this, WebLoginActivity.class);
    in.putExtra("url", url);
    in.putExtra("verifier", verifier);
    webLogin.launch(in);
  }

  public void enterApp() {
    Store.Account acc = Store.account();
    if (acc == null) { showLogin(null); return; }
    St.reset();
    // a beallitasok fiokhoz kotott kulccsal toltodnek
    St.prefs = Store.loadPrefs(acc.ukey);
    inApp = true;
    // For example, pendingOpen "grades" has index 1 and is used, while "foo" has index -1 and
    // falls back to the start view.
    String want = pendingOpen != null && indexOf(pendingOpen) >= 0
        ? pendingOpen : St.prefs.startView;
    pendingOpen = null; current = want;
    Alarms.ensure(this);
    LessonReminder.rescheduleSoon(this);
    buildShell();
    // bootLoading is set before show, so the first draw shows skeletons while St.raw is empty.
    bootLoading = true; show(want);
    // Clears the sync status left over from a previous session.
    nextAt = 0; autoAt = 0; note = ""; lastErrs = "";
    // elobb a gyorsitotarazott adat, utana friss lekeres
    Async.run(St::cachedBundle, b -> {
      if (!inApp) return;
      St.applyBundle(b, false);
      if (!St.raw.isEmpty()) bootLoading = false;
      rerender();
      refresh(true, true);
    }, e -> refresh(true, true));
  }

  // ==== keret =================================================================

  public Screen currentScreen() { return screen; }

  /**
   * True only while first data is pending and nothing has been cached.
   */
  public boolean isLoading() { return bootLoading && St.raw.isEmpty(); }

  private FrameLayout newFrame() {
    FrameLayout f = new FrameLayout(this);
    f.setBackground(bgDrawable());
    // Pads by the system bars and the display cutout. The bottom takes the larger of the
    // navigation bar and the keyboard, so content stays above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(f, (v, w) -> {
      Insets bars = w.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      Insets ime = w.getInsets(WindowInsetsCompat.Type.ime());
      v.setPadding(bars.left, bars.top, bars.right,
          Math.max(bars.bottom, ime.bottom));
      // nyitott billentyuzetnel az also sav elrejtve
      if (bottomBar != null) bottomBar.setVisibility(ime.bottom > Ui.dp(120)
          ? View.GONE : View.VISIBLE);
      // Consuming the insets stops child views from applying them again.
      return WindowInsetsCompat.CONSUMED;
    });
    return f;
  }

  private Drawable bgDrawable() {
    return Ui.background();
  }

  private void paintWindow() {
    Window w = getWindow();
    w.getDecorView().setBackgroundColor(Theme.bg);
    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(w, w.getDecorView());
    // Light-background icons are used whenever the theme is not dark. On API 29+ the system
    // navigation scrim is turned off.
    c.setAppearanceLightStatusBars(!Theme.dark);
    c.setAppearanceLightNavigationBars(!Theme.dark);
    if (Build.VERSION.SDK_INT >= 29) w.setNavigationBarContrastEnforced(false);
  }

  // tema-valtaskor a teljes keret ujraepul, a gorgetesi pozicio megmarad
  public void restyle() {
    // Ignored outside the app, and while a rebuild is already queued.
    if (!inApp || restyleQueued) return;
    restyleQueued = true;
    Async.ui(() -> { restyleQueued = false; if (inApp) restyleNow(); });
  }

  private void restyleNow() {
    // The scroll offset is read before buildShell replaces the ScrollView. Restoring it is posted
    // because the new view has not been laid out yet.
    int y = scroll != null ? scroll.getScrollY() : 0;
    buildShell();
    show(current, false);
    scroll.post(() -> scroll.scrollTo(0, y));
  }

  private void buildShell() {
    // Theme is applied first because every view built below reads its colours.
    Theme.apply(St.prefs, systemDark());
    paintWindow();
    // Every view field is replaced here, so buildShell must run before show, which uses titleView,
    // scroll and content.
    frame = newFrame();
    shell = Ui.vbox(this, 0);
    LinearLayout top = Ui.hbox(this, 12);
    top.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(8), Ui.dp(4));
    LinearLayout titles = Ui.vbox(this, 2);
    titleView = Ui.text(this, "", 22, Theme.text, true);
    freshView = Ui.small(this, "");
    titles.addView(titleView, Ui.lp(-2, -2));
    titles.addView(freshView, Ui.lp(-2, -2));
    top.addView(titles, Ui.grow());
    syncButton = Ui.iconButton(this, R.drawable.ic_refresh, Theme.muted, () -> refresh(true));
    // Takes the button's first child as the icon that setSpinning rotates.
    syncIcon = (ImageView) syncButton.getChildAt(0);
    top.addView(syncButton);
    avatarView = Ui.text(this, St.prefs.emoji, 18, Theme.text, false);
    avatarView.setGravity(Gravity.CENTER);
    avatarView.setBackground(Ui.ripple(Ui.shape(Theme.accentSoft,
        14, Theme.border, 1), 14));
    avatarView.setOnClickListener(v -> show("settings"));
    top.addView(avatarView, Ui.lp(Ui.dp(40), Ui.dp(40)));
    shell.addView(top, Ui.lp(-1, -2));

    swipe = new SwipeRefreshLayout(this);
    swipe.setColorSchemeColors(Theme.accent);
    swipe.setProgressBackgroundColorSchemeColor(Theme.surface);
    swipe.setOnRefreshListener(() -> refresh(true));
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
    content = new Ui.MaxWidthLayout(this, 680);
    content.setOrientation(LinearLayout.VERTICAL);
    // Dividers between children put the theme gap between cards.
    content.setDividerDrawable(Ui.gap(Theme.gap, true));
    content.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    content.setPadding(Ui.dp(16), Ui.dp(8), Ui.dp(16), Ui.dp(24));
    FrameLayout center = new FrameLayout(this); // vizszintesen kozepre igazitja a tartalmat
        center.addView(content, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
    scroll.addView(center, new ScrollView.LayoutParams(-1, -2));
    swipe.addView(scroll, new ViewGroup.LayoutParams(-1, -1));
    // Weight 1 lets the swipe area fill the space between the header and the bottom bar.
    shell.addView(swipe, Ui.lp(-1, 0, 1));

    bottomBar = Ui.hbox(this, 0);
    bottomBar.setBackgroundColor(Theme.withAlpha(Theme.surface, 0.97f));
    bottomBar.setPadding(Ui.dp(4), Ui.dp(6), Ui.dp(4), Ui.dp(6));
    shell.addView(Ui.divider(this));
    shell.addView(bottomBar, Ui.lp(-1, -2));
    drawBottomBar();

    frame.addView(shell, new FrameLayout.LayoutParams(-1, -1));
    setContentView(frame);
    ViewCompat.requestApplyInsets(frame);
  }

  // az also savon kozvetlenul elerheto modulok
  private static final String[] PRIMARY = { "dashboard", "grades", "timetable", "homework" };

  private int indexOf(String key) {
    // Returns -1 for an unknown key; callers use that as their validity test.
    return Arrays.asList(KEYS).indexOf(key); }

  private void drawBottomBar() {
    // Draws four primary items plus "more". For example, current "stats" is not primary, so "more"
    // is highlighted instead.
    bottomBar.removeAllViews();
    List<String> prim = new ArrayList<>(Arrays.asList(PRIMARY));
    for(String key : prim) {
      int i = indexOf(key);
      bottomBar.addView(navItem(ICONS[i], LABELS[i], key.equals(current),
          () -> show(key)), Ui.lp(0, -2, 1));
    }
    boolean moreOn = !prim.contains(current);
    bottomBar.addView(navItem(R.drawable.ic_more, "További", moreOn,
        this::openMore), Ui.lp(0, -2, 1));
  }

  private View navItem(int icon, String label, boolean on, Runnable act) {
    LinearLayout it = Ui.vbox(this, 3);
    it.setGravity(Gravity.CENTER_HORIZONTAL);
    it.setPadding(0, Ui.dp(2), 0, Ui.dp(2));
    // az aktiv elem ikonja kiemelt hatteret kap
        FrameLayout iconBox = new FrameLayout(this);
        iconBox.setBackground(on ? Ui.shape(Theme.accentSoft, 16) : null);
    ImageView iv = new ImageView(this);
    iv.setImageResource(icon);
    iv.setColorFilter(on ? Theme.accent : Theme.muted);
    iconBox.addView(iv, new FrameLayout.LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
    it.addView(iconBox, Ui.lp(Ui.dp(56), Ui.dp(32)));
    TextView tl = Ui.text(this, label, 11, on ? Theme.text : Theme.muted, on);
    tl.setSingleLine(true);
    it.addView(tl, Ui.lp(-2, -2));
    it.setBackground(Ui.ripple(Ui.shape(Color.TRANSPARENT, 14),14));
    it.setOnClickListener(v -> act.run());
    return it;
  }

  // a tobbi modul ket oszlopos racsban, az aktualis kiemelve
  private void openMore() {
    // The seven keys form rows of two: 0-1, 2-3, 4-5 and 6. The last row gets a weight-1 spacer so
    // its single cell stays half width.
    Ui.Sheet sh = Ui.sheet(this, "További");
    LinearLayout grid = Ui.vbox(this, 10);
    String[] rest = {"stats", "absences", "planner", "pack", "notes", "names", "settings"};
    for (int i = 0; i < rest.length; i += 2) {
      LinearLayout row = Ui.hbox(this, 10);
      for (int j = i; j < Math.min(i + 2, rest.length); j++) {
        String key = rest[j];
        int idx = indexOf(key);
        LinearLayout cell = Ui.hbox(this, 12);
        boolean on = key.equals(current);
        cell.setBackground(Ui.ripple(Ui.shape(on ? Theme.accentSoft : Theme.surface2,
            14, Theme.border, 1), 14));
        cell.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        cell.addView(Ui.icon(this, ICONS[idx], on ? Theme.accent : Theme.muted, 24));
        cell.addView(Ui.text(this, LABELS[idx], 15, Theme.text, true), Ui.grow());
        cell.setOnClickListener(v -> { sh.dismiss(); show(key); });
        row.addView(cell, Ui.lp(0, -2, 1));
      }
      if (row.getChildCount() == 1) { View spacer = new View(this);
        row.addView(spacer, Ui.lp(0, 1, 1)); }
      grid.addView(row, Ui.lp(-1, -2));
    }
    sh.body.addView(grid, Ui.lp(-1, -2));
    sh.show();
  }

  public void show(String key) { show(key, true); }

  private Screen make(String k) {
    // The default branch also serves "dashboard".
    switch (k) {
      case "grades":     return new GradesScreen(this);
      case "stats":      return new StatsScreen(this);
      case "timetable":  return new TimetableScreen(this);
      case "homework":   return new HomeworkScreen(this);
      case "absences":   return new AbsencesScreen(this);
      case "planner":    return new PlannerScreen(this);
      case "pack":       return new PackScreen(this);
      case "notes":      return new NotesScreen(this);
      case "names":      return new NamesScreen(this);
      case "settings":   return new SettingsScreen(this);
      default:         return new DashboardScreen(this);
    }
  }

  private void show(String key, boolean animate) {
    // Any unknown key is drawn as the dashboard.
    if (indexOf(key) < 0) key = "dashboard";
    // ugyanarra a modulra valo visszatereskor nincs entered(), gorgetes es animacio
        boolean again = key.equals(current) && screen != null;
    current = key;
    // A fresh Screen is built even when the module is unchanged, so every redraw of this kind
    // starts from a new screen object.
    screen = make(key);
    if (!again) screen.entered();
    drawBottomBar();
    titleView.setText(key.equals("dashboard") ? "ZsírKréta"
        : LABELS[indexOf(key)]);
    draw();
    updateFresh();
    if (!again) scroll.scrollTo(0, 0);
    if (animate && !again) {
      content.setAlpha(0f);
      content.setTranslationY(Ui.dp(10));
      content.animate().alpha(1f).translationY(0).setDuration(180).start();
    }
  }

  /**
   * Records the permission signature and date that onResume and clockTick compare against. If
   * render throws, the error is shown as a card and logged, so one failing screen does not close
   * the activity.
   */
  private void draw() {
    drawnPermSig = permSig();
    drawnDate = LocalDate.now();
    content.removeAllViews();
    if (isLoading()) {
      for (int i = 0; i < 3; i++) content.addView(skeleton(), Ui.lp(-1, Ui.dp(96)));
      return;
    }
    try { screen.render(content); }
    catch (RuntimeException e) {
      content.removeAllViews();
      LinearLayout card = Ui.card(this);
      card.addView(Ui.muted(this, "Hiba a megjelenítésben: " + e));
      content.addView(card, Ui.lp(-1, -2));
      Log.e("DradaTec", "render", e);
    }
  }

  // toltes kozben pulzalo helyorzo blokk
  private View skeleton() {
    // The pulse starts on attach and is cancelled on detach, so skeletons removed by the next draw
    // stop animating.
    View v = new View(this);
    v.setBackground(Ui.shape(Theme.surface, Theme.radius));
    ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ALPHA, 0.45f, 1f);
    a.setDuration(800); a.setRepeatMode(ObjectAnimator.REVERSE);
    a.setRepeatCount(ObjectAnimator.INFINITE);
    v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      public void onViewAttachedToWindow(View w) { a.start(); }
      public void onViewDetachedFromWindow(View w) { a.cancel(); }
    });
    return v;
  }

  // ==== ujrarajzolas ==========================================================

  // ujrarajzolas a gorgetesi pozicio megtartasaval
  public void rerender() {
    // Clears any deferred redraw. The scroll position is saved and restored after layout, so the
    // user keeps their place.
    if (!inApp || screen == null) return;
    pendingRender = false;
    int y = scroll.getScrollY();
    draw();
    updateFresh();
    scroll.post(() -> scroll.scrollTo(0, y));
  }

  // ujrarajzolas a lap tetejere gorgetve, rovid animacioval
  public void rerenderTop() {
    if (!inApp || screen == null) return;
    pendingRender = false;
    draw();
    updateFresh();
    // Scrolls now and again after layout, because the new content may change the height.
    scroll.scrollTo(0, 0);
    scroll.post(() -> scroll.scrollTo(0, 0));
    content.setAlpha(0f);
    content.setTranslationY(Ui.dp(8));
    content.animate().alpha(1f).translationY(0).setDuration(160).start();
  }

  // ==== allapotsor ============================================================

  private static long secs(long t) { return Math.max(1,(t - System.currentTimeMillis() + 999)/1000); }

  /**
   * Returns early before the shell exists. This is also where the avatar emoji is refreshed, so a
   * changed preference shows within a second.
   */
  private void updateFresh() {
    if (freshView == null) return;
    long now = System.currentTimeMillis();
    String line;
    if (refreshing) {
      line = "Frissítés…";
    } else {
      Double fresh = St.oldestFetch();
      // A status note takes priority over the age of the oldest fetch.
      String status = !note.isEmpty() ? note
          : (fresh != null ? "frissítve " + Dt.ago(fresh) : "");
      // Seconds are rounded up with a minimum of 1. For example, 1500 ms left gives
      // (1500+999)/1000 = 2, and 10 ms gives 1.
      String countdown = autoAt > now ? "újra " + secs(autoAt) + " mp múlva" : "";
      // When both parts are present they are joined with " · ", otherwise whichever is non-empty
      // is shown.
      line = status.isEmpty() ? countdown : countdown.isEmpty() ? status : status + " · " + countdown;
    }
    freshView.setText(line);
    freshView.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
    avatarView.setText(St.prefs.emoji);
    // The sync button is dimmed while a refresh runs or a forced refresh is still blocked.
    if (syncButton != null) syncButton.setAlpha((refreshing || now < nextAt) ? 0.45f : 1f);
  }

  // kovetkezo automatikus frissites: legalabb 60 mp, plusz veletlen szoras
  private void scheduleAuto(St.Bundle b) {
    // Example: waitSec 0 and cooldownSec 120 give a wait of 120000 ms, so delay =
    // max(AUTO_REFRESH_MS, 120000) + 500 + a random 0–1500 ms. A null bundle after a failure uses
    // only the configured minimum. When paused, only autoAt is set and onResume schedules the run.
    Async.handler().removeCallbacks(autoTick);
    long wait = Math.max(b == null ? 0 : b.waitSec, b == null ? 0 : b.cooldownSec) * 1000L;
    long delay = Math.max(Config.AUTO_REFRESH_MS, wait) + 500 + (long)(Math.random() * 1500);
    autoAt = System.currentTimeMillis() + delay;
    if (resumed) Async.ui(autoTick, delay);
  }
  private Runnable autoTick = () -> { if (inApp && resumed) refresh(true, true); };

  // gepel-e a felhasznalo egy, a tartalomban levo mezoben
  private boolean typing() {
    // Only an EditText inside the content area counts; fields in the header or in sheets do not
    // defer redraws.
    View f = getCurrentFocus();
        return f instanceof EditText && content != null && isInside(f, content);
  }
  private static boolean isInside(View v, View root) {
        // Walks up the parent chain from the view until it meets the root or runs out.
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) if (p == root) return true; return false; }

  public void toast(String t) {
    Ui.toast(this, t);
  }

  public void refresh(boolean force) { refresh(force, false); }

  // ==== sync ==================================================================

  private static String names(Collection<String> keys) {
    List<String> out = new ArrayList<>();
    // Known data keys become their labels, and unknown keys are shown as they are.
    for (String k : keys) out.add(St.LABELS.containsKey(k) ? St.LABELS.get(k) : k);
    return String.join(", ", out);
  }

  public void refresh(boolean force, boolean auto) {
    // A refresh already running, or a logged-out state, only stops the swipe spinner.
    if (refreshing || !inApp) { if (swipe != null) swipe.setRefreshing(false); return; }
    // A forced refresh before nextAt is refused. Only a manual request gets the wait message.
    if (force && System.currentTimeMillis() < nextAt) { if (swipe != null) swipe.setRefreshing(false);
        if (!auto) toast("Túl gyakran frissítenél, " + secs(nextAt) + " mp múlva lehet újra"); return; }
    refreshing = true; setSpinning(true); updateFresh();
    Async.run(() -> St.fetchBundle(force), b -> {
      refreshing = false; setSpinning(false); if (swipe != null) swipe.setRefreshing(false);
      if (!inApp) return;
      // A relogin answer ends the session view and returns to login with a message.
      if (b.relogin != null) { stopAuto(); showLogin("Lejárt a belépés, jelentkezz be újra"); return; }
      // The first completed load always redraws, even when nothing changed.
      boolean first = bootLoading; bootLoading = false;
      List<String> changed = St.applyBundle(b, true);
      note = b.cooldownSec > 0 ? "a KRÉTA lassít, kicsit várunk"
          : b.stale ? "a KRÉTA nem elérhető, régebbi adat" : "";
      nextAt = System.currentTimeMillis() + b.waitSec * 1000L;
      String errs = String.join(",", St.errors.keySet());
      // A manual refresh always reports failed parts. An automatic one reports them only when the
      // set of failed keys differs from the last run.
      if (!St.errors.isEmpty() && (!auto || !errs.equals(lastErrs)))
        toast("Nem minden adat töltődött be (" + names(St.errors.keySet()) + ")");
      lastErrs = errs;
      // Only one outcome toast is shown, in this order: new data, then throttled, then "no new
      // data" for a forced manual refresh without errors.
      if (!changed.isEmpty()) toast("Frissítve, új adat: " + names(changed));
      else if (!auto && b.throttled) toast("Túl gyakran frissítenél, " + secs(nextAt) + " mp múlva lehet újra");
      else if (!auto && force && St.errors.isEmpty()) toast("Frissítve, nincs új adat");
      // az orarend-gyorsitotarbol csak az aktualis het marad
      if (b.throttled || changed.contains("orarend")) St.weekCache.keySet().retainAll(Collections.singleton(Dt.iso(Dt.mondayOf(Dt.today()))));
      scheduleAuto(b);
      // Without changes the current view is kept. While the user types, the redraw is deferred.
      if (first || !changed.isEmpty())
        if (typing()) pendingRender = true; else rerender();
      updateFresh();
    }, e -> {
      // On failure, loading also ends, the note is set, the default interval is scheduled and the
      // screen redrawn. An error toast appears only for a manual refresh.
      refreshing = false; bootLoading = false; setSpinning(false); if (swipe != null) swipe.setRefreshing(false);
      note = "a frissítés nem sikerült";
      scheduleAuto(null);
      rerender();
      if (!auto) toast(e.getMessage() == null ? "Hiba a frissítéskor" : e.getMessage());
    });
  }

  private void stopAuto() {
    // Also clears autoAt so the header countdown and onResume see no planned refresh.
    Async.handler().removeCallbacks(autoTick);
    autoAt = 0;
  }

  private void setSpinning(boolean on) {
    // A new animator is made for each start. Stopping cancels it and resets the rotation so the
    // icon is left upright.
    if (syncIcon == null) return;
    if (on) {
      spin = ObjectAnimator.ofFloat(syncIcon, View.ROTATION, 0f, 360f);
      spin.setDuration(900);
      spin.setInterpolator(new LinearInterpolator());
      spin.setRepeatCount(ObjectAnimator.INFINITE);
      spin.start();
    } else if (spin != null) { spin.cancel(); syncIcon.setRotation(0f); }
  }

  // ==== engedelyek, frissites, kilepes ========================================

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return this newest intent. A requested module opens at once in the
    // app, or waits for enterApp.
    setIntent(intent);
    String to = intent.getStringExtra(EXTRA_OPEN);
    if (to == null) return;
    if (inApp) show(to);
    else pendingOpen = to;
  }

  public void setupNotifications() {
    // Notifications are enabled and alarms rescheduled before the permission steps begin.
    Notifs.setEnabled(this, true);
    Alarms.reschedule(this);
    askPermissions();
  }

  // a hianyzo engedelyek sorban: ertesites, akkumulator-korlatozas, pontos riasztas
  public void askPermissions() {
    // Each call handles only the first missing step, then returns after launching its request or
    // settings screen. When the runtime permission is already granted or not needed but
    // notifications are still off, the channel settings are opened instead.
    if (!Notifs.permitted(this)) {
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
        notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        return;
      }
      setupReturn = true;
      try { startActivity(Notifs.channelSettingsIntent(this)); }
      catch (Exception e) { toast("Beállítások → Alkalmazások → "
          + "ZsírKréta → Értesítések"); }
      return;
    }
    if (!Notifs.unrestricted(this)) { requestUnrestricted(); return; }
    if (!Notifs.exactAllowed(this)) {
      setupReturn = true;
      try { startActivity(Notifs.exactIntent(this)); } catch (Exception ignored) {}
      return;
    }
        // All three permissions are present, so only a redraw is needed.
        rerender();
  }

  public void requestUnrestricted() {
    // Tries the app-specific unrestricted-battery screen, then the general battery-optimization
    // list, then a toast with the settings path.
    setupReturn = true;
    try { startActivity(Notifs.unrestrictIntent(this)); }
    catch (Exception e) {
      try { startActivity(new Intent(
          Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception e2) {
        toast("Beállítások → Akkumulátor → ZsírKréta"
            + " → Korlátozás nélkül");
      }
    }
  }

  public void installUpdate() {
    // Without install permission, the permission screen opens and the flag lets onResume continue
    // once the update is READY and permission is granted.
    if (!Updater.canInstall(this)) {
      installAfterPermission = true;
      try { startActivity(Updater.permissionIntent(this)); }
      catch (Exception e) { toast("Nyisd meg: Beállítások → "
          + "Alkalmazások → ZsírKréta → "
          + "Ismeretlen alkalmazások telepítése"); }
      return;
    }
    Intent in = Updater.installIntent(this);
    // A null intent means the downloaded file is unavailable, so a new check is started.
    if (in == null) {
      toast("A letöltött frissítés eltűnt, töltsd le újra");
      Updater.check(this, true);
      return;
    }
    try { startActivity(in); }
    catch (Exception e) { toast("Nem sikerült elindítani a telepítőt: "
        + e.getMessage()); }
  }

  @Override protected void onPause() {
    super.onPause();
    // State is flushed before the activity may be stopped.
    St.flushNow();
    // Clearing resumed stops the self-rescheduling runnables even if one is already queued. All
    // timers are then removed and the time receiver unregistered.
    resumed = false;
    Async.handler().removeCallbacks(autoTick);
    Async.handler().removeCallbacks(statusTick);
    Async.handler().removeCallbacks(minuteTickRun);
    if (clockOn) { try { unregisterReceiver(time); } catch (Exception ignored) {}
      clockOn = false; }
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Remove then post, so only one status chain runs.
    Async.handler().removeCallbacks(statusTick);
    Async.handler().post(statusTick);
    if (!clockOn) {
      IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
      f.addAction(Intent.ACTION_TIME_CHANGED);
      f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
      f.addAction(Intent.ACTION_DATE_CHANGED);
      // Registered as not exported; it receives only the clock-related actions in the filter.
      ContextCompat.registerReceiver(this, time, f, ContextCompat.RECEIVER_NOT_EXPORTED);
      clockOn = true;
    }
    // Runs one clock check at once to catch a date or time change that happened while paused.
    Async.ui(this::clockTick);
    alignMinuteTick();
    // Continues an install that waited on the permission screen, but only when the download is
    // READY and permission is now granted.
    if (installAfterPermission && Updater.state() == Updater.State.READY
        && Updater.canInstall(this)) {
      installAfterPermission = false;
      installUpdate();
    }
        Updater.checkIfDue(this);
    if (inApp) {
      Alarms.ensure(this);
      LessonReminder.rescheduleSoon(this);
      // a beallitasokbol visszaterve vagy megvaltozott engedelyek eseten ujrarajzolas
      if (setupReturn || !permSig().equals(drawnPermSig)) {
        setupReturn = false; rerender(); }
      // An overdue automatic refresh runs now; otherwise the remaining time is scheduled. autoAt 0
      // means nothing is planned.
      if (autoAt > 0 && System.currentTimeMillis() >= autoAt) { refresh(true, true); return; }
      if (autoAt > 0) Async.ui(autoTick, autoAt - System.currentTimeMillis());
    }
  }

  public void logout(boolean all) {
    // State is flushed before the account data is removed. all=true deletes all stored data;
    // otherwise only the current account is logged out.
    St.flushNow();
    stopAuto();
    Alarms.cancel(this);
    LessonReminder.cancel(this);
    if (all) Store.deleteAll(); else Store.logout();
    showLogin(null);
  }
}
