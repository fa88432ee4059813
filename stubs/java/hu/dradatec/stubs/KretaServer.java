package hu.dradatec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the e-diary sign-in server and data server (and the app's update feed), for the tests;
 * the real ones can't be had here. It binds to 127.0.0.1 and serves:
 * <ul>
 * <li>GET /connect/authorize: signs the data file's pupil in at once and redirects to
 *     redirect_uri?code=..&amp;state=.. (PKCE S256);</li>
 * <li>POST /connect/token: grant_type authorization_code (code + code_verifier) or refresh_token;</li>
 * <li>GET /ellenorzo/V3/Sajat/...: the seven data endpoints, from the data file, for a valid
 *     Bearer token (the file's conventions are in its "_about" field);</li>
 * <li>GET /updates/&lt;file&gt;: files of the updates folder, when one is given.</li>
 * </ul>
 * The tests point the app here by its settings idp, api and updateUrl.
 */
public final class KretaServer {

    /** Endpoint name of the data file → path under /ellenorzo/V3/, as the app's Config has them. */
    private static final Map<String, String> PATHS = new HashMap<>();
    static {
        PATHS.put("Sajat/TanuloAdatlap", "tanulo");
        PATHS.put("Sajat/Ertekelesek", "jegyek");
        PATHS.put("Sajat/OrarendElemek", "orarend");
        PATHS.put("Sajat/Mulasztasok", "mulasztasok");
        PATHS.put("Sajat/HaziFeladatok", "hazi");
        PATHS.put("Sajat/BejelentettSzamonkeresek", "szamonkeres");
        PATHS.put("Sajat/Feljegyzesek", "feljegyzesek");
    }

    /** The date each endpoint's records are filtered on by datumTol/datumIg: the first present
     *  of these fields (the date Norm reads for that record). */
    private static final Map<String, String[]> DATE_FIELDS = new HashMap<>();
    static {
        DATE_FIELDS.put("jegyek", new String[] {"KeszitesDatuma", "RogzitesDatuma"});
        DATE_FIELDS.put("orarend", new String[] {"KezdetIdopont"});
        DATE_FIELDS.put("mulasztasok", new String[] {"Datum"});
        DATE_FIELDS.put("hazi", new String[] {"HataridoDatuma"});
        DATE_FIELDS.put("szamonkeres", new String[] {"Datum"});
        DATE_FIELDS.put("feljegyzesek", new String[] {"FeljegyzesDatuma", "Datum"});
    }

    private final SecureRandom rnd = new SecureRandom();
    private final byte[] signKey = new byte[32];
    private final File dataFile;
    private final File updatesDir;
    private HttpServer http;
    private ExecutorService pool;

    private static final class Grant {
        final String challenge, redirectUri;
        Grant(String challenge, String redirectUri) {
            this.challenge = challenge;
            this.redirectUri = redirectUri;
        }
    }

    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    /** access token → expiry in ms */
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refresh = new ConcurrentHashMap<>();
    private final AtomicInteger throttle = new AtomicInteger();
    private final AtomicInteger apiCalls = new AtomicInteger();
    private volatile Integer expiresIn;

    private KretaServer(File dataFile, File updatesDir) {
        this.dataFile = dataFile;
        this.updatesDir = updatesDir;
        rnd.nextBytes(signKey);
    }

    /** Starts on 127.0.0.1:port (0 = a free port); updatesDir may be null (no update feed). */
    public static KretaServer start(int port, File dataFile, File updatesDir) throws IOException {
        KretaServer s = new KretaServer(dataFile, updatesDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** http://127.0.0.1:PORT, the value of the app's idp setting. */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Lifetime in seconds of the tokens issued from now on (overrides the data file's). */
    public void expiresIn(int seconds) { expiresIn = seconds; }

    /** Every access token issued so far stops being accepted (the API answers 401). */
    public void expireAccessTokens() { access.clear(); }

    /** Every refresh token issued so far stops being accepted (the token call answers invalid_grant). */
    public void revokeRefreshTokens() { refresh.clear(); }

    /** The next n data requests are answered 429. */
    public void throttle(int n) { throttle.set(n); }

    /** Data requests received so far, whatever their answer. */
    public int apiCalls() { return apiCalls.get(); }

    /* -------------------- dispatch -------------------- */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/connect/authorize") && method.equals("GET")) authorize(ex);
            else if (path.equals("/connect/token") && method.equals("POST")) token(ex);
            else if (path.startsWith("/ellenorzo/V3/") && method.equals("GET")) api(ex, path.substring(14));
            else if (path.startsWith("/updates/") && method.equals("GET")) update(ex, path.substring(9));
            else send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String b64url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String random(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b64url(b);
    }

    private JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /* -------------------- sign-in -------------------- */

    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String redirect = q.getOrDefault("redirect_uri", "");
        String challenge = q.getOrDefault("code_challenge", "");
        if (!"code".equals(q.get("response_type")) || redirect.isEmpty() || challenge.isEmpty()
                || !"S256".equals(q.get("code_challenge_method"))) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = random(32);
        codes.put(code, new Grant(challenge, redirect));
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", to);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = f.getOrDefault("grant_type", "");
        boolean ok;
        if (grant.equals("authorization_code")) {
            // The code is used up even when the rest of the exchange fails.
            Grant g = codes.remove(f.getOrDefault("code", ""));
            String verifier = f.getOrDefault("code_verifier", "");
            String redirect = f.get("redirect_uri");
            ok = g != null && !verifier.isEmpty()
                    && b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))
                            .equals(g.challenge)
                    && (redirect == null || redirect.equals(g.redirectUri));
        } else if (grant.equals("refresh_token")) {
            // Single use: a successful refresh hands out a new refresh token in place of this one.
            ok = refresh.remove(f.getOrDefault("refresh_token", "")) != null;
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (!ok) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        JSONObject d = data();
        int life = expiresIn != null ? expiresIn : d.optInt("expiresIn", 3600);
        long exp = System.currentTimeMillis() + life * 1000L;
        JSONObject claims = new JSONObject()
                .put("kreta:institute_code", d.optString("institute"))
                .put("sub", d.optString("userId"))
                .put("exp", exp / 1000)
                .put("jti", random(12));
        String unsigned = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64url(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signKey, "HmacSHA256"));
        String jwt = unsigned + "." + b64url(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        String rt = random(32);
        access.put(jwt, exp);
        refresh.put(rt, true);
        send(ex, 200, "application/json", new JSONObject()
                .put("access_token", jwt)
                .put("refresh_token", rt)
                .put("expires_in", life)
                .put("token_type", "Bearer").toString());
    }

    /* -------------------- data -------------------- */

    private void api(HttpExchange ex, String path) throws Exception {
        apiCalls.incrementAndGet();
        String name = PATHS.get(path);
        if (name == null) {
            send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
            return;
        }
        // A throttle in force answers 429 before anything else, as a rate limit in front would.
        if (throttle.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            send(ex, 429, "application/json", "{\"error\":\"too_many_requests\"}");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String tok = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        Long exp = access.get(tok);
        if (exp == null || exp <= System.currentTimeMillis()) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        LocalDate from = date(q.get("datumTol"));
        LocalDate to = date(q.get("datumIg"));
        JSONObject d = data();
        Object v = d.opt(name);
        if (!(v instanceof JSONArray)) {
            send(ex, 200, "application/json; charset=utf-8", v != null ? v.toString() : name.equals("tanulo") ? "{}" : "[]");
            return;
        }
        LocalDate week = date(d.optString("week", null));
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        JSONArray src = (JSONArray) v;
        JSONArray out = new JSONArray();
        if (name.equals("orarend") && week != null) {
            // The file's week is the timetable of every week: it is repeated onto each week the
            // request touches (the current week when no range is given).
            LocalDate m0 = from == null ? monday : from.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate m1 = to == null ? m0 : to.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            for (LocalDate m = m0; !m.isAfter(m1); m = m.plusWeeks(1)) {
                long days = ChronoUnit.DAYS.between(week, m);
                for (int i = 0; i < src.length(); i++) {
                    JSONObject o = shifted(src.optJSONObject(i), days);
                    if (o == null) continue;
                    // Each lesson is its own record, so its Uid carries its date.
                    LocalDate day = date(o.optString("KezdetIdopont", ""));
                    if (day != null) o.put("Uid", o.optString("Uid") + "_" + day.toString().replace("-", ""));
                    if (within(o, name, from, to)) out.put(o);
                }
            }
        } else {
            // Every other dated record moves by whole weeks so that the file's week is this week.
            long days = week == null ? 0 : ChronoUnit.DAYS.between(week, monday);
            for (int i = 0; i < src.length(); i++) {
                JSONObject o = shifted(src.optJSONObject(i), days);
                if (o != null && within(o, name, from, to)) out.put(o);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString());
    }

    /** The leading yyyy-MM-dd of s, or null. */
    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s.substring(0, 10));
        } catch (Exception e) {
            return null;
        }
    }

    /** A copy of o with every top-level value that starts with a yyyy-MM-dd date moved by days. */
    private static JSONObject shifted(JSONObject o, long days) throws Exception {
        if (o == null) return null;
        JSONObject c = new JSONObject(o.toString());
        JSONArray names = c.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String k = names.getString(i);
            Object v = c.get(k);
            if (!(v instanceof String) || !((String) v).matches("\\d{4}-\\d{2}-\\d{2}.*")) continue;
            LocalDate dt = date((String) v);
            if (dt != null) c.put(k, dt.plusDays(days) + ((String) v).substring(10));
        }
        return c;
    }

    /** Whether the record's date lies in [from, to] (whole days); undated records always do. */
    private static boolean within(JSONObject o, String name, LocalDate from, LocalDate to) {
        LocalDate dt = null;
        for (String f : DATE_FIELDS.get(name)) {
            dt = date(o.optString(f, ""));
            if (dt != null) break;
        }
        if (dt == null) return true;
        return (from == null || !dt.isBefore(from)) && (to == null || !dt.isAfter(to));
    }

    /* -------------------- update feed -------------------- */

    private void update(HttpExchange ex, String name) throws IOException {
        File f = updatesDir == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                ? null : new File(updatesDir, name);
        if (f == null || !f.isFile()) {
            send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
            return;
        }
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }
}
