/*
 * Built for each table during calculation and read back through its getters; the tests find it
 * under calRecord in a table's result map.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * Calculation outcome of one calculation table (status, failure type and message).
 */
public class CalRecordVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long batchId;
    private Long recordId;
    /**
     * The table id is a String, while the other ids are Long.
     */
    private String calTableId;
    /**
     * In the tests "1" marks success and "2" a failure; a failed table pairs status "2" with a
     * FailureTypeEnum code, such as "3" for CAL_FAIL.
     */
    private String calStatus;
    private String failType;
    /**
     * For value checks the message names the item in brackets and the limit, such as "[item I]"
     * with "(2147483647)", or "[3]" for a text length.
     */
    private String failMsg;
    private Long personId;
    private Long salaryfileId;

    public CalRecordVO() {
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(String calTableId) {
        this.calTableId = calTableId;
    }

    public String getCalStatus() {
        return calStatus;
    }

    public void setCalStatus(String calStatus) {
        this.calStatus = calStatus;
    }

    public String getFailType() {
        return failType;
    }

    public void setFailType(String failType) {
        this.failType = failType;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(Long salaryfileId) {
        this.salaryfileId = salaryfileId;
    }
}
