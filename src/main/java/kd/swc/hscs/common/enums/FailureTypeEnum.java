package kd.swc.hscs.common.enums;

/**
 * Failure types of a calculation table, stored in hsas_caldetail.failtype.
 */
public enum FailureTypeEnum {

    /** The formulas could not be parsed or compiled. */
    ANALYSIS_FAIL("1"),
    /** The input data could not be fetched. */
    FETCHDATA_FAIL("2"),
    /** The calculation itself failed. */
    CAL_FAIL("3"),
    /** The results could not be saved. */
    SAVE_FAIL("4");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
