/*
 * Helpers for the salary-slip flow. They wrap selected calculation-table IDs into record DTOs that
 * carry a status, and stamp audit and send fields on slip DTOs in place. They also read the
 * per-thread batch size from the cached application parameter that getAppParam describes, and hand
 * batch-calculation and save messages to the message-queue publishers. Apart from the constant
 * parameter values and the default batch size, nothing is kept between calls.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipTableRecordDTO;
import kd.swc.hscs.business.mq.SalarySlipBatchPublisher;
import kd.swc.hscs.business.mq.SalarySlipReleaseSavePublisher;

public class CalSalarySlipUtils {
    
    /**
     * Organisation ID set on the AppParam used for the batch-size parameter lookup.
     */
    private static final long ORGID = 100000L;

    private static final String VIEWTYPE = "15";

    /**
     * 单线程计算人数
     */
    private static int UNIT = 500;     //默认500人

    /**
     * Builds one DTO per table ID, in input order, each with the same status. Duplicate IDs give
     * duplicate DTOs, an empty list gives an empty result, and a null list fails on size().
     */
    public static List<CalSalarySlipTableRecordDTO> getCalTableRecordList(String salarySlipStatus, List<Long> calTableList) {
        List<CalSalarySlipTableRecordDTO> list = new ArrayList<>(calTableList.size());
        for (Long calTableId : calTableList) {
            CalSalarySlipTableRecordDTO tableRecordDTO = new CalSalarySlipTableRecordDTO(salarySlipStatus, calTableId);
            list.add(tableRecordDTO);
        }
        return list;

    }

    /**
     * A DTO flagged as update gets the current user as modifier; otherwise it gets the user as
     * creator plus a creation time. A null update flag counts as false.
     */
    public static void setCalSalarySlipList(String calResult, List<CalSalarySlipDTO> calSalarySlipList, String isSend) {
        for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
            // The user is read from the request context for every DTO, so all DTOs in one call get
            // the same thread's user.
            String userId = RequestContext.get().getUserId();
            Boolean isUpdate = calSalarySlipDTO.getUpdate() == null ? false : calSalarySlipDTO.getUpdate();
            if (isUpdate) {
                calSalarySlipDTO.setModifier(userId);
            }else {
                calSalarySlipDTO.setCreator(userId);
                calSalarySlipDTO.setCreatetime(new Date());
            }
            // Send fields are written only when calResult is exactly "success". The send time is
            // also skipped when the invalid-not-edit flag is true, and a null flag counts as
            // false.
            if ("success".equals(calResult)) {
                calSalarySlipDTO.setIssend(isSend);
                Boolean isInvalidNotEdit = calSalarySlipDTO.getInvalidNotEdit() == null ? false : calSalarySlipDTO.getInvalidNotEdit();
                if (!isInvalidNotEdit) {
                    calSalarySlipDTO.setSendtime(new Date());
                }
            }
        }
    }
    
    public static AppParam getAppParam() {
        AppParam appParam = new AppParam();
        appParam.setAppId("/UHLXNRR9KPZ");
        appParam.setOrgId(ORGID);
        appParam.setViewType(VIEWTYPE);
        return appParam;
    }
    public static int getThreadCalCount() {
        // Only a positive Integer is used. A missing, zero or negative value falls back to UNIT,
        // so a stored 0 yields 500 while a stored 200 yields 200. A value of another type fails
        // the cast.
        Integer calCount = (Integer) SystemParamServiceHelper.loadAppParameterFromCache( getAppParam(), "calcount");
        if (null != calCount && calCount >= 1) {
            return calCount;
        }
        return UNIT;
    }

    /**
     * 发送批量计算MQ消息
     */
    public static void sendBatchCalMessage(Map<String, Object> params) {
        // 加入MQ
        SalarySlipBatchPublisher.publishSalarySlipBatchMsg(params);
    }
    
    /**
     * 发送批量保存MQ消息
     */
    public static void sendSaveMessage(String recordId, String resultCacheKey) {
        // 加入MQ
        Map<String, String> mqMap = new HashMap<>(2);
        // The message carries just two entries, the record ID and the key under which the results
        // are cached.
        mqMap.put("calRecordId", recordId);
        mqMap.put("result_cache_key", resultCacheKey);
        SalarySlipReleaseSavePublisher.publishSaveReleaseResultMsg(mqMap);
    }
    
    /**
     * 创建Publish实例
     */
    public static MessagePublisher createAndGetPublisher(String region,String queueName){
        // Every call asks the MQ factory for a simple publisher bound to the given region and
        // queue.
        return MQFactory.get().createSimplePublisher(region, queueName);
    }

}
