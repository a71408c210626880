// Replacement of the salary base library: base class of the formula classes FormulaAnalysis generates.
package kd.swc.hsbp.business.cal;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.swc.hsbp.common.vo.SalaryItemVO;

/**
 * Base of the formula classes: FormulaAnalysis adds one {@code public void formulaN()} per formula, whose body is the
 * formula's executeCode, and a {@code calculate()} that runs them in list order. The generated class lives in another
 * class loader, so formula code reaches only the public fields below. Before each calculation table the caller sets
 * them; keys are unique codes, ranges are "yyyy-MM-dd@yyyy-MM-dd".
 * <ul>
 * <li>read: {@code params} holds the table's BC (item definition), BS (business data) and SD (standard item) values of
 * the period (BS text as String, amounts as BigDecimal, dates as Date); {@code resultMap} holds the salary items of
 * the table's entries (covered values of calculated items only) and the results of earlier formulas;
 * {@code itemProrateDetailMap} code -> range -> covered section value; {@code proportionMap} code -> range ->
 * proportion; {@code uniqueCodeMap} the calculated salary items.</li>
 * <li>write: {@code resultMap.put(code, value)}, the item's value for the table.</li>
 * <li>sections ({@code section} true): {@code itemSectionMap} code -> ranges to calculate, {@code sectionParamMap}
 * range -> (code -> value of that range); a formula puts each range's value into {@code itemSectionResultMap} (code ->
 * range -> value). The proportion class ({@code calProration} true) has its itemSectionMap keyed by formula id and
 * puts its results under that id; {@code startSectionSet} and {@code endSectionSet} name the first and last ranges.</li>
 * </ul>
 * Custom functions (fcMap) are methods of the same class. Formula code is compiled by javassist: no generics and no
 * autoboxing, so cast and box explicitly, e.g.
 * {@code resultMap.put("A", ((BigDecimal) params.get("BC_S")).multiply(new BigDecimal("2")));}
 */
public abstract class FormulaParse implements Cloneable {
    public Map<String, Object> params = new HashMap<>();
    public Map<String, Object> resultMap = new HashMap<>();
    public Map<String, Map<String, Object>> itemProrateDetailMap = new HashMap<>();
    public Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>();
    public Map<String, Map<String, Object>> sectionParamMap = new HashMap<>();
    public Map<String, List<String>> itemSectionMap = new HashMap<>();
    public Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = new HashMap<>();
    public Map<String, SalaryItemVO> uniqueCodeMap = new HashMap<>();
    public boolean section;
    public boolean calProration;
    public Set<String> startSectionSet;
    public Set<String> endSectionSet;

    /** Runs every formula of the class. */
    public abstract void calculate() throws Exception;

    /** A copy for another thread; the caller replaces its maps before each table. */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new HashMap<>() : params;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap == null ? new HashMap<>() : resultMap;
    }

    public void setItemProrateDetailMap(Map<String, Map<String, Object>> itemProrateDetailMap) {
        this.itemProrateDetailMap = itemProrateDetailMap == null ? new HashMap<>() : itemProrateDetailMap;
    }

    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap == null ? new HashMap<>() : proportionMap;
    }

    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        this.sectionParamMap = sectionParamMap == null ? new HashMap<>() : sectionParamMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        this.itemSectionMap = itemSectionMap == null ? new HashMap<>() : itemSectionMap;
    }

    public Map<String, LinkedHashMap<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    public void setItemSectionResultMap(Map<String, LinkedHashMap<String, Object>> itemSectionResultMap) {
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public void setUniqueCodeMap(Map<String, SalaryItemVO> uniqueCodeMap) {
        this.uniqueCodeMap = uniqueCodeMap;
    }

    public boolean isSection() {
        return section;
    }

    public void setSection(boolean section) {
        this.section = section;
    }

    public void setCalProration(boolean calProration) {
        this.calProration = calProration;
    }

    public void setStartSectionSet(Set<String> startSectionSet) {
        this.startSectionSet = startSectionSet;
    }

    public void setEndSectionSet(Set<String> endSectionSet) {
        this.endSectionSet = endSectionSet;
    }
}
