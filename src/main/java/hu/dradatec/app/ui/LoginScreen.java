/*
 * Builds the sign-in view, which has two modes. Web mode creates a PKCE pair and hands the
 * authorize URL to MainActivity.launchWebLogin, which returns a code and verifier through a
 * callback. Link mode opens the same URL in a browser and takes the code from an address the user
 * pastes. Both modes end in finishWithCode, which exchanges the code off the UI thread with
 * Async.run, saves the result with Kreta.saveUser and runs onDone. Every state change calls
 * draw(), which empties the card and rebuilds it from mode, errMsg, busy and advanced. Because
 * draw() uses card, build() must run before any of it.
 */
package hu.dradatec.app.ui;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hu.dradatec.app.MainActivity;
import hu.dradatec.app.R;
import hu.dradatec.app.data.Config;
import hu.dradatec.app.data.Kreta;
import hu.dradatec.app.util.Async;

/**
 * Bejelentkezés. Két mód:
 *  1. "Belépés a KRÉTA-ban" — a KRÉTA saját belépőoldala, a MainActivity adja vissza a kódot + PKCE verifiert.
 *  2. "Belépés a cím beillesztésével" — tartalék: a böngészőből kimásolt címből olvassa ki a kódot.
 */
public final class LoginScreen {
    // A beillesztett cím és a függő PKCE (verifier+state) a képernyő újraépítései között is megmarad.
    private static String pasted = "";
    /**
     * Set only in link mode and consumed by finishLink. It is static, so the verifier survives
     * leaving the app for the browser and rebuilding this screen.
     */
    private static Kreta.Pkce pending;

    private final MainActivity act;
    private final Runnable onDone;
    /**
     * "web" selects drawWeb. Any other value selects drawLink.
     */
    private String mode = "web";
    /**
     * A non-null errMsg makes errorBox appear on the next draw. errDetail is optional extra text.
     */
    private String errMsg, errDetail;
    private LinearLayout card;
    private boolean advanced = false;
    /**
     * Set in finishWithCode and cleared only on failure. On success the flow leaves through
     * onDone.
     */
    private boolean busy = false;          // token-csere épp fut

    /**
     * A non-null initialError is shown in the error box on the first draw.
     */
    public LoginScreen(MainActivity act, String initialError, Runnable onDone) {
        this.act = act; this.onDone = onDone; this.errMsg = initialError;
    }

    public View build() {
        ScrollView scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        FrameLayout wrap = new FrameLayout(act);
        Ui.MaxWidthLayout col = new Ui.MaxWidthLayout(act, 460);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(18), Ui.dp(28), Ui.dp(18), Ui.dp(28));
        col.setDividerDrawable(Ui.gap(18, true));
        col.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout head = Ui.vbox(act, 8);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(act);
        logo.setImageResource(R.drawable.ic_logo);
        head.addView(logo, Ui.lp(Ui.dp(76), Ui.dp(76)));
        head.addView(Ui.text(act, "ZsírKréta", 28, Theme.text, true), Ui.margin(Ui.lp(-2,-2), 0,6,0,0));
        TextView sub = Ui.muted(act, "Jegyek, órarend, statisztikák, a saját neveiddel.");
        sub.setGravity(Gravity.CENTER);
        head.addView(sub, Ui.lp(-2,-2));
        col.addView(head, Ui.lp(-1,-2));

        card = Ui.card(act);
        col.addView(card, Ui.lp(-1,-2));
        draw();

