/*
 * Tracks the progress of adding calculation persons to a payroll task through the "hsas"
 * application cache, and sends a notice once every person has been processed. setProgressToCache
 * adds each batch's add-person and proration results to the progress record stored under
 * cache_addperson_key_<taskId>. When the finished count reaches the total, it clears
 * cache_addperson_count_key_<taskId> and calls sendMsgAndUpdateLog, which reads the task's
 * template history and passes a message to sendMsg. addCalpayrollTaskPersonCount keeps that same
 * count key in step with the task's calpersoncount column.
 */
package kd.swc.hscs.business.addperson.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;

import org.apache.commons.collections.MapUtils;

public class AddCalPersonHelper {

    public static final Log logger = LogFactory.getLog(AddCalPersonHelper.class);

    /**
     * 添加任务核算人员进度缓存
     * 
     * @param taskId 核算任务ID
     * @param size 任务核算人员总人数
     * @param result 任务核算人员结果
     */
    public static void setProgressToCache(long taskId, int size,
            Map<String, SWCOperationResult> result) {
        // If no progress entry is cached for the task, the whole method does nothing and this
        // batch's results are dropped.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas")
                .get(String.format("cache_addperson_key_%s", taskId),
                        CalPersonAddProgressInfo.class);
        if (progress != null) {
            // 核算人员结果
            SWCOperationResult prorationResult = result.get("proration");
            // The add-person result is used without a null check, so the map must carry the
            // "addperson" key; "proration" may be absent.
            SWCOperationResult addpersonResult = result.get("addperson");

            // 累积数据
            int finishCount = progress.getFinish() + addpersonResult.getTotal();
            int successCount = progress.getSuccess() + addpersonResult.getSuccess();
            int failCount = progress.getFail() + addpersonResult.getFail();
            int remain = progress.getTotal() - finishCount;
            List<String> allFailList = progress.getFailList();
            List<String> failList = addpersonResult.getFailList();
            // Failed entries are appended in place to the cached list, which reaches the cache
            // again only through the put at the end.
            if (failList != null) {
                allFailList.addAll(failList);
            }
            progress.setFinish(finishCount);
            progress.setSuccess(successCount);
            progress.setFail(failCount);
            progress.setRemain(remain);
            // Status is set to 1 on every partial update and raised to 2 only when the finish
            // count equals the total.
            progress.setStatus(1);
            // Proration counters follow the same arithmetic against their own total and stay
            // unchanged when the batch carried no proration result.
            if (prorationResult != null) {
                // 定调薪进度数据
                int prorationfinishCount = progress.getProrationFinish()
                        + prorationResult.getTotal();
                int prorationsuccessCount = progress.getProrationSuccess()
                        + prorationResult.getSuccess();
                int prorationfailCount = progress.getProrationFail() + prorationResult.getFail();
                int prorationremain = progress.getProrationTotal()
                        - prorationfinishCount;
                progress.setProrationFinish(prorationfinishCount);
                progress.setProrationRemain(prorationremain);
                progress.setProrationFail(prorationfailCount);
                progress.setProrationSuccess(prorationsuccessCount);
            }

            // Completion needs exact equality, so a finish count that passes the total without
            // equalling it never marks completion or sends the notice.
            if (finishCount == progress.getTotal()) {
                progress.setStatus(2);
                // Dropping the count key makes the next addCalpayrollTaskPersonCount read
                // calpersoncount from the database again.
                SWCAppCache.get("hsas").remove(
                        String.format("cache_addperson_count_key_%s", taskId));
                // 当子任务全部完成后,检测是否需要发通知
                sendMsgAndUpdateLog(taskId, progress.getSuccess());
            }
            SWCAppCache.get("hsas").put(
                    String.format("cache_addperson_key_%s", taskId),
                    progress);
        }

    }

