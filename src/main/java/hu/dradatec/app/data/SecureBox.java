/*
 * Encrypts and decrypts short strings with an AES-256 GCM key that lives in the Android Keystore
 * under a fixed alias, and is created on first use by key(). enc and dec share that key and one
 * byte layout: a length byte, then the IV, then the cipher output, all as one NO_WRAP Base64
 * string. Both return null for null or empty input and for any exception, so callers see a single
 * failure value.
 */
package hu.dradatec.app.data;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Eszközhöz kötött titkosítás. Az AES-GCM kulcs az Android Keystore-ban él;
 * a kimenet: IV-hossz (1 bájt) + IV + rejtjelezett adat, Base64-ben.
 */
public final class SecureBox {
    private static final String STORE = "AndroidKeyStore";
    private static final String ALIAS = "dradatec_tokens";

    private SecureBox() {}

    /**
     * Loads the Keystore and returns the key stored under the alias, or generates one if none
     * exists. Being synchronized, two first callers cannot both reach the generation step. The key
     * is limited to GCM with no padding, which matches the transformation that enc and dec
     * request.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return g.generateKey();
    }

    /** Titkosít; üres bemenetre vagy hibára null. */
    public static String enc(String plain) {
        if (plain == null || plain.isEmpty()) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key());
            // The Keystore picks a fresh random IV at init, so it is read back here and stored
            // with the output; dec cannot decrypt without it.
            byte[] iv = c.getIV();
            byte[] data = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout example: a 12-byte IV and 20 bytes of cipher output give a 33-byte buffer
            // whose first byte holds 12.
            ByteBuffer b = ByteBuffer.allocate(1 + iv.length + data.length);
            b.put((byte) iv.length).put(iv).put(data);
            return Base64.encodeToString(b.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("DradaTec", "titkosítás", e);
            return null;
        }
    }

    public static String dec(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.decode(token, Base64.NO_WRAP));
            // The mask makes the length byte read as 0 to 255 rather than a negative count. A
            // token too short for the stated length makes a get throw, which the catch turns into
            // null.
            byte[] iv = new byte[b.get() & 0xFF];
            b.get(iv);
            byte[] data = new byte[b.remaining()];
            b.get(data);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting. A wrong key, a wrong
            // IV or altered data makes doFinal throw, and null is returned.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
