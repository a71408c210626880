// Replacement of the salary base library: salary slip of one calculation table, saved as an hsas_salaryslip row.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Salary slip built on release or recover; cached inside CalSalarySlipRecordDTO and saved
 * as an hsas_salaryslip row.
 */
public class CalSalarySlipDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long primaryKey;
    private Boolean update;
    private Boolean invalidNotEdit;
    private Long personId;
    private Long salaryfileId;
    private Long salaryfilevId;
    private Date payrolldate;
    private Long calcount;
    private Date startdate;
    private Date enddate;
    private Long paysubjectId;
    private Long paysubjectvId;
    private String caption;
    private String remark;
    private Long salaryviewId;
    private Long salaryviewvId;
    private String encryptLevel;
    private String encryptType;
    private Long caltableId;
    private String structureJsonString;
    private String issend;
    private String creator;
    private String modifier;
    private Date createtime;
    private Date sendtime;
    private Boolean lastVersion;
    private List<CalSalarySlipMSGDTO> msgdtos;

    public CalSalarySlipDTO() {
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Boolean getInvalidNotEdit() {
        return invalidNotEdit;
    }

    public void setInvalidNotEdit(Boolean invalidNotEdit) {
        this.invalidNotEdit = invalidNotEdit;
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

    public Long getSalaryfilevId() {
        return salaryfilevId;
    }

    public void setSalaryfilevId(Long salaryfilevId) {
        this.salaryfilevId = salaryfilevId;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Long getCalcount() {
        return calcount;
    }

    public void setCalcount(Long calcount) {
        this.calcount = calcount;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Long getPaysubjectId() {
        return paysubjectId;
    }

    public void setPaysubjectId(Long paysubjectId) {
        this.paysubjectId = paysubjectId;
    }

    public Long getPaysubjectvId() {
        return paysubjectvId;
    }

    public void setPaysubjectvId(Long paysubjectvId) {
        this.paysubjectvId = paysubjectvId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getSalaryviewId() {
        return salaryviewId;
    }

    public void setSalaryviewId(Long salaryviewId) {
        this.salaryviewId = salaryviewId;
    }

    public Long getSalaryviewvId() {
        return salaryviewvId;
    }

    public void setSalaryviewvId(Long salaryviewvId) {
        this.salaryviewvId = salaryviewvId;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public Long getCaltableId() {
        return caltableId;
    }

    public void setCaltableId(Long caltableId) {
        this.caltableId = caltableId;
    }

    public String getStructureJsonString() {
        return structureJsonString;
    }

    public void setStructureJsonString(String structureJsonString) {
        this.structureJsonString = structureJsonString;
    }

    public String getIssend() {
        return issend;
    }

    public void setIssend(String issend) {
        this.issend = issend;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public Boolean getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Boolean lastVersion) {
        this.lastVersion = lastVersion;
    }

    public List<CalSalarySlipMSGDTO> getMsgdtos() {
        return msgdtos;
    }

    public void setMsgdtos(List<CalSalarySlipMSGDTO> msgdtos) {
        this.msgdtos = msgdtos;
    }
}
