package kd.swc.hscs.common.enums;

/**
 * Steps of a calculation run, stored in hsas_caloperation.optype.
 */
public enum OperationTypeEnum {

    /** Expanding the calculation into batches. */
    EXPAND("1"),
    /** Parsing and compiling the formulas. */
    ANALYSIS("2"),
    /** Fetching the input data (the spelling follows the callers). */
    FECTHDATA("3"),
    /** Running the formulas. */
    CALCULATE("4"),
    /** Saving the results. */
    SAVE("5");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
