// Replacement of the salary base library: salary structure written as JSON into a slip.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.List;

/**
 * Salary structure of one slip, written with fastjson; fluent setters.
 */
public class StructureSalaryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SalaryItemInfoDTO> salaryItemInfoDTOList;
    private SummaryInfoDTO summaryInfoDTO;
    private List<IssueFlowInfoDTO> issueFlowInfoDTOList;
    private List<ExrateInfoDTO> exrateInfoDTOList;

    public StructureSalaryDTO() {
    }

    public List<SalaryItemInfoDTO> getSalaryItemInfoDTOList() {
        return salaryItemInfoDTOList;
    }

    public StructureSalaryDTO setSalaryItemInfoDTOList(List<SalaryItemInfoDTO> salaryItemInfoDTOList) {
        this.salaryItemInfoDTOList = salaryItemInfoDTOList;
        return this;
    }

    public SummaryInfoDTO getSummaryInfoDTO() {
        return summaryInfoDTO;
    }

    public StructureSalaryDTO setSummaryInfoDTO(SummaryInfoDTO summaryInfoDTO) {
        this.summaryInfoDTO = summaryInfoDTO;
        return this;
    }

    public List<IssueFlowInfoDTO> getIssueFlowInfoDTOList() {
        return issueFlowInfoDTOList;
    }

    public StructureSalaryDTO setIssueFlowInfoDTOList(List<IssueFlowInfoDTO> issueFlowInfoDTOList) {
        this.issueFlowInfoDTOList = issueFlowInfoDTOList;
        return this;
    }

    public List<ExrateInfoDTO> getExrateInfoDTOList() {
        return exrateInfoDTOList;
    }

    public StructureSalaryDTO setExrateInfoDTOList(List<ExrateInfoDTO> exrateInfoDTOList) {
        this.exrateInfoDTOList = exrateInfoDTOList;
        return this;
    }
}