    /**
     * 添加任务核算人员进度人员总数
     * 
     * @param caltaskId 核算任务ID
     * @param personcount 新增核算人员数
     */
    public static void addCalpayrollTaskPersonCount(Long caltaskId, int personcount) {
        // A cached count takes priority, and the column value is used only on a cache miss. For
        // example, a stored 30 plus a personcount of 20 writes 50 to both the row and the cache.
        // The row is queried on every call because it is the object that gets updated.
        Integer count = SWCAppCache.get("hsas").get(
                String.format("cache_addperson_count_key_%s", caltaskId),
                Integer.class);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", caltaskId);
        String selectProperties = "calpersoncount";
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[] { filter });
        if (count == null) {
            count = obj.getInt("calpersoncount");
        }
        obj.set("calpersoncount", count + personcount);
        helper.updateOne(obj);
        SWCAppCache.get("hsas").put(
                String.format("cache_addperson_count_key_%s", caltaskId),
                count + personcount);

    }

    /**
     * 判断是否支持定调薪生效
     * 
     * @param task 核算任务
     * @return true:支持定调薪生效
     */
    public static boolean isHandleProration(DynamicObject task) {
        // Both flags must be true; if either is false, proration is not handled.
        return task.getBoolean("ishandleproration") && task.getBoolean("isautoprorationtask");
    }

    private static void sendMsgAndUpdateLog(Long taskId, int successPersonNum) {
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper(
                "hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        // Only tasks whose tasknewmethod is "2" match; any other task yields no row, and the
        // method returns without sending.
        filter.and(new QFilter("tasknewmethod", "=", "2"));

        String selectProperties = "tasknewtplhis,tasknewmarkcode";
        DynamicObject calTaskDy = calTaskHelper.queryOne(selectProperties,
                filter.toArray());
        if (SWCObjectUtils.isEmpty(calTaskDy)) {
            return;
        }
        String taskNewMarkCode = calTaskDy.getString("tasknewmarkcode");
        DynamicObject taskNewTplV = calTaskDy.getDynamicObject("tasknewtplhis");
        if (SWCObjectUtils.isEmpty(taskNewTplV)) {
            return;
        }
        SWCDataServiceHelper tplHisHelper = new SWCDataServiceHelper("hsas_caltasknewtplhis");
        String props = "number,name,chargeperson,notifyway,notifyconfig,entryentity,markcode,tracker";
        // The template history is reloaded by primary key to get the notification fields and entry
        // rows, which the task query did not select.
        taskNewTplV = tplHisHelper.queryOne(props, taskNewTplV.getPkValue());
        String notifyConfig = taskNewTplV.getString("notifyconfig");
        if (SWCObjectUtils.isEmpty(notifyConfig)) {
            return;
        }
        // notifyconfig is JSON, and MapUtils.getBooleanValue gives false for a missing key, so a
        // config with neither key turns off both recipients.
        HashMap<String, Object> dataMap = SerializationUtils.fromJsonString(notifyConfig, HashMap.class);
        boolean isSendToChargePerson = MapUtils.getBooleanValue(dataMap, "caltaskchargeperson");
        boolean isSendToTracker = MapUtils.getBooleanValue(dataMap, "caltasktracker");
        if (!isSendToChargePerson && !isSendToTracker) {
            return;
        }

        final DynamicObjectCollection dyColl = taskNewTplV.getDynamicObjectCollection("entryentity");
        // Only the first entry whose markcode matches the task's mark code is used. The break
        // after sending limits this to one message, and no match sends none.
        for (DynamicObject entry : dyColl) {
            if (!entry.getString("markcode").equals(taskNewMarkCode)) {
                continue;
            }
            // The set merges the charge person and the tracker into one recipient when they are
            // the same user.
            Set<Long> receives = new HashSet<>(2);
            if (isSendToChargePerson) {
                receives.add(taskNewTplV.getLong("chargeperson.id"));
            }
            if (isSendToTracker) {
                receives.add(entry.getLong("tracker.id"));
            }
            // Placeholders {0} to {3} take the template number, template name, entry mark code and
            // success count. MessageFormat groups the count by locale, e.g. 1234 becomes "1,234"
            // in an English locale.
            String msgContent = MessageFormat.format(ResManager.loadKDString(
                    "您好，调用核算任务创建模板{0}-{1}已成功创建标识码为{2}的薪资核算任务，且成功添加核算人员{3}个，请知悉。请知悉。详情可查看“核算任务创建日志”",
                    "AddCalPersonHelper_0", "swc-hscs-business", new Object[0]),
                    taskNewTplV.getString("number"), taskNewTplV.getString("name"),
                    entry.getString("markcode"), successPersonNum);
            final String msgTitle =
                    ResManager.loadKDString("核算任务创建成功", "AddCalPersonHelper_1", "swc-hscs-business", new Object[0]);
            final String msgTag = ResManager.loadKDString("通知", "AddCalPersonHelper_2", "swc-hscs-business", new Object[0]);
            sendMsg(entry, receives, msgContent, msgTitle, msgTag);
            break;
        }
    }

	/**
	 * Builds a message-center notice whose business data id is the template entry row's id under
	 * hsas_caltasktplcfghis, then passes it to the workflow message service.
	 */
	private static void sendMsg(final DynamicObject entry, Set<Long> receives, String msgContent, final String msgTitle, final String msgTag) {
		MessageInfo msgInfo = new MessageInfo();
        msgInfo.setTitle(msgTitle);
        msgInfo.setContent(msgContent);
        msgInfo.setTag(msgTag);
        msgInfo.setUserIds(new ArrayList<>(receives));
        msgInfo.setType("message");
        msgInfo.setEntityNumber("hsas_caltasktplcfghis");
        msgInfo.setBizDataId(entry.getLong("id"));
        msgInfo.setNotifyType(MessageChannels.MC.toString());
        MessageCenterServiceHelper.sendMessage(msgInfo);
	}

}
