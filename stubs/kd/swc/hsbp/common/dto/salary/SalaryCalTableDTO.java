// Replacement of the salary base library: slip line of a release request.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;

/**
 * One salary slip line of a release or resend request; fluent setters.
 */
public class SalaryCalTableDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long slipId;
    private long personId;
    private long salaryFileId;
    private long salaryFileVId;
    private Date payRollDate;
    private long calCount;
    private Date startDate;
    private Date endDate;
    private long paySubjectId;
    private long paySubjectVId;
    private String structureSalary;

    public SalaryCalTableDTO() {
    }

    public long getSlipId() {
        return slipId;
    }

    public SalaryCalTableDTO setSlipId(long slipId) {
        this.slipId = slipId;
        return this;
    }

    public long getPersonId() {
        return personId;
    }

    public SalaryCalTableDTO setPersonId(long personId) {
        this.personId = personId;
        return this;
    }

    public long getSalaryFileId() {
        return salaryFileId;
    }

    public SalaryCalTableDTO setSalaryFileId(long salaryFileId) {
        this.salaryFileId = salaryFileId;
        return this;
    }

    public long getSalaryFileVId() {
        return salaryFileVId;
    }

    public SalaryCalTableDTO setSalaryFileVId(long salaryFileVId) {
        this.salaryFileVId = salaryFileVId;
        return this;
    }

    public Date getPayRollDate() {
        return payRollDate;
    }

    public SalaryCalTableDTO setPayRollDate(Date payRollDate) {
        this.payRollDate = payRollDate;
        return this;
    }

    public long getCalCount() {
        return calCount;
    }

    public SalaryCalTableDTO setCalCount(long calCount) {
        this.calCount = calCount;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public SalaryCalTableDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public SalaryCalTableDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public long getPaySubjectId() {
        return paySubjectId;
    }

    public SalaryCalTableDTO setPaySubjectId(long paySubjectId) {
        this.paySubjectId = paySubjectId;
        return this;
    }

    public long getPaySubjectVId() {
        return paySubjectVId;
    }

    public SalaryCalTableDTO setPaySubjectVId(long paySubjectVId) {
        this.paySubjectVId = paySubjectVId;
        return this;
    }

    public String getStructureSalary() {
        return structureSalary;
    }

    public void setStructureSalary(String structureSalary) {
        this.structureSalary = structureSalary;
    }
}
