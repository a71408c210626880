/*
 * Carries a proration rule as a serializable bean, with the numerator and denominator given as
 * Long ids rather than as values.
 */
package kd.swc.hscs.common.vo;

import java.io.Serializable;

/**
 * Proration rule: numerator and denominator formula ids, rounding and scale.
 */
public class ProrationRuleVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Both ids are boxed, so either reads null when it was never set.
     */
    private Long numeratorId;
    private Long denominatorId;
    private Long dataroundId;
    /**
     * A primitive int, so an unset scale reads 0, unlike the boxed Integer scale of CalParamVO,
     * which stays null.
     */
    private int scale;

    public ProrationRuleVO() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(Long numeratorId) {
        this.numeratorId = numeratorId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(Long denominatorId) {
        this.denominatorId = denominatorId;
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
}
