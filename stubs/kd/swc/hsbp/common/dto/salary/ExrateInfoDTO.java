// Replacement of the salary base library: exchange rate line of the salary structure JSON.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Exchange rate line of the salary structure JSON; fluent setters.
 */
public class ExrateInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long oriCurrencyId;
    private long currencyId;
    private String excVal;
    private long dataRoundId;

    public ExrateInfoDTO() {
    }

    public long getOriCurrencyId() {
        return oriCurrencyId;
    }

    public ExrateInfoDTO setOriCurrencyId(long oriCurrencyId) {
        this.oriCurrencyId = oriCurrencyId;
        return this;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public ExrateInfoDTO setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public String getExcVal() {
        return excVal;
    }

    public ExrateInfoDTO setExcVal(String excVal) {
        this.excVal = excVal;
        return this;
    }

    public long getDataRoundId() {
        return dataRoundId;
    }

    public ExrateInfoDTO setDataRoundId(long dataRoundId) {
        this.dataRoundId = dataRoundId;
        return this;
    }
}
