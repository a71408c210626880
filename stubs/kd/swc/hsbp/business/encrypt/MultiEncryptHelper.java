// Replacement of the salary base library: reversible encoding of salary slip data with a per-record key.
package kd.swc.hsbp.business.encrypt;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Encryption level "1": a random key per release record, bound to the person and the salary file of each slip.
 */
public class MultiEncryptHelper {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new random key (Base64 of 16 bytes). */
    public static String getSecretKeyData(String encryptType) throws Exception {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    public static String encode(String encryptType, long personId, long salaryFileId, String plain, String secretKey)
        throws Exception {
        return SystemEncryptHelper.encodeWith(key(personId, salaryFileId, secretKey), plain);
    }

    private static String key(long personId, long salaryFileId, String secretKey) {
        if (secretKey == null || secretKey.isEmpty()) {
            throw new IllegalArgumentException("no secret key for encryption level 1");
        }
        return secretKey + ":" + personId + ":" + salaryFileId;
    }
}
