// Replacement of the salary base library: progress of adding persons to a calculation task.
package kd.swc.hsbp.business.addperson.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Progress of adding persons to a calculation task, cached in region "hsas". The failure
 * list starts as an empty mutable list, since callers append to it.
 */
public class CalPersonAddProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int total;
    private int finish;
    private int success;
    private int fail;
    private int remain;
    private int status;
    private int pageSize;
    private Date startDate;
    private List<String> failList = new ArrayList<>();
    private List<Long> fileIds;
    private int prorationTotal;
    private int prorationFinish;
    private int prorationSuccess;
    private int prorationFail;
    private int prorationRemain;

    public CalPersonAddProgressInfo() {
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public List<String> getFailList() {
        return failList;
    }

    public void setFailList(List<String> failList) {
        this.failList = failList;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }

    public int getProrationTotal() {
        return prorationTotal;
    }

    public void setProrationTotal(int prorationTotal) {
        this.prorationTotal = prorationTotal;
    }

    public int getProrationFinish() {
        return prorationFinish;
    }

    public void setProrationFinish(int prorationFinish) {
        this.prorationFinish = prorationFinish;
    }

    public int getProrationSuccess() {
        return prorationSuccess;
    }

    public void setProrationSuccess(int prorationSuccess) {
        this.prorationSuccess = prorationSuccess;
    }

    public int getProrationFail() {
        return prorationFail;
    }

    public void setProrationFail(int prorationFail) {
        this.prorationFail = prorationFail;
    }

    public int getProrationRemain() {
        return prorationRemain;
    }

    public void setProrationRemain(int prorationRemain) {
        this.prorationRemain = prorationRemain;
    }
}
