// Replacement of the salary base library: salary item id and show type shipped to the release threads.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Salary item id and its show type.
 */
public class CalTaskSalaryItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String showtype;

    public CalTaskSalaryItemInfo() {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getShowtype() {
        return showtype;
    }

    public void setShowtype(String showtype) {
        this.showtype = showtype;
    }
}
