/*
 * Pairs one salary item of a table with its converted result, amount and proration. The tests read
 * these objects from the calResult collection of a table's result map and match them to items by
 * salaryItemId.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One calculated salary item value of a calculation table, or of one of its item proration
 * details when itemProrateDetailId is set.
 */
public class CalResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long calTableId;
    private Long salaryItemId;
    private String dataShowType;
    /**
     * Holds the value after conversion by the item's show type: a formula's true for a bool item
     * becomes 1, and a double 0.1 for an amount item stays 0.1.
     */
    private Object calResultValue;
    /**
     * The amount as an exact BigDecimal, kept beside calResultValue, which holds the value typed
     * by dataShowType.
     */
    private BigDecimal calAmountValue;
    private BigDecimal proration;
    private Long itemProrateDetailId;

    public CalResultVO() {
    }

    public Long getCalTableId() {
        return calTableId;
    }

    public void setCalTableId(Long calTableId) {
        this.calTableId = calTableId;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getDataShowType() {
        return dataShowType;
    }

    public void setDataShowType(String dataShowType) {
        this.dataShowType = dataShowType;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public BigDecimal getCalAmountValue() {
        return calAmountValue;
    }

    public void setCalAmountValue(BigDecimal calAmountValue) {
        this.calAmountValue = calAmountValue;
    }

    public BigDecimal getProration() {
        return proration;
    }

    public void setProration(BigDecimal proration) {
        this.proration = proration;
    }

    public Long getItemProrateDetailId() {
        return itemProrateDetailId;
    }

    public void setItemProrateDetailId(Long itemProrateDetailId) {
        this.itemProrateDetailId = itemProrateDetailId;
    }
}
