// Replacement of the salary base library: calculation status codes of one table run.
package kd.swc.hsbp.common.enums;

/**
 * Outcome of calculating one table (CalRecordVO.calStatus; "2" is written on failure).
 */
public enum CalStatusEnum {

    /** Calculated successfully. */
    SUCCESS("1");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
