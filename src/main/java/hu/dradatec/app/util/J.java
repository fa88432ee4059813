/*
 * Null-tolerant readers over org.json objects. When the object or key is missing or the value has
 * another type, they return "", null, false or an empty array instead of throwing. str renders any
 * present value with String.valueOf, so numbers and nested objects come back as text. first and
 * truthy follow the same missing-value rules.
 */
package hu.dradatec.app.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** Biztonságos JSON-olvasók hiányos válaszokhoz (null/eltérő típusok). */
public final class J {
    private J() {}

    public static String str(JSONObject o, String key) {
        if (o == null) return "";
        Object v = o.opt(key);
        // JSONObject.NULL is treated the same as a missing key.
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    public static JSONObject obj(JSONObject o, String key) {
        if (o == null) return null;
        Object v = o.opt(key);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    public static boolean truthy(JSONObject o, String key) {
        if (o == null) return false;
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) return false;
        if (v instanceof Boolean) return (Boolean) v;
        // A number is true when nonzero. Any other value counts as true when its text is
        // non-empty, so the string "false" or "0" is true.
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return !String.valueOf(v).isEmpty();
    }

    public static Double num(JSONObject o, String key) {
        if (o == null) return null;
        Object v = o.opt(key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    /** Az első nem-üres sztring a felsorolt kulcsok közül. */
    public static String first(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /** Sorozat biztonságos kinyerése (hiányzó/eltérő típus → üres lista). */
    public static JSONArray arr(Object v) {
        // When v is not an array, a new empty array is returned on each call, so adding to it
        // changes nothing in the source.
        return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
    }
}
