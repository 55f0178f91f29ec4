package rings.uwity.show.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs a response's "data" text for ResponseVerifyInterceptor: the lowercase hex SHA-256 of the
 * UTF-8 bytes of the text followed by a fixed salt. The backend replacement
 * (stubs/backend/BackendServer) signs its answers the same way, so the two must stay equal.
 */
public final class SignatureUtils {
    private static final String SALT = "#rings.uwity.show";

    private SignatureUtils() {
    }

    /** The signature of data; a null data counts as empty. */
    public static String sign(String data) {
        String text = (data == null ? "" : data) + SALT;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
