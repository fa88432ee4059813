package hu.dradatec.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import hu.dradatec.app.data.Config;

/**
 * A KRÉTA belépőoldala appon belül. Extras: "url" (authorize cím), "verifier" (PKCE).
 * A visszairányítási címre lépve "code" + "verifier" (vagy "error") az eredmény; vissza gomb =
 * csendes megszakítás.
 */
public class WebLoginActivity extends AppCompatActivity {
    private WebView web;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(Config.ua());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return intercept(r.getUrl());
            }
        });
        setContentView(web);
        // elforgatás után a megkezdett belépés folytatódik
        if (b == null || web.restoreState(b) == null) web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    /** True when the navigation reached the redirect address and the result was delivered. */
    private boolean intercept(Uri u) {
        if (!u.toString().startsWith(Config.redirectUri())) return false;
        Intent out = new Intent();
        String code = u.getQueryParameter("code");
        if (code != null && !code.isEmpty()) {
            out.putExtra("code", code);
            out.putExtra("verifier", getIntent().getStringExtra("verifier"));
            setResult(RESULT_OK, out);
        } else {
            // error_description is the readable one; error alone is a bare code like access_denied
            String err = u.getQueryParameter("error_description");
            if (err == null || err.isEmpty()) err = u.getQueryParameter("error");
            out.putExtra("error", err == null || err.isEmpty() ? "A KRÉTA nem adott belépési kódot" : err);
            setResult(RESULT_CANCELED, out);
        }
        finish();
        return true;
    }
}
