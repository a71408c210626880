// Stand-in of the host platform API: the logger interface the plug-in writes to.
package kd.bos.logging;

/**
 * Logger obtained from {@link LogFactory}.
 */
public interface Log {

    void info(String message);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    /** Logs the message with the args filled into its "{}" marks (args left over are appended). */
    void error(String format, Object... args);
}
