// Replacement of the salary base library: release request handed to the hspp service.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Release request handed to the hspp service: view settings and the slip lines; fluent setters.
 */
public class SalarySlipDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long salaryViewId;
    private long salaryViewVId;
    private String caption;
    private String remark;
    private String encryptLevel;
    private String encryptType;
    private Date invalidTime;
    private String currUserId;
    private List<SalaryCalTableDTO> salaryCalTableDTOList;

    public SalarySlipDTO() {
    }

    public long getSalaryViewId() {
        return salaryViewId;
    }

    public SalarySlipDTO setSalaryViewId(long salaryViewId) {
        this.salaryViewId = salaryViewId;
        return this;
    }

    public long getSalaryViewVId() {
        return salaryViewVId;
    }

    public SalarySlipDTO setSalaryViewVId(long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public SalarySlipDTO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public SalarySlipDTO setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public SalarySlipDTO setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
        return this;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public SalarySlipDTO setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public SalarySlipDTO setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
        return this;
    }

    public String getCurrUserId() {
        return currUserId;
    }

    public SalarySlipDTO setCurrUserId(String currUserId) {
        this.currUserId = currUserId;
        return this;
    }

    public List<SalaryCalTableDTO> getSalaryCalTableDTOList() {
        return salaryCalTableDTOList;
    }

    public void setSalaryCalTableDTOList(List<SalaryCalTableDTO> salaryCalTableDTOList) {
        this.salaryCalTableDTOList = salaryCalTableDTOList;
    }
}
