/*
 * Holds one standard item value keyed by its unique code and valid from startDate to endDate. The
 * amount is in the currency given by currencyId, with a frequency id and coefficient beside it.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Standard item value with its validity period, amount, currency and frequency coefficient.
 */
public class SdItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String uniqueCode;
    /**
     * Both bounds are mutable Date objects held by reference, and the getters return the same
     * instances, so a caller that changes one changes this item.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Amount and coefficient are BigDecimal, so products such as 1500 × 4 stay exact until a
     * caller rounds them.
     */
    private BigDecimal amount;
    private Long currencyId;
    private Long calfrequencyId;
    private BigDecimal coefficient;

    public SdItemVO() {
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCalfrequencyId(Long calfrequencyId) {
        this.calfrequencyId = calfrequencyId;
    }

    public BigDecimal getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(BigDecimal coefficient) {
        this.coefficient = coefficient;
    }
}
