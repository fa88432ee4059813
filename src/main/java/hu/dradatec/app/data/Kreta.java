/*
 * Signs a user in to the KRÉTA service with OAuth PKCE, keeps the tokens encrypted in the stored
 * account, and fetches endpoint data with a cache, request spacing, a cooldown and a fallback to
 * older copies. newPkce and authorizeUrl start a login, exchangeCode trades the returned code for
 * tokens, and saveUser stores them as the current account. fetch reads that account and returns a
 * cache row that is young enough. Otherwise it takes LOCK, spaces requests at least 1.1 s apart,
 * gets an access token (refreshing it when expired or after a 401) and caches valid bodies. The
 * static lastCall and cooldownUntil are shared by every caller, and a 429 or 403 response makes
 * later fetches return only stale copies or errors until the cooldown ends.
 */
package hu.dradatec.app.data;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A KRÉTA-kliens lelke: bejelentkezés (PKCE) és tokenkezelés, lekérés
 * cache-sel, rate-limittel és elavult tartalékkal.
 */
public final class Kreta {

    private Kreta() {}

    /**
     * Supplies the PKCE verifier and state, the demo key suffix and the jitter added to the
     * spacing between requests.
     */
    private static final SecureRandom RND = new SecureRandom();
    /**
     * Held around the network part of fetch and around keepAlive, so token refreshes from these
     * paths never run at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * Epoch milliseconds of the last send that returned a response; fetch waits relative to it.
     */
    private static volatile long lastCall = 0;
    /**
     * Epoch milliseconds until which fetch makes no requests; 0 means no cooldown, and saveUser
     * resets it after a login.
     */
    private static volatile long cooldownUntil = 0;

    /**
     * status is an HTTP-style code; code is a short category such as "relogin", "net", "cooldown",
     * "kreta" or "nf"; detail is optional extra text.
     */
    public static final class KretaError extends Exception {
        public final int status;
        public final String code;
        public final String detail;
        public KretaError(String msg, int status, String code, String detail) {
            super(msg);
            this.status = status;
            this.code = code;
            this.detail = detail;
        }
        public KretaError(String msg, int status, String code) { this(msg, status, code, null); }
        /**
         * Only "relogin" means the stored login is unusable; fetch rethrows these instead of
         * falling back to cached data.
         */
        public boolean relogin() { return "relogin".equals(code); }
    }

    /* -------------------- bejelentkezés (PKCE) -------------------- */
    public static final class Pkce {
        /**
         * The verifier stays local until exchangeCode; the challenge and state go into the
         * authorize URL.
         */
        public final String verifier, challenge, state;
        Pkce(String verifier, String challenge, String state) {
            this.verifier = verifier;
            this.challenge = challenge;
            this.state = state;
        }
    }

    /**
     * Unpadded, URL-safe and on one line, so the output can go straight into a query string.
     */
    private static String b64url(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RND.nextBytes(b);
        return b;
    }

