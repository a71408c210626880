// Replacement of the salary base library: status codes of a pay hold bill.
package kd.swc.hsbp.common.enums;

/**
 * Status of a pay hold bill (hsas_onholdbill.status, an int column). 2 stopped, 3 waiting for
 * release and 4 terminated block a salary file; saved and released holds do not.
 */
public enum OnHoldStatusEnum {

    /** Saved, not in force yet. */
    STATUS_SAVE(1),
    /** Released. */
    STATUS_RELEASE(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
