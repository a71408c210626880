// Replacement of the salary base library: item line of the salary structure JSON.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Salary item line of the salary structure JSON; fluent setters.
 */
public class SalaryItemInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long salaryItemId;
    private String showType;
    private long oriCurrencyId;
    private String oriAmount;
    private Long calCurrencyId;
    private String calAmount;
    private String textValue;
    private String numValue;
    private String dateValue;
    private String boolValue;
    private boolean isNull;

    public SalaryItemInfoDTO() {
    }

    public long getSalaryItemId() {
        return salaryItemId;
    }

    public SalaryItemInfoDTO setSalaryItemId(long salaryItemId) {
        this.salaryItemId = salaryItemId;
        return this;
    }

    public String getShowType() {
        return showType;
    }

    public SalaryItemInfoDTO setShowType(String showType) {
        this.showType = showType;
        return this;
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public SalaryItemInfoDTO setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
        return this;
    }

    public String getOriAmount() {
        return oriAmount;
    }

    public SalaryItemInfoDTO setOriAmount(String oriAmount) {
        this.oriAmount = oriAmount;
        return this;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SalaryItemInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }

    public String getCalAmount() {
        return calAmount;
    }

    public SalaryItemInfoDTO setCalAmount(String calAmount) {
        this.calAmount = calAmount;
        return this;
    }

    public String getTextValue() {
        return textValue;
    }

    public SalaryItemInfoDTO setTextValue(String textValue) {
        this.textValue = textValue;
        return this;
    }

    public String getNumValue() {
        return numValue;
    }

    public SalaryItemInfoDTO setNumValue(String numValue) {
        this.numValue = numValue;
        return this;
    }

    public String getDateValue() {
        return dateValue;
    }

    public SalaryItemInfoDTO setDateValue(String dateValue) {
        this.dateValue = dateValue;
        return this;
    }

    public String getBoolValue() {
        return boolValue;
    }

    public SalaryItemInfoDTO setBoolValue(String boolValue) {
        this.boolValue = boolValue;
        return this;
    }

    public boolean isNull() {
        return isNull;
    }

    public SalaryItemInfoDTO setNull(boolean isNull) {
        this.isNull = isNull;
        return this;
    }
}
