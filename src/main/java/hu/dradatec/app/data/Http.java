package hu.dradatec.app.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Egyszerű HTTP-kérés HttpURLConnection-nel. */
public final class Http {
    private Http() {}

    public static final class Resp {
        public final int status;
        /** Never null; the error body for statuses of 400 and above. */
        public final String body;
        Resp(int status, String body) {
            this.status = status;
            this.body = body;
        }
        public boolean ok() { return status >= 200 && status < 300; }
    }

    /** URL-kódolás UTF-8-ban (szóköz → +). */
    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** k=v&k2=v2 a map sorrendjében, kódolva. */
    public static String form(Map<String, String> params) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return b.toString();
    }

    /**
     * Minden HTTP-státuszra Resp-et ad (a hibás válasz törzsével); IOException csak hálózati
     * hibánál.
     */
    public static Resp send(String method, String url, Map<String, String> headers,
                            String bodyOrNull, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            // Set first, so a Content-Type among the caller's headers wins.
            if (bodyOrNull != null) c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            }
            if (bodyOrNull != null) {
                byte[] out = bodyOrNull.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }
            int status = c.getResponseCode();
            // From 400 up the body is in the error stream, which is null when the server sent none.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Resp(status, read(in));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1; ) b.write(buf, 0, n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
