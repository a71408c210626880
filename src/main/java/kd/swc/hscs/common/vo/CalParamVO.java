/*
 * Carries the settings of one calculation batch as plain properties. The tests fill only the ids,
 * calParamMap and uniqueCodeMap before handing it to SalaryCalServiceHelper or
 * CalculateThreadTask.
 */
package kd.swc.hscs.common.vo;

import java.util.Map;

import kd.swc.hsbp.common.vo.SalaryItemVO;

/**
 * Parameters of one calculation batch, built by CalService.
 */
public class CalParamVO {

    /**
     * Task, record and batch ids are kept as strings, such as "3000000001", "3000000011" and
     * "3000000021" in the tests.
     */
    private String calTaskId;
    private String recordId;
    private String calBatchId;
    /**
     * Loose parameters keyed by name; the tests store the list of unique codes to save under
     * needsavesalaryItemList.
     */
    private Map<String, Object> calParamMap;
    private Map<String, Object> salaryRelations;
    private Integer scale;
    private Long dataroundId;
    /**
     * Salary items keyed by unique code, the same codes that name the formula's params and
     * results.
     */
    private Map<String, SalaryItemVO> uniqueCodeMap;
    private Boolean handleProration;

    public CalParamVO() {
    }

    public String getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(String calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getCalBatchId() {
        return calBatchId;
    }

    public void setCalBatchId(String calBatchId) {
        this.calBatchId = calBatchId;
    }

    public Map<String, Object> getCalParamMap() {
        return calParamMap;
    }

    public void setCalParamMap(Map<String, Object> calParamMap) {
        this.calParamMap = calParamMap;
    }

    public Map<String, Object> getSalaryRelations() {
        return salaryRelations;
    }

    public void setSalaryRelations(Map<String, Object> salaryRelations) {
        this.salaryRelations = salaryRelations;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setDataroundId(Long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public Map<String, SalaryItemVO> getUniqueCodeMap() {
        return uniqueCodeMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    /**
     * Returns the boxed flag, which stays null until setHandleProration is called; unboxing it in
     * a condition before then throws NullPointerException.
     */
    public Boolean isHandleProration() {
        return handleProration;
    }

    public void setHandleProration(Boolean handleProration) {
        this.handleProration = handleProration;
    }
}
