// Replacement of the salary base library: exchange rate value.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Exchange rate found for a currency pair.
 */
public class SWCExrateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal exrateValue;

    public SWCExrateInfo(BigDecimal exrateValue) {
        this.exrateValue = exrateValue;
    }

    public BigDecimal getExrateValue() {
        return exrateValue;
    }

}
