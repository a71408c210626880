// Stand-in of the host platform API: reversible encoding of stored values.
package kd.bos.encrypt;

/**
 * Encodes values before they are stored, and decodes them back.
 */
public interface Encrypter {

    String encode(String plain);

    /** Reverses {@link #encode}. */
    String decode(String encoded);
}
