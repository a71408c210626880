// Replacement of the salary base library: sets the status of a task record (entity hsbp_taskrecord).
package kd.swc.hsbp.business.record;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaskRecordHelper {
    public static void updateTaskRecordStatus(String arg0, Long taskRecordId, String status) {
        if (taskRecordId == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_taskrecord");
        DynamicObject record = helper.queryOne("id,status", taskRecordId);
        if (record != null) {
            record.set("status", status);
            helper.updateOne(record);
        }
    }
}
