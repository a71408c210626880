// Replacement of the salary base library: notification setting of a salary slip.
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * Notification setting (channel and template scene) sent with a released salary slip.
 */
public class CalSalarySlipMSGDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notifyType;
    private String tplScenel;

    public CalSalarySlipMSGDTO() {
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTplScenel() {
        return tplScenel;
    }

    public void setTplScenel(String tplScene) {
        this.tplScenel = tplScene;
    }
}