    /**
     * 48 random bytes encode to a 64-character verifier. The challenge is the base64url SHA-256 of
     * its ASCII bytes, matching method S256, and 12 random bytes give a 16-character state. Digest
     * errors are rethrown unchecked.
     */
    public static Pkce newPkce() {
        String verifier = b64url(random(48));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return new Pkce(verifier, b64url(digest), b64url(random(12)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The challenge and state are appended without percent-encoding because the base64url alphabet
     * needs none; prompt=login asks for credentials even if a session exists.
     */
    public static String authorizeUrl(String challenge, String state) {
        return Config.authorize() +
                "?response_type=code" +
                "&client_id=" + Http.enc(Config.clientId()) +
                "&redirect_uri=" + Http.enc(Config.redirectUri()) +
                "&scope=" + Http.enc(Config.scope()) +
                "&code_challenge=" + challenge +
                "&code_challenge_method=S256" +
                "&state=" + state +
                "&prompt=login";
    }

    /** A JWT base64url payloadját értelmezzük (aláírás-ellenőrzés nélkül);
     *  hibánál üres objektum. */
    static JSONObject jwtClaims(String token) {
        // The payload is the second dot-separated segment. A token without one, invalid base64 or
        // non-JSON text all end in the empty object below.
        try {
            String part = token.split("\\.")[1];
            return new JSONObject(new String(Base64.decode(part,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * ok needs both a 2xx status and an access_token, so a 200 carrying an error body still counts
     * as a failure.
     */
    public static final class TokenResp {
        public int status;
        public JSONObject json = new JSONObject();
        public boolean ok() { return status >= 200 && status < 300 && json.has("access_token"); }
    }

    /**
     * Posts the form to the identity provider's token endpoint with a 20 s timeout. IOExceptions
     * propagate, while an unparseable body leaves json empty so the status can still be checked.
     */
    private static TokenResp tokenCall(Map<String, String> params) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", Config.ua());
        headers.put("Accept", "application/json");
        Http.Resp r = Http.send("POST", Config.idp() + "/connect/token", headers, Http.form(params), 20_000);
        TokenResp t = new TokenResp();
        t.status = r.status;
        try {
            t.json = new JSONObject(r.body);
        } catch (Exception ignored) {
        }
        return t;
    }

    /**
     * The verifier must come from the same Pkce whose challenge went into authorizeUrl, and
     * redirect_uri repeats the one sent there.
     */
    public static TokenResp exchangeCode(String code, String verifier) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("grant_type", "authorization_code");
        p.put("code", code);
        p.put("code_verifier", verifier);
        p.put("redirect_uri", Config.redirectUri());
        p.put("client_id", Config.clientId());
        return tokenCall(p);
    }

    /**
     * Claims in the access token take precedence over the hints. For example, with no claims, hint
     * " x1 " and username "Kiss", the key becomes "x1:kiss". The expiry defaults to 3000 s when
     * absent and is cut by 30 s so the token is renewed slightly early. A known display name
     * survives a re-login under the same key.
     */
    public static void saveUser(String instHint, String username, JSONObject token, boolean remember) {
        String access = token.optString("access_token", "");
        JSONObject claims = jwtClaims(access);
        String inst = claims.optString("kreta:institute_code", "");
        if (inst.isEmpty()) inst = instHint == null ? "" : instHint.trim();
        String sub = claims.optString("sub", "");
        if (sub.isEmpty()) sub = username == null ? "" : username.toLowerCase();
        Store.Account a = new Store.Account();
        a.ukey = inst + ":" + sub;
        a.inst = inst;
        a.username = username == null ? "" : username;
        a.remember = remember;
        a.accessEnc = SecureBox.enc(access);
        a.accessExp = now() + token.optDouble("expires_in", 3000) - 30;
        a.refreshEnc = SecureBox.enc(token.optString("refresh_token", ""));
        Store.Account prev = Store.account();
        if (prev != null && prev.ukey.equals(a.ukey)) a.name = prev.name;
        Store.saveAccount(a);
        cooldownUntil = 0;
    }

    /**
     * The key is "demo:" plus the millisecond clock in base 36 and one or two base-36 characters
     * from 0..1295. No tokens are stored, and fetch and local serve Demo data for it.
     */
    public static void demoAccount() {
        Store.Account a = new Store.Account();
        a.ukey = "demo:" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(RND.nextInt(36 * 36), 36);
        a.inst = "demo";
        a.name = "Teszt Elek";
        a.demo = true;
        a.remember = true;
        Store.saveAccount(a);
    }

    /* -------------------- token -------------------- */
    private static String refresh(Store.Account a) throws KretaError {
        // A refresh token that cannot be decrypted means the login must be redone.
        String refreshTok = SecureBox.dec(a.refreshEnc);
        if (refreshTok == null) throw new KretaError("Lejárt a belépés, jelentkezz be újra", 401, "relogin");
        TokenResp t;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("grant_type", "refresh_token");
            p.put("refresh_token", refreshTok);
            p.put("client_id", Config.clientId());
            t = tokenCall(p);
        } catch (IOException e) {
            throw new KretaError("A KRÉTA nem elérhető", 502, "net", e.getMessage());
        }
        if (!t.ok()) {
            Log.w("DradaTec", "token megújítás: " + t.status + " " + clip(t.json.toString(), 200));
            // Only invalid_grant on 400/401 clears the stored tokens and demands a new login.
            // Every other failure keeps them and reports a temporary error.
            if ((t.status == 400 || t.status == 401) && "invalid_grant".equals(t.json.optString("error"))) {
                a.refreshEnc = null;
                a.accessEnc = null;
                a.accessExp = 0;
                Store.saveAccount(a);
                throw new KretaError("Lejárt a belépés, jelentkezz be újra", 401, "relogin");
            }
            throw new KretaError("A KRÉTA ideiglenesen nem elérhető", 502, "net");
        }
        String access = t.json.optString("access_token");
        a.accessEnc = SecureBox.enc(access);
        a.accessExp = now() + t.json.optDouble("expires_in", 3000) - 30;
        String rt = t.json.optString("refresh_token", "");
        // The refresh token is replaced only when the response contains a new one; otherwise the
        // old one is reused next time.
        if (!rt.isEmpty()) a.refreshEnc = SecureBox.enc(rt);
        Store.saveAccount(a);
        return access;
    }

    /**
     * Uses the stored token when not forced, not past accessExp and decryptable; otherwise it
     * refreshes. fetch sets force on its second attempt after a 401.
     */
    private static String access(Store.Account a, boolean force) throws KretaError {
        if (!force && a.accessExp > now()) {
            String dec = SecureBox.dec(a.accessEnc);
            if (dec != null) return dec;
        }
        return refresh(a);
    }

    /** Háttérszinkronhoz: csak a tokent tartja frissen, szükség esetén megújítja.
     *  false: átmeneti hiba miatt nem sikerült a megújítás. */
    public static boolean keepAlive() {
        // true means nothing more to do: no account, demo, no refresh token, a valid token, a
        // successful refresh, or a relogin error that a retry would not fix. false only for errors
        // that a later retry might resolve.
        synchronized (LOCK) {
            Store.Account a = Store.account();
            if (a == null || a.demo || a.refreshEnc == null) return true;
            if (a.accessExp > now()) return true;
            try {
                refresh(a);
                return true;
            } catch (KretaError e) {
                return e.relogin();
            }
        }
    }

    /**
     * Seconds with a fraction, the same unit as accessExp and fetchedAt.
     */
    static double now() { return System.currentTimeMillis() / 1000.0; }

    private static String clip(String s, int n) {
        return s == null ? "" : (s.length() <= n ? s : s.substring(0, n));
    }

    public static long cooldownLeft() {
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and a past
        // deadline gives 0.
        return Math.max(0, (cooldownUntil - System.currentTimeMillis() + 999) / 1000);
    }

    /* -------------------- lekérés -------------------- */
    /** JSON-tömböt vagy -objektumot ad vissza; minden más esetben üres tömböt. */
    static Object parse(String json) {
        try {
            Object v = new JSONTokener(json).nextValue();
            // Scalars, empty text and malformed input all become an empty array, so callers always
            // get a container.
            return v instanceof JSONArray || v instanceof JSONObject ? v : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static Models.Raw wrap(JSONObject j, boolean stale, boolean cached) {
        // A row without a body is read as "[]", and one without fetchedAt as time 0.
        String body = j.optString("body", "[]");
        return new Models.Raw(parse(body), body, j.optDouble("fetchedAt", 0), stale, cached);
    }

    /** Legfeljebb egyhetes lementett változat tartaléknak, különben a hiba. */
    private static Models.Raw staleOr(JSONObject fallback, KretaError err) throws KretaError {
        // STALE_MAX is seven days. A row without fetchedAt counts as age "now" and is never used.
        if (fallback != null && (now() - fallback.optDouble("fetchedAt", 0)) < Config.STALE_MAX) {
            // Marked both stale and cached so callers can tell an old fallback apart from a fresh
            // cache hit.
            return wrap(fallback, true, true);
        }
        throw err;
    }

    /** Azonnali, hálózat nélküli nézet: a lementett változat; demónál vagy
     *  ha nincs semmi, null. */
    public static Models.Raw cached(String endpoint, Map<String, String> params) {
        // Makes no network call and never sets stale, even for old rows; callers can judge age
        // from fetchedAt.
        Store.Account a = Store.account();
        if (a == null || a.demo) return null;
        JSONObject j = Store.cacheGet(a.ukey, ckey(endpoint, params));
        if (j == null) return null;
        return wrap(j, false, true);
    }

    public static Models.Raw local(String endpoint, Map<String, String> params) {
        Store.Account a = Store.account();
        if (a == null) return null;
        if (a.demo) {
            // Demo data is generated on every call and stamped with the current time.
            String body = Demo.data(a.ukey, endpoint, clean(params)).toString();
            return new Models.Raw(parse(body), body, now(), false, true);
        }
        return cached(endpoint, params);
    }

    private static Map<String, String> clean(Map<String, String> params) {
        // Keeps only datumTol and datumIg and drops null values. The sorted TreeMap makes the
        // cache key and query string independent of the caller's map order.
        Map<String, String> p = new TreeMap<>();
        if (params != null) {
            for (String k : new String[] { "datumTol", "datumIg" }) {
                if (params.get(k) != null) p.put(k, params.get(k));
            }
        }
        return p;
    }

    private static String ckey(String endpoint, Map<String, String> params) {
        Map<String, String> p = clean(params);
        // No dates give the bare endpoint name, so undated requests share one cache row per
        // account.
        return p.isEmpty() ? endpoint : endpoint + "?" + Http.form(p);
    }

    /** Lekérés sorrendje: friss cache → hálózat → elavult tartalék. */
    public static Models.Raw fetch(String endpoint, Map<String, String> params, boolean fresh)
            throws KretaError {
        String path = Config.ENDPOINTS.get(endpoint);
        // Unknown endpoints fail before the account is even checked.
        if (path == null) throw new KretaError("Ismeretlen végpont", 404, "nf");
        Store.Account a = Store.account();
        if (a == null) throw new KretaError("Nem vagy belépve", 401, "relogin");
        Map<String, String> p = clean(params);

        if (a.demo) {
            String body = Demo.data(a.ukey, endpoint, p).toString();
            // Demo results bypass both cache and network and are reported as neither stale nor
            // cached.
            return new Models.Raw(parse(body), body, now(), false, false);
        }

        String ck = ckey(endpoint, p);
        JSONObject cached = Store.cacheGet(a.ukey, ck);
        if (cached != null) {
            double age = now() - cached.optDouble("fetchedAt", 0);
            Long ttl = Config.CACHE_TTL.get(endpoint);
            // A cached row is served while younger than the endpoint's TTL, or 600 s by default.
            // With fresh set, it must also be under FORCE_MIN_AGE. For example, with a 600 s TTL, a
            // 120 s old row is served normally but refetched when fresh is true.
            if (age < (ttl == null ? 600 : ttl) && !(fresh && age >= Config.FORCE_MIN_AGE)) {
                return wrap(cached, false, true);
            }
        }
        // Checked after the cache lookup, so a young cache row is still served during a cooldown.
        if (cooldownUntil > System.currentTimeMillis()) {
            return staleOr(cached,
                    new KretaError("A KRÉTA lassít minket, próbáld később", 429, "cooldown"));
        }
        // The institute code fills the {inst} slot of the API base, and the query uses the same
        // cleaned dates as the cache key.
        String url = Config.value("api").replace("{inst}", a.inst) + path +
                (p.isEmpty() ? "" : "?" + Http.form(p));

        Http.Resp r;
        synchronized (LOCK) {
            // egy más szál közben megtöltötte az azonos cache-sort?
            JSONObject latest = Store.cacheGet(a.ukey, ck);
            // Only a row newer than the one read before taking the lock counts as filled by
            // another thread. If cached was null, any row with a positive fetchedAt wins.
            if (latest != null && latest.optDouble("fetchedAt", 0) > (cached != null ? cached.optDouble("fetchedAt", 0) : 0)) {
                return wrap(latest, false, true);
            }
            // Enforces 1100 ms plus 0–499 ms of jitter after the previous call. For example, a
            // call 400 ms ago with jitter 200 sleeps 900 ms. After an interrupt the flag is
            // restored and the request goes ahead.
            long wait = lastCall + 1100 + RND.nextInt(500) - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            r = null;
            // The first attempt uses the stored token; a 401 triggers one retry with a forced
            // refresh. A second 401 leaves the loop and is handled below.
            for (int attempt = 1; attempt <= 2; attempt++) {
                String access;
                try {
                    access = access(a, attempt == 2);
                    Map<String, String> headers = new LinkedHashMap<>();
                    headers.put("Authorization", "Bearer " + access);
                    headers.put("User-Agent", Config.ua());
                    headers.put("Accept", "application/json");
                    r = Http.send("GET", url, headers, null, 15_000);
                    lastCall = System.currentTimeMillis();
                } catch (IOException e) {
                    Log.w("DradaTec", endpoint + ": hálózati hiba: " + e);
                    return staleOr(cached,
                            new KretaError("A KRÉTA nem elérhető", 502, "net", e.getMessage()));
                } catch (KretaError e) {
                    // Cached data cannot fix a broken login, so relogin errors bypass the stale
                    // fallback.
                    if (e.relogin()) throw e;
                    return staleOr(cached, e);
                }
                if (r.status == 401 && attempt == 1) continue;
                break;
            }
        }

        // Both statuses start a cooldown of COOLDOWN_429 seconds that applies to every later
        // fetch.
        if (r.status == 429 || r.status == 403) {
            cooldownUntil = System.currentTimeMillis() + Config.COOLDOWN_429 * 1000;
            Log.w("DradaTec", endpoint + ": " + r.status + ", 300 mp szünet");
            return staleOr(cached,
                    new KretaError("A KRÉTA lassít minket, próbáld később", 429, "cooldown"));
        }
        // Reached only when the forced-refresh retry also got 401, so it is reported as a
        // temporary server error rather than a relogin.
        if (r.status == 401) {
            return staleOr(cached, new KretaError("A KRÉTA ideiglenesen nem elérhető", 502, "kreta"));
        }
        if (!r.ok()) {
            return staleOr(cached, new KretaError(
                    "A KRÉTA " + r.status + " hibát adott (" + endpoint + ")", 502, "kreta",
                    clip(r.body, 200)));
        }
        // An empty success body is cached as "[]" so it parses to an empty array.
        String body = r.body.isEmpty() ? "[]" : r.body;
        Object data;
        try {
            // Only a JSON array or object is stored; anything else leaves the previous cache row
            // untouched and falls back to it.
            Object v = new JSONTokener(body).nextValue();
            if (!(v instanceof JSONArray) && !(v instanceof JSONObject))
                throw new Exception("nem JSON");
            data = v;
        } catch (Exception e) {
            return staleOr(cached, new KretaError("A KRÉTA érvénytelen választ adott", 502, "kreta"));
        }
        // The returned result uses the time given back by Store.cachePut as its fetchedAt.
        double fetchedAt = Store.cachePut(a.ukey, ck, body);
        return new Models.Raw(data, body, fetchedAt, false, false);
    }
}
