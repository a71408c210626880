// Replacement of the salary base library: release state of one calculation table.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Release state (a ReleaseStateEnum code) of one calculation table.
 */
public class CalSalarySlipTableRecordDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String salaryStatus;
    private Long calTable;

    public CalSalarySlipTableRecordDTO() {
    }

    public CalSalarySlipTableRecordDTO(String salaryStatus, Long calTable) {
        this.salaryStatus = salaryStatus;
        this.calTable = calTable;
    }

    public String getSalaryStatus() {
        return salaryStatus;
    }

    public void setSalaryStatus(String salaryStatus) {
        this.salaryStatus = salaryStatus;
    }

    public Long getCalTable() {
        return calTable;
    }

    public void setCalTable(Long calTable) {
        this.calTable = calTable;
    }
}
