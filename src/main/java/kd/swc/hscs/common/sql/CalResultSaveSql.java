package kd.swc.hscs.common.sql;

/*
 * Columns written here (entity property in brackets; the entity model must declare them):
 *   T_HSAS_CALTABLEENTRY     (hsas_caltableentry, entry of hsas_caltable)
 *       key:  FID (= calculation table id), FSALARYITEMID (salaryitem)
 *       set:  FTEXTVALUE (textvalue), FNUMVALUE (numvalue), FDATEVALUE (datevalue),
 *             FCALAMOUNTVALUE (calamountvalue), FCALAMOUNTVALUE_ENP (calamountvalue_enp),
 *             FORIAMOUNTVALUE (oriamountvalue), FORIAMOUNTVALUE_ENP (oriamountvalue_enp),
 *             FISNULL (isnull, "0"/"1"), FPRORATION (proration, decimal share of the period)
 *   T_HSAS_ITEMPRORATEDETAIL (hsas_itemproratedetail)
 *       key:  FID (= item proration detail id)
 *       set:  FTEXTVALUE, FNUMVALUE, FDATEVALUE, FCALAMOUNTVALUE, FCALAMOUNTVALUE_ENP,
 *             FORIAMOUNTVALUE, FORIAMOUNTVALUE_ENP, FPRORATION (same properties as above)
 * FISITEMPRORATION is a "0"/"1" flag and is not the proration value, so it is not written here.
 */

/**
 * UPDATE statements that store calculated item values. The placeholders follow the parameter
 * arrays built by FormulaCalRecord: saveType 0 updates a calculation table entry keyed by
 * (calculation table id, salary item id), saveType 1 an item proration detail keyed by its id.
 */
public final class CalResultSaveSql {

    private static final String ENTRY_TABLE = "T_HSAS_CALTABLEENTRY";
    private static final String DETAIL_TABLE = "T_HSAS_ITEMPRORATEDETAIL";
    private static final String ENTRY_KEY = " WHERE FID = ? AND FSALARYITEMID = ?";
    private static final String DETAIL_KEY = " WHERE FID = ?";

    private CalResultSaveSql() {
    }

    /** Parameters: text value, then the key. */
    public static String updateTextSql(int saveType) {
        return build(saveType, "FTEXTVALUE = ?", "FTEXTVALUE = ?");
    }

    /**
     * Parameters: calculated amount, its encoded text, original amount, its encoded text,
     * proration, [isNull for saveType 0], then the key.
     */
    public static String updateAmountSql(int saveType) {
        String amounts = "FCALAMOUNTVALUE = ?, FCALAMOUNTVALUE_ENP = ?, FORIAMOUNTVALUE = ?, "
                + "FORIAMOUNTVALUE_ENP = ?, FPRORATION = ?";
        return build(saveType, amounts + ", FISNULL = ?", amounts);
    }

    /** Parameters: number, [isNull for saveType 0], proration, then the key. */
    public static String updateNumSql(int saveType) {
        return build(saveType, "FNUMVALUE = ?, FISNULL = ?, FPRORATION = ?",
                "FNUMVALUE = ?, FPRORATION = ?");
    }

    /** Parameters: date value, then the key. */
    public static String updateDateSql(int saveType) {
        return build(saveType, "FDATEVALUE = ?", "FDATEVALUE = ?");
    }

    private static String build(int saveType, String entrySet, String detailSet) {
        if (saveType == 0) {
            return "UPDATE " + ENTRY_TABLE + " SET " + entrySet + ENTRY_KEY;
        }
        if (saveType == 1) {
            return "UPDATE " + DETAIL_TABLE + " SET " + detailSet + DETAIL_KEY;
        }
        throw new IllegalArgumentException("unknown saveType " + saveType);
    }
}