        wrap.addView(col, new FrameLayout.LayoutParams(-1,-2, Gravity.CENTER));
        scroll.addView(wrap, new FrameLayout.LayoutParams(-1,-1));
        return scroll;
    }

    private void draw() {
        // Rebuilding discards every previous view. The link address survives only because it is
        // kept in the static pasted field.
        card.removeAllViews();
        if (mode.equals("web")) drawWeb(); else drawLink();
        drawAdvanced();
    }

    /** Hibaüzenet + kattintható részletező blokk a pontos technikai okkal. */
    private LinearLayout errorBox() {
        LinearLayout box = Ui.vbox(act, 6);
        box.setBackground(Ui.shape(Theme.withAlpha(Theme.g[1], 0.14f), 12,
                Theme.withAlpha(Theme.g[1], 0.5f), 1));
        box.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        box.addView(Ui.text(act, errMsg, 13.5f, Theme.g[1], true), Ui.lp(-1,-2));
        // The details toggle and the copy button are added only when there is detail text.
        if (errDetail != null && !errDetail.isEmpty()) {
            TextView body = Ui.text(act, errDetail, 11, Theme.muted, false);
            body.setTypeface(android.graphics.Typeface.MONOSPACE);
            body.setTextIsSelectable(true);
            // Details start hidden. Each tap flips the visibility and the arrow.
            body.setVisibility(View.GONE);
            TextView det = Ui.text(act, "Részletek ▾", 12.5f, Theme.accent, true);
            det.setOnClickListener(v -> {
                boolean open = body.getVisibility() != View.VISIBLE;
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                det.setText(open ? "Részletek ▴" : "Részletek ▾");
            });
            box.addView(det, Ui.lp(-2,-2));
            box.addView(body, Ui.lp(-1,-2));
            // The toast is shown even when no clipboard service was found.
            box.addView(Ui.smallButton(act, "Másolás", 0, () -> {
                android.content.ClipboardManager cb = (android.content.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null) cb.setPrimaryClip(android.content.ClipData.newPlainText("KRÉTA belépés", errDetail));
                act.toast("Kimásolva");
            }), Ui.lp(-2,-2));
        }
        return box;
    }

    /** Hibaállapot beállítása + képernyő újrarajzolása. */
    private void setError(String msg, String detail) {
        errMsg = msg; errDetail = detail; draw();
    }

    private void drawWeb() {
        String[][] steps = {
            {"Lépj be a KRÉTA-ban", "A gomb megnyitja a KRÉTA saját belépőoldalát. Ott a szokásos neveddel és jelszavaddal lépj be."},
            {"Kész is", "A belépés után az app magától átveszi a belépést, semmit nem kell másolnod."}
        };
        LinearLayout ol = Ui.vbox(act, 10);
        for (int i=0;i<steps.length;i++) {
            LinearLayout r = Ui.hbox(act, 10); r.setGravity(Gravity.TOP);
            // Steps are numbered from 1, and only the first step gets the accent colour.
            TextView num = Ui.text(act, String.valueOf(i+1), 13, i==0?Theme.onAccent:Theme.text, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(Ui.shape(i==0?Theme.accent:Theme.surface2, 13));
            r.addView(num, Ui.lp(Ui.dp(26),Ui.dp(26)));
            r.addView(Rows.twoLine(act, Ui.bold(act, steps[i][0]), Ui.small(act, steps[i][1])), Ui.grow());
            ol.addView(r, Ui.lp(-1,-2));
        }
        card.addView(ol, Ui.lp(-1,-2));

        // While an exchange is running, the button is disabled and dimmed, so a second web login
        // cannot start.
        TextView go = Ui.button(act, busy ? "Belépés…" : "Belépés a KRÉTA-ban", 1, null);
        go.setEnabled(!busy);
        go.setAlpha(busy ? 0.6f : 1f);
        go.setOnClickListener(v -> startWebLogin());
        card.addView(go, Ui.lp(-1,-2));

        if (errMsg != null) card.addView(errorBox(), Ui.lp(-1,-2));

        card.addView(Ui.small(act, "A jelszavad csak a KRÉTA oldalára kerül, az app nem látja és nem tárolja. A belépés után csak egy titkosított megújító token marad a telefonon (az Android Keystore védi), így nem kell újra belépned."), Ui.lp(-1,-2));
        card.addView(Ui.divider(act));
        card.addView(Ui.button(act, "Kipróbálom teszt fiókkal", 0, this::demo), Ui.lp(-1,-2));
        card.addView(Ui.small(act, "A teszt fiók kitalált jegyekkel, órákkal, házikkal és dolgozatokkal van feltöltve, a KRÉTA-hoz nem kapcsolódik."), Ui.lp(-1,-2));

        TextView alt = Ui.text(act, "Belépés a cím beillesztésével", 13, Theme.accent, true);
        alt.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        // Switching mode clears any error so it does not carry over into the other layout.
        alt.setOnClickListener(v -> { mode = "link"; errMsg = null; errDetail = null; draw(); });
        card.addView(alt, Ui.lp(-2,-2));
    }

    /** Teszt fiók betöltése. */
    private void demo() {
        Kreta.demoAccount();
        onDone.run();
    }

    private void startWebLogin() {
        // A fresh PKCE pair is made for each attempt. The redraw removes any earlier error before
        // the login page opens.
        Kreta.Pkce p = Kreta.newPkce();
        errMsg = null; errDetail = null; draw();
        act.launchWebLogin(Kreta.authorizeUrl(p.challenge, p.state), p.verifier, (code, verifier, err) -> {
            // If no code arrives and there is no message, the screen is left exactly as it was.
            if (code == null) {
                if (err != null && !err.isEmpty()) setError(err, null);
                return;                                  // hibaüzenet nélkül csendben visszalépünk
            }
            finishWithCode(code, verifier);
        });
    }

    private void finishWithCode(String code, String verifier) {
        // busy is drawn before the background work starts, so the button shows its busy state
        // during the exchange.
        busy = true; draw();
        Async.run(() -> {
            Kreta.TokenResp tr = Kreta.exchangeCode(code, verifier);
            if (!tr.ok()) {
                // The detail falls back from error_description to error, then to "HTTP " plus the
                // status. For example, a body of {"error":"invalid_grant"} gives the detail
                // "invalid_grant".
                String desc = tr.json.optString("error_description", tr.json.optString("error", ""));
                throw new Kreta.KretaError(
                    "A kód beváltása nem sikerült. Próbáld újra a „Belépés a KRÉTA-ban” gombbal.",
                    401, "login", desc.isEmpty() ? "HTTP " + tr.status : desc);
            }
            return tr.json;
        }, json -> {
            // On success busy stays true, because control passes to onDone.
            Kreta.saveUser("?", null, json, true);
            onDone.run();
        }, e -> {
            // busy is cleared before setError redraws, so the button is enabled again. A
            // KretaError keeps its own message and detail. Any other exception gets a reachability
            // prefix.
            busy = false;
            if (e instanceof Kreta.KretaError) {
                Kreta.KretaError ke = (Kreta.KretaError) e;
                setError(ke.getMessage(), ke.detail);
            } else {
                setError("A KRÉTA nem elérhető: " + e.getMessage(), null);
            }
        });
    }

    private void drawLink() {
        String[] steps = {
            "Nyomd meg a gombot, és lépj be a KRÉTA oldalán a böngésződben.",
            "A végén hibaoldal vagy üres lap jön, ez így jó. Másold ki a címsorból a teljes címet (benne a ?code= résszel).",
            "Gyere vissza ide, és illeszd be a címet."
        };
        LinearLayout ol = Ui.vbox(act, 6);
        for (int i=0;i<steps.length;i++)
            ol.addView(Ui.muted(act, (i+1) + ". " + steps[i]), Ui.lp(-1,-2));
        card.addView(ol, Ui.lp(-1,-2));

        card.addView(Ui.button(act, "Belépés a KRÉTA-ban", 1, () -> {
            // Each press replaces pending, so only the verifier from the latest browser attempt
            // can complete the exchange.
            pending = Kreta.newPkce();
            // If no activity can open the URL, the exception message becomes the error detail.
            try { act.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Kreta.authorizeUrl(pending.challenge, pending.state)))); }
            catch (Exception e) { setError("Nem tudtam megnyitni a böngészőt", e.getMessage()); }
        }), Ui.lp(-1,-2));

        card.addView(Ui.button(act, "Beillesztés és belépés", 0, () -> {
            android.content.ClipboardManager cb = (android.content.ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence t = null;
            // Only the first clip item is read, coerced to text. A missing or empty clip leads to
            // an error instead of an attempt.
            if (cb != null && cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount()>0)
                t = cb.getPrimaryClip().getItemAt(0).coerceToText(act);
            if (t == null || t.length()==0) { setError("A vágólap üres. Másold ki a címet a böngésző címsorából.", null); return; }
            pasted = t.toString();
            finishLink();
        }), Ui.lp(-1,-2));

        // The field starts from pasted, and onText keeps pasted in sync, so typed text survives
        // redraws.
        EditText ip = Ui.input(act, "https://…oauthredirect?code=…", pasted);
        ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Ui.onText(ip, s -> pasted = s);
        card.addView(Ui.field(act, "Vagy illeszd be ide a címet", ip), Ui.lp(-1,-2));

        if (errMsg != null) card.addView(errorBox(), Ui.lp(-1,-2));
        card.addView(Ui.button(act, busy?"Belépés…":"Kész, belépek", 0, this::finishLink), Ui.lp(-1,-2));

        TextView back = Ui.text(act, "Vissza a normál belépéshez", 13, Theme.accent, true);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, Ui.dp(6), 0, Ui.dp(6));
        back.setOnClickListener(v -> { mode = "web"; errMsg = null; errDetail = null; draw(); });
        card.addView(back, Ui.lp(-1,-2));
    }

    private void finishLink() {
        // A code is useless without the verifier from a browser attempt started here.
        if (pending == null) { setError("Előbb nyomd meg a „Belépés a KRÉTA-ban” gombot.", null); return; }
        String t = pasted.trim();
        String code = null;
        // A parse failure is ignored and treated the same as having no code parameter.
        try { code = Uri.parse(t).getQueryParameter("code"); } catch (Exception ignored) {}
        if (code == null || code.isEmpty()) {
            if (t.contains("?") || t.contains("/") || t.length()<20) { setError("Nem találtam kódot a címben. A cím végén ?code=... kell legyen.", null); return; }
            code = t;
        }
        // pending is cleared before the exchange, so after a failure the user must open the
        // browser again to get a new verifier.
        Kreta.Pkce p = pending; pending = null;
        finishWithCode(code, p.verifier);
    }

    /** Haladó beállítások — a KRÉTA-végpontok felülírása. */
    private void drawAdvanced() {
        TextView tog = Ui.text(act, advanced ? "Haladó beállítások ▴" : "Haladó beállítások ▾", 13, Theme.muted, true);
        tog.setPadding(0, Ui.dp(8), 0, Ui.dp(4));
        // Only the flag flips; draw() decides whether the fields below are built.
        tog.setOnClickListener(v -> { advanced = !advanced; draw(); });
        card.addView(tog, Ui.lp(-2,-2));
        if (!advanced) return;

        card.addView(Ui.small(act, "Ha a belépés nem működik, a KRÉTA végpontjait itt módosíthatod (üresen hagyva az alapértelmezett érvényes)."), Ui.lp(-1,-2));
        java.util.Map<String,String> def = Config.defaults();
        java.util.Map<String,EditText> inputs = new java.util.LinkedHashMap<>();
        // Config.KEYS and Config.LABELS are read by the same index, so they must stay in the same
        // order and have the same length.
        for (int i=0;i<Config.KEYS.length;i++) {
            String k = Config.KEYS[i];
            // The hint shows the default value, or "alapértelmezett" when the default is empty.
            // The field itself starts from the current Config.get value.
            EditText in = Ui.input(act, def.get(k).isEmpty()? "alapértelmezett" : def.get(k), Config.get(k));
            in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            in.setTextSize(13);
            inputs.put(k, in);
            card.addView(Ui.field(act, Config.LABELS[i], in), Ui.lp(-1,-2));
        }
        LinearLayout btns = Ui.hbox(act, 10);
        btns.addView(Ui.button(act, "Mentés", 0, () -> {
            java.util.Map<String,String> vals = new java.util.LinkedHashMap<>();
            // Every field's raw text is saved, empty ones included.
            for (java.util.Map.Entry<String,EditText> e : inputs.entrySet()) vals.put(e.getKey(), e.getValue().getText().toString());
            Config.set(vals);
            act.toast("Mentve");
        }), Ui.grow());
        btns.addView(Ui.button(act, "Alaphelyzet", 2, () -> {
            // Redrawing after reset refills the fields from the restored values.
            Config.reset(); act.toast("Alaphelyzetbe állítva"); draw();
        }), Ui.grow());
        card.addView(btns, Ui.lp(-1,-2));
    }
}
