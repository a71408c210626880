// Stand-in of the host platform API: the encrypter, a reversible "ENC:" + Base64 encoding.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Hands out the one encrypter: {@code encode} gives "ENC:" followed by the Base64 of the UTF-8
 * text; {@code decode} reverses it and returns text without the prefix unchanged. Null stays null.
 */
public final class EncrypterFactory {

    private static final String PREFIX = "ENC:";

    private static final Encrypter ENCRYPTER = new Encrypter() {

        @Override
        public String encode(String plain) {
            if (plain == null) {
                return null;
            }
            byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
            return PREFIX + Base64.getEncoder().encodeToString(bytes);
        }

        @Override
        public String decode(String encoded) {
            if (encoded == null || !encoded.startsWith(PREFIX)) {
                return encoded;
            }
            byte[] bytes = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
            return new String(bytes, StandardCharsets.UTF_8);
        }
    };

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }
}
