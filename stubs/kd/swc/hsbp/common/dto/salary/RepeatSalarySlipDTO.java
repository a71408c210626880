// Replacement of the salary base library: resend request handed to the hspp service.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;

/**
 * Resend request of one salary slip, handed to the hspp service; fluent setters.
 */
public class RepeatSalarySlipDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long salaryViewId;
    private Long salaryViewVId;
    private String caption;
    private String remark;
    private String encryptLevel;
    private String encryptType;
    private Date invalidTime;
    private String currUserId;
    private SalaryCalTableDTO salaryCalTableDTO;
    private Date sendTime;

    public RepeatSalarySlipDTO() {
    }

    public Long getSalaryViewId() {
        return salaryViewId;
    }

    public RepeatSalarySlipDTO setSalaryViewId(Long salaryViewId) {
        this.salaryViewId = salaryViewId;
        return this;
    }

    public Long getSalaryViewVId() {
        return salaryViewVId;
    }

    public RepeatSalarySlipDTO setSalaryViewVId(Long salaryViewVId) {
        this.salaryViewVId = salaryViewVId;
        return this;
    }

    public String getCaption() {
        return caption;
    }

    public RepeatSalarySlipDTO setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public String getRemark() {
        return remark;
    }

    public RepeatSalarySlipDTO setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public RepeatSalarySlipDTO setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
        return this;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public RepeatSalarySlipDTO setEncryptType(String encryptType) {
        this.encryptType = encryptType;
        return this;
    }

    public Date getInvalidTime() {
        return invalidTime;
    }

    public RepeatSalarySlipDTO setInvalidTime(Date invalidTime) {
        this.invalidTime = invalidTime;
        return this;
    }

    public String getCurrUserId() {
        return currUserId;
    }

    public RepeatSalarySlipDTO setCurrUserId(String currUserId) {
        this.currUserId = currUserId;
        return this;
    }

    public SalaryCalTableDTO getSalaryCalTableDTO() {
        return salaryCalTableDTO;
    }

    public void setSalaryCalTableDTO(SalaryCalTableDTO salaryCalTableDTO) {
        this.salaryCalTableDTO = salaryCalTableDTO;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }
}
