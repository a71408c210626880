// Stand-in of the host platform API: the exception type scheduled tasks may throw.
package kd.bos.exception;

/**
 * Platform exception named in the throws clause of scheduled tasks.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
