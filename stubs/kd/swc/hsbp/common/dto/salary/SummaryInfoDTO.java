// Replacement of the salary base library: summary line of the salary structure JSON.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Summary line of the salary structure JSON; fluent setters.
 */
public class SummaryInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String payAmount;
    private Long calCurrencyId;

    public SummaryInfoDTO() {
    }

    public String getPayAmount() {
        return payAmount;
    }

    public SummaryInfoDTO setPayAmount(String payAmount) {
        this.payAmount = payAmount;
        return this;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public SummaryInfoDTO setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
        return this;
    }
}
