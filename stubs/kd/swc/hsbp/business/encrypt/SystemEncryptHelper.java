// Replacement of the salary base library: reversible encoding of salary slip data with the system key.
package kd.swc.hsbp.business.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes text with AES under the system key (encryption level "0"); the result is Base64.
 */
public class SystemEncryptHelper {
    private static final String SYSTEM_KEY = "swc-system-key";

    public static String encode(String encryptType, String plain) throws Exception {
        return encodeWith(SYSTEM_KEY, plain);
    }

    /** AES under the first 16 bytes of the SHA-256 of the key text, as Base64. */
    static String encodeWith(String key, String plain) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("no encryption key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
