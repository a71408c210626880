// Stand-in of the host platform API: business error carrying a message for the user.
package kd.bos.exception;

/**
 * Business error with a message meant for the user.
 */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
