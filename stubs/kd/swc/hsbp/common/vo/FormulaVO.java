// Replacement of the salary base library: formula name and the Java body compiled for it.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

/**
 * Formula name and the Java source body compiled for it.
 */
public class FormulaVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String executeCode;

    public FormulaVO() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
