// Replacement of the salary base library: counts of one batch operation.
package kd.swc.hsbp.common.vo;

import java.io.Serializable;
import java.util.List;

/**
 * Counts of one batch operation: total, successes, failures and the failure messages.
 */
public class SWCOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;
    private int success;
    private int fail;
    private List<String> failList;

    public SWCOperationResult(int total, int success, int fail, List<String> failList) {
        this.total = total;
        this.success = success;
        this.fail = fail;
        this.failList = failList;
    }

    public int getTotal() {
        return total;
    }

    public int getSuccess() {
        return success;
    }

    public int getFail() {
        return fail;
    }

    public List<String> getFailList() {
        return failList;
    }

}
