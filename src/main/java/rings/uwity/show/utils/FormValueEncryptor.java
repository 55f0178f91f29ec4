package rings.uwity.show.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts one form value for EncryptRequestInterceptor: AES/ECB/PKCS5Padding with a fixed
 * 16-byte key, then Base64 (standard alphabet, padded, no line breaks). The backend replacement
 * (stubs/backend/BackendServer) decrypts with the same key, so the two must stay equal.
 */
public final class FormValueEncryptor {
    private static final String KEY = "RingShowFormKey1";

    private FormValueEncryptor() {
    }

    /** The encrypted value; a null value counts as empty. On a cipher failure the value is sent as it is. */
    public static String encrypt(String value) {
        String plain = value == null ? "" : value;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return plain;
        }
    }
}
