/*
 * Builds a card from a single snapshot of the updater's state and available-version info, read
 * once in the constructor. The snapshot sets the icon colour, the title, the status line, an
 * optional change list or error line, and at most one action button. Compact cards come from addTo
 * and show one change under an accent border, while the full form shows up to five. While a
 * download runs, tick rewrites only the status text. Everything else stays as built until a new
 * card replaces it.
 */
package hu.dradatec.app.ui;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.dradatec.app.BuildConfig;
import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Updater;
import hu.dradatec.app.util.Dt;

/** Frissítés-kártya: a Beállításokban mindig, a kezdőlapon (compact) csak ha van újabb verzió. */
final class UpdateCard extends LinearLayout {
    private final TextView status;

    /** Refreshes the progress text while the download runs; the end of it redraws the screen. */
    private final Runnable tick = new Runnable() { public void run() {
        // Both checks end the 500 ms self-reposting loop: a finished download stops it, and so
        // does a card that has left the window, so a discarded card does not keep rescheduling.
        if (Updater.state() != Updater.State.DOWNLOADING || !isAttachedToWindow()) return;
        status.setText(progressText());
        postDelayed(this, 500);
    } };

    /** Only while there is a newer version (found, downloading, downloaded or failed to download). */
    static void addTo(LinearLayout col, MainActivity a) {
        if (Updater.available() == null) return;
        col.addView(new UpdateCard(a, true), Ui.lp(-1, -2));
    }

    private static String progressText() {
        int p = Updater.progress();
        // For example, 42 gives "Letöltés… 42%", while any negative value drops the percentage.
        return p >= 0 ? "Letöltés… " + p + "%" : "Letöltés…";
    }

    UpdateCard(MainActivity a, boolean compact) {
        super(a);
        setOrientation(VERTICAL);
        // The state and info are read once here, so a later change elsewhere is not reflected in
        // these branches.
        Updater.State s = Updater.state();
        Updater.Info info = Updater.available();

        LinearLayout card = Ui.card(a);
        // the dashboard card stands out like the first-run notification card
        if (compact) card.setBackground(Ui.shape(Theme.withAlpha(Theme.surface, Math.max(0.85f, Theme.cardAlpha)),
                Theme.radius, Theme.accent, 2));

        LinearLayout head = Ui.hbox(a, 12);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout ic = new FrameLayout(a);
        // The icon is accented only when a newer version is known, and muted otherwise.
        ic.setBackground(Ui.shape(info != null ? Theme.accent : Theme.surface2, 12));
        ic.addView(Ui.icon(a, R.drawable.ic_download, info != null ? Theme.onAccent : Theme.muted, 22),
                new FrameLayout.LayoutParams(Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        head.addView(ic, Ui.lp(Ui.dp(40), Ui.dp(40)));
        LinearLayout t = Ui.vbox(a, 3);
        t.addView(Ui.h3(a, info != null ? "Új verzió: " + info.versionName : "Frissítések"), Ui.lp(-1, -2));
        status = Ui.small(a, statusText(s));
        t.addView(status, Ui.lp(-1, -2));
        head.addView(t, Ui.grow());
        card.addView(head, Ui.lp(-1, -2));

        // what is new: the first change on the dashboard, up to five in Settings
        if (info != null && !info.changes.isEmpty() && s != Updater.State.ERROR) {
            LinearLayout list = Ui.vbox(a, 4);
            // The loop is bounded by both the mode and the list size: a compact card with 3
            // changes shows 1, and a full card with 7 shows 5.
            for (int i = 0; i < Math.min(compact ? 1 : 5, info.changes.size()); i++) {
                String[] ch = info.changes.get(i);
                list.addView(Ui.body(a, compact ? ch[1] : ch[0] + " · " + ch[1]), Ui.lp(-1, -2));
            }
            card.addView(list, Ui.lp(-1, -2));
        }

        if (s == Updater.State.ERROR) {
            card.addView(Ui.text(a, "Hiba: " + Updater.error(), 12, Theme.g[1], false), Ui.lp(-1, -2));
        }

        // No button appears while checking or downloading. Every case except install re-runs
        // Updater.check, and any state not listed falls to the search button.
        switch (s) {
            case AVAILABLE:
                card.addView(Ui.button(a, "Letöltés", 1, () -> Updater.check(a, true)), Ui.lp(-1, -2));
                break;
            case READY:
                card.addView(Ui.button(a, "Telepítés", 1, a::installUpdate), Ui.lp(-1, -2));
                break;
            case ERROR:
                card.addView(Ui.button(a, "Újra", 0, () -> Updater.check(a, true)), Ui.lp(-1, -2));
                break;
            case CHECKING: case DOWNLOADING:
                break;
            default:
                card.addView(Ui.button(a, "Keresés", 0, () -> Updater.check(a, true)), Ui.lp(-1, -2));
        }
        addView(card, Ui.lp(-1, -2));
        // The first tick is scheduled only when the card is built mid-download, and each tick
        // reposts itself from then on.
        if (s == Updater.State.DOWNLOADING) postDelayed(tick, 500);
    }

    private static String statusText(Updater.State s) {
        switch (s) {
            case CHECKING: return "Keresés…";
            case DOWNLOADING: return progressText();
            case READY: return "Letöltve, telepíthető";
            case AVAILABLE: return "Letölthető";
            case ERROR: return "A frissítés nem sikerült";
            default:
                // A value of zero or less means no check has been recorded and selects the
                // never-checked text. Otherwise the value is divided by 1000 before Dt.ago.
                long at = Updater.checkedAt();
                return at > 0 ? "A legújabb verzió (" + BuildConfig.VERSION_NAME + ") · ellenőrizve "
                        + Dt.ago(at / 1000.0) : "Még nem kerestünk frissítést";
        }
    }
}
