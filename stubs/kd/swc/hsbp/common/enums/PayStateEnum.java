// Replacement of the salary base library: payment state codes of a calculation table.
package kd.swc.hsbp.common.enums;

/**
 * Payment state of a calculation table (hsas_caltable.paystate).
 */
public enum PayStateEnum {

    /** No payment created yet. */
    UNCREATE("1");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
