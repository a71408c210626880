// Replacement of the salary base library: data types of items, looked up by show type.
package kd.swc.hsbp.business.formula.enums;

/**
 * Data type of a salary or business item, named by its show type; the callers tell only the date type apart.
 */
public enum DataTypeEnum {

    DATE("date");

    private final String showType;

    DataTypeEnum(String showType) {
        this.showType = showType;
    }

    /**
     * Returns the type with the given show type, or null when there is none.
     */
    public static DataTypeEnum getDataType(String showType) {
        for (DataTypeEnum type : values()) {
            if (type.showType.equals(showType)) {
                return type;
            }
        }
        return null;
    }
}
