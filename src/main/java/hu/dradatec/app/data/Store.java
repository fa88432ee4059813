package hu.dradatec.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fiókonkénti tárolás SQLite-ban: fiókok (titkosított tokenekkel), beállítások, kipipált házik
 * és a lementett API-válaszok. Bármely szálról hívható.
 */
public final class Store {
    private Store() {}

    public static final class Account {
        /** „intézmény:azonosító” vagy „demo:…” */
        public String ukey;
        public String inst = "";
        public String username = "";
        public String name = "";
        public boolean remember;
        public boolean demo;
        /** SecureBox-titkosított tokenek; null, ha nincs. */
        public String accessEnc, refreshEnc;
        /** Unix másodperc. */
        public double accessExp;
    }

    private static final String[] COLS = {"ukey", "inst", "username", "name", "remember", "demo",
            "access_enc", "refresh_enc", "access_exp"};

    private static final class Db extends SQLiteOpenHelper {
        Db(Context c) { super(c, "store.db", null, 1); }

        @Override public void onCreate(SQLiteDatabase db) {
            // prefs and hw_done live in the account row, so deleting the row deletes them too.
            db.execSQL("CREATE TABLE account (ukey TEXT PRIMARY KEY, inst TEXT, username TEXT, name TEXT,"
                    + " remember INTEGER, demo INTEGER, access_enc TEXT, refresh_enc TEXT, access_exp REAL,"
                    + " cur INTEGER NOT NULL DEFAULT 0, prefs TEXT, hw_done TEXT)");
            db.execSQL("CREATE TABLE cache (ukey TEXT NOT NULL, k TEXT NOT NULL, body TEXT NOT NULL,"
                    + " fetched_at REAL NOT NULL, PRIMARY KEY (ukey, k))");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}
    }

    private static volatile Db db;
    private static volatile Context app;
    private static volatile Account current;

    /** Megnyitja az adatbázist és visszatölti a bejelentkezett fiókot. */
    public static synchronized void init(Context ctx) {
        app = ctx.getApplicationContext();
        if (db != null) db.close();
        db = new Db(app);
        current = null;
        try (Cursor c = db.getReadableDatabase().query("account", COLS, "cur = 1",
                null, null, null, null)) {
            if (c.moveToFirst()) current = read(c);
        }
    }

    /** A bejelentkezett fiók, vagy null. */
    public static Account account() { return current; }

    private static Account read(Cursor c) {
        Account a = new Account();
        a.ukey = c.getString(0);
        a.inst = c.getString(1);
        a.username = c.getString(2);
        a.name = c.getString(3);
        a.remember = c.getInt(4) != 0;
        a.demo = c.getInt(5) != 0;
        a.accessEnc = c.getString(6);
        a.refreshEnc = c.getString(7);
        a.accessExp = c.getDouble(8);
        return a;
    }

    /** Elmenti a fiókot, és ez lesz a bejelentkezett. */
    public static synchronized void saveAccount(Account a) {
        ContentValues v = new ContentValues();
        v.put("ukey", a.ukey);
        v.put("inst", a.inst);
        v.put("username", a.username);
        v.put("name", a.name);
        v.put("remember", a.remember ? 1 : 0);
        v.put("demo", a.demo ? 1 : 0);
        v.put("access_enc", a.accessEnc);
        v.put("refresh_enc", a.refreshEnc);
        v.put("access_exp", a.accessExp);
        v.put("cur", 1);
        SQLiteDatabase w = db.getWritableDatabase();
        w.beginTransaction();
        try {
            ContentValues off = new ContentValues();
            off.put("cur", 0);
            w.update("account", off, null, null);
            // An update keeps the row's prefs and hw_done, so logging in again finds them.
            if (w.update("account", v, "ukey = ?", new String[]{a.ukey}) == 0) w.insert("account", null, v);
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
        current = a;
    }

    /**
     * Kilépés: a tokenek és a letöltött adatok törlődnek, a beállítások és a pipák maradnak;
     * teszt fióknál a fiók minden adata törlődik.
     */
    public static synchronized void logout() {
        Account a = current;
        if (a == null) return;
        current = null;
        String[] k = {a.ukey};
        SQLiteDatabase w = db.getWritableDatabase();
        w.beginTransaction();
        try {
            w.delete("cache", "ukey = ?", k);
            if (a.demo) {
                w.delete("account", "ukey = ?", k);
            } else {
                ContentValues v = new ContentValues();
                v.putNull("access_enc");
                v.putNull("refresh_enc");
                v.put("access_exp", 0);
                v.put("cur", 0);
                w.update("account", v, "ukey = ?", k);
            }
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
        // Watcher's saved state holds ids and states taken from the downloaded data.
        watch().edit().clear().apply();
    }

    /** Minden fiók és minden mentett adat törlése. */
    public static synchronized void deleteAll() {
        current = null;
        SQLiteDatabase w = db.getWritableDatabase();
        w.beginTransaction();
        try {
            w.delete("account", null, null);
            w.delete("cache", null, null);
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
        watch().edit().clear().apply();
    }

    private static SharedPreferences watch() {
        return app.getSharedPreferences("watch", Context.MODE_PRIVATE);
    }

    private static String text(String sql, String... args) {
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A fiók beállításai; ha nincs mentve, az alapértelmezettek. */
    public static Prefs loadPrefs(String ukey) {
        String s = text("SELECT prefs FROM account WHERE ukey = ?", ukey);
        try {
            return Prefs.fromJson(s == null ? null : new JSONObject(s));
        } catch (Exception e) {
            return new Prefs();
        }
    }

    /** Only an existing account row is updated, so a late save cannot revive a deleted account. */
    public static void savePrefs(String ukey, Prefs p) {
        ContentValues v = new ContentValues();
        v.put("prefs", p.toJson().toString());
        db.getWritableDatabase().update("account", v, "ukey = ?", new String[]{ukey});
    }

    /** A kipipált szerveres házik azonosítói. */
    public static Set<String> hwDone(String ukey) {
        Set<String> out = new TreeSet<>();
        String s = text("SELECT hw_done FROM account WHERE ukey = ?", ukey);
        if (s == null) return out;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void saveHwDone(String ukey, Set<String> ids) {
        ContentValues v = new ContentValues();
        v.put("hw_done", new JSONArray(ids).toString());
        db.getWritableDatabase().update("account", v, "ukey = ?", new String[]{ukey});
    }

    /** Lementett válasz: {"body": …, "fetchedAt": unix mp}, vagy null. */
    public static JSONObject cacheGet(String ukey, String key) {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT body, fetched_at FROM cache WHERE ukey = ? AND k = ?", new String[]{ukey, key})) {
            if (!c.moveToFirst()) return null;
            return new JSONObject().put("body", c.getString(0)).put("fetchedAt", c.getDouble(1));
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Elmenti a választ; a visszaadott időbélyeg (unix mp) került mellé. */
    public static synchronized double cachePut(String ukey, String key, String body) {
        double at = System.currentTimeMillis() / 1000.0;
        ContentValues v = new ContentValues();
        v.put("ukey", ukey);
        v.put("k", key);
        v.put("body", body);
        v.put("fetched_at", at);
        db.getWritableDatabase().insertWithOnConflict("cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        return at;
    }
}
