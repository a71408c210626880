// Replacement of the salary base library: calculation state codes of a calculation table.
package kd.swc.hsbp.common.enums;

/**
 * Calculation state of a calculation table (hsas_caltable.calstate; "2" is written once
 * calculated).
 */
public enum CalStateEnum {

    /** Not calculated yet. */
    UNCAL("1");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
