// Replacement of the salary base library: salary slip release state codes.
package kd.swc.hsbp.common.enums;

/**
 * Salary slip release state of a calculation table (hsas_caltable.salarystatus). The codes equal
 * the detail statuses SaveCalSalarySlipRecord writes for them: 2 released, 4 recovered, 5 release
 * failed.
 */
public enum ReleaseStateEnum {

    /** Released. */
    RELEASED("2"),
    /** Recovered (withdrawn). */
    RECOVERED("4"),
    /** Release failed. */
    RELEASEFAILED("5");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
