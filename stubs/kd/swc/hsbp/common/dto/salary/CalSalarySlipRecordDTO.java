// Replacement of the salary base library: result of one release or recover chunk, kept in the cache.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.List;

/**
 * Result of one release or recover chunk: the state of each calculation table and the slips
 * to save. Cached as JSON, so it also has a no-arg constructor and setters.
 */
public class CalSalarySlipRecordDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String recordId;
    private Long calTaskId;
    private String batchId;
    private String operationType;
    private List<CalSalarySlipTableRecordDTO> calTableList;
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalarySlipRecordDTO() {
    }

    public CalSalarySlipRecordDTO(String recordId, Long calTaskId, String batchId, String operationType,
            List<CalSalarySlipTableRecordDTO> calTableList, List<CalSalarySlipDTO> calSalarySlipList) {
        this.recordId = recordId;
        this.calTaskId = calTaskId;
        this.batchId = batchId;
        this.operationType = operationType;
        this.calTableList = calTableList;
        this.calSalarySlipList = calSalarySlipList;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<CalSalarySlipTableRecordDTO> getCalTableList() {
        return calTableList;
    }

    public void setCalTableList(List<CalSalarySlipTableRecordDTO> calTableList) {
        this.calTableList = calTableList;
    }

    public List<CalSalarySlipDTO> getCalSalarySlipList() {
        return calSalarySlipList;
    }

    public void setCalSalarySlipList(List<CalSalarySlipDTO> calSalarySlipList) {
        this.calSalarySlipList = calSalarySlipList;
    }
}
