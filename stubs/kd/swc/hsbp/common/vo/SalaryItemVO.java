// Replacement of the salary base library: salary item metadata.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;

/**
 * Salary item metadata, keyed by unique code in the calculation parameters.
 */
public class SalaryItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String uniqueCode;
    private String showType;
    private int dataLength;
    private Long dataroundId;
    private int scale;
    private String proratesummarytype;

    public SalaryItemVO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public Long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(Long dataroundId) {
        this.dataroundId = dataroundId;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getProratesummarytype() {
        return proratesummarytype;
    }

    public void setProratesummarytype(String proratesummarytype) {
        this.proratesummarytype = proratesummarytype;
    }
}
