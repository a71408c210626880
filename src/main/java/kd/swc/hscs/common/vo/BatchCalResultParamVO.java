package kd.swc.hscs.common.vo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculation result of one chunk of calculation tables, cached under a calbatch_result_ key
 * and read back by FormulaCalRecord. The relation map and the item count keep their
 * defaults on the failure paths that never set them.
 */
public class BatchCalResultParamVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> calTableIdList;
    private Map<Long, Map<String, Object>> calResultMap;
    private Map<Long, List<Long>> calTableIdRelationMap = new HashMap<>();
    private Map<Long, Set<Long>> bsDataRelationMap;
    private int itemCount;

    public BatchCalResultParamVO() {
    }

    public List<Long> getCalTableIdList() {
        return calTableIdList;
    }

    public void setCalTableIdList(List<Long> calTableIdList) {
        this.calTableIdList = calTableIdList;
    }

    public Map<Long, Map<String, Object>> getCalResultMap() {
        return calResultMap;
    }

    public void setCalResultMap(Map<Long, Map<String, Object>> calResultMap) {
        this.calResultMap = calResultMap;
    }

    public Map<Long, List<Long>> getCalTableIdRelationMap() {
        return calTableIdRelationMap;
    }

    public void setCalTableIdRelationMap(Map<Long, List<Long>> calTableIdRelationMap) {
        this.calTableIdRelationMap = calTableIdRelationMap;
    }

    public Map<Long, Set<Long>> getBsDataRelationMap() {
        return bsDataRelationMap;
    }

    public void setBsDataRelationMap(Map<Long, Set<Long>> bsDataRelationMap) {
        this.bsDataRelationMap = bsDataRelationMap;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
