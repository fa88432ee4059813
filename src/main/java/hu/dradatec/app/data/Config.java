/*
 * Holds fixed API settings (per-type cache lifetimes and endpoint paths keyed by the same type
 * names) and the user-editable connection settings kept in SharedPreferences. init must run first
 * to attach the store. After that, set and reset write overrides, get reads them raw, and value
 * merges them with defaults(). The typed accessors always go through value, so a blank or removed
 * override means the built-in default applies.
 */
package hu.dradatec.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import hu.dradatec.app.BuildConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Long-lived module config. */
public final class Config {
    private Config() {}

    // ── API consideration ─────────────────────────────────────────────────────
    public static final long AUTO_REFRESH_MS = 60_000;
    public static final long COOLDOWN_429    = 300;
    public static final long MIN_GAP_MS      = 1_000;
    public static final long STALE_MAX       = 604_800;
    public static final long FORCE_MIN_AGE   = 60;

    /**
     * Keyed by the same seven type names as ENDPOINTS; a lookup with any other key returns null
     * from the map.
     */
    public static final Map<String, Long> CACHE_TTL = new HashMap<>();
    static {
        CACHE_TTL.put("tanulo", 86400L);
        CACHE_TTL.put("jegyek", 600L);
        CACHE_TTL.put("orarend", 900L);
        CACHE_TTL.put("mulasztasok", 900L);
        CACHE_TTL.put("hazi", 600L);
        CACHE_TTL.put("szamonkeres", 900L);
        CACHE_TTL.put("feljegyzesek", 1800L);
    }

    /**
     * The linked map keeps insertion order, so iterating ENDPOINTS visits the types in the order
     * listed here.
     */
    public static final Map<String, String> ENDPOINTS = new LinkedHashMap<>();
    static {
        ENDPOINTS.put("tanulo",       "Sajat/TanuloAdatlap");
        ENDPOINTS.put("jegyek",       "Sajat/Ertekelesek");
        ENDPOINTS.put("orarend",      "Sajat/OrarendElemek");
        ENDPOINTS.put("mulasztasok",  "Sajat/Mulasztasok");
        ENDPOINTS.put("hazi",         "Sajat/HaziFeladatok");
        ENDPOINTS.put("szamonkeres",  "Sajat/BejelentettSzamonkeresek");
        ENDPOINTS.put("feljegyzesek", "Sajat/Feljegyzesek");
    }

    // ── Settings (SharedPreferences) ──────────────────────────────────────────
    private static SharedPreferences sp;

    public static void init(Context ctx) {
        sp = ctx.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * KEYS and LABELS are parallel arrays of seven: the label at each index names the key at the
     * same index. updateUrl has a default but no entry here.
     */
    public static final String[] KEYS =
            {"idp", "api", "authorize", "clientId", "redirectUri", "scope", "ua"};
    public static final String[] LABELS = {
            "Azonosító szerver (IDP)", "Adatszerver (API)", "Engedélyezési cím", "Kliens-azonosító",
            "Visszairányítási cím", "Hatókör (scope)", "User-Agent"};

    /**
     * Builds a fresh map on each call, so callers may change the result without touching the
     * defaults. The api default keeps its {inst} placeholder as literal text.
     */
    public static Map<String, String> defaults() {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("idp",         "https://idp.e-kreta.hu");
        d.put("api",         "https://{inst}.e-kreta.hu/ellenorzo/V3/");
        d.put("authorize",   "");   // blank → derived from idp when value() runs
        d.put("clientId",    "kreta-ellenorzo-student-mobile-ios");
        d.put("redirectUri", "https://mobil.e-kreta.hu/ellenorzo-student/prod/oauthredirect");
        d.put("scope",       "openid email offline_access kreta-ellenorzo-webapi.public");
        d.put("ua",          "hu.ekreta.student/2.0.0/Android/0/0");
        d.put("updateUrl",   BuildConfig.UPDATE_URL);
        return d;
    }

    public static String get(String key) {
        // Until init has run there is no store, so every key reads as empty and value() falls back
        // to the defaults.
        if (sp == null) return "";
        return sp.getString(key, "");
    }

    /** Effective value: the stored field override, else the built-in default. */
    public static String value(String key) {
        String v = get(key).trim();
        if (!v.isEmpty()) return v;
        if (key.equals("authorize")) return idp() + "/connect/authorize";
        String d = defaults().get(key);
        return d != null ? d : "";
    }

    public static void set(Map<String, String> updates) {
        SharedPreferences.Editor ed = sp.edit();
        for (Map.Entry<String, String> e : updates.entrySet()) {
            // A null or whitespace-only value removes the key instead of storing it, which brings
            // back the default through value().
            String v = e.getValue() == null ? "" : e.getValue().trim();
            if (v.isEmpty()) ed.remove(e.getKey());
            else ed.putString(e.getKey(), v);
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        ed.apply();
    }

    /** Wipe every stored override → defaults apply again. */
    public static void reset() {
        sp.edit().clear().apply();
    }

    // ── Typed accessors (always the effective value) ──────────────────────────
    public static String idp()         { return value("idp").replaceAll("/+$", ""); }
    public static String authorize()   { return value("authorize"); }
    public static String clientId()    { return value("clientId"); }
    public static String redirectUri() { return value("redirectUri"); }
    public static String scope()       { return value("scope"); }
    public static String ua()          { return value("ua"); }
}
