// Replacement of the salary base library: shared constants (the database route).
package kd.swc.hsbp.common.constants;

/**
 * Constants shared by the salary applications.
 */
public final class SWCConstants {

    /** Database route of the salary applications (the name follows the callers). */
    public static final String SWC_ROUETE = "swc";

    private SWCConstants() {
    }
}
