// Replacement of the salary base library: calculation task data shipped to the release threads.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Data of one calculation task that the release threads need (currency, dates, pay subject,
 * payout items).
 */
public class CalTaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private Long calCurrencyId;
    private int calCurrencyScale;
    private Long calrulevId;
    private Long dataroundId;
    private Date payrollDate;
    private Long calCount;
    private Date startDate;
    private Date endDate;
    private Long paySubjectId;
    private Long paySubjectVId;
    private Set<Long> payItemIdSet;

    public CalTaskInfo() {
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public int getCalCurrencyScale() {
        return calCurrencyScale;
    }

    public void setCalCurrencyScale(int calCurrencyScale) {
        this.calCurrencyScale = calCurrencyScale;
    }

    public Long getCalrulevId() {
        return calrulevId;
    }

    public void setCalrulevId(Long calrulevId) {
        this.calrulevId = calrulevId;
    }

    public Long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(Long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Long getCalCount() {
        return calCount;
    }

    public void setCalCount(Long calCount) {
        this.calCount = calCount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId;
    }

    public Long getPaySubjectVId() {
        return paySubjectVId;
    }

    public void setPaySubjectVId(Long paySubjectVId) {
        this.paySubjectVId = paySubjectVId;
    }

    public Set<Long> getPayItemIdSet() {
        return payItemIdSet;
    }

    public void setPayItemIdSet(Set<Long> payItemIdSet) {
        this.payItemIdSet = payItemIdSet;
    }
}
