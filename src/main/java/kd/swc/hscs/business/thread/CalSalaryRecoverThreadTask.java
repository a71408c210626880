/*
 * Clears sent salary slips for a set of calculation tables on a worker thread and records whether
 * that recovery worked. call() installs the caller's request context, queries the latest sent slip
 * of each table, and passes their ids to the hspp service's clearSalaryByIds. It then stores
 * either a recovered or a released result. Both outcomes end the same way: a record DTO goes into
 * the SWC_CAL_SALARY_<recordId> cache under a fresh key, and a save message carrying that key is
 * sent, so the saving side reads the result from the cache. call() always returns null.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipTableRecordDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;

public class CalSalaryRecoverThreadTask implements Callable<String> {

    private static final Log log = LogFactory.getLog(CalSalaryRecoverThreadTask.class);

    /**
     * recordId names both the cache region and the save message, which ties this task's result to
     * its calculation record.
     */
    private String recordId;

    private RequestContext requestContext;

    private String calBatchId;

    private Long calTaskId;

    private String operationType;

    /**
     * Calculation table ids whose slips are recovered; they filter the slip query and build the
     * table records in both outcome paths.
     */
    private List<Long> calList;

    public CalSalaryRecoverThreadTask(String recordId, RequestContext requestContext, String calBatchId, Long calTaskId,
                                      List<Long> calList, String operationType) {
        this.recordId = recordId;
        this.requestContext = requestContext;
        this.calBatchId = calBatchId;
        this.calTaskId = calTaskId;
        this.calList = calList;
        this.operationType = operationType;
    }

    @Override
    public String call() {
        // The pooled thread needs the caller's context because getSalarySlipIds reads the current
        // user from it as each slip's modifier.
        RequestContext.copyAndSet(requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin recover call,calBatchId=" + calBatchId + ",thread name = " + threadName);
        List<Long> salarySlipIds = null;
        // Created before the try so the catch can still pass whatever slips were collected,
        // possibly none, to salarySlipFail.
        List<CalSalarySlipDTO> calSalarySlipList = new ArrayList<>(calList.size());
        try {
            //通过calList, 查询全部工资条
            salarySlipIds = this.getSalarySlipIds(calSalarySlipList);

            Object[] args = new Object[]{salarySlipIds};
            // Any exception here or in the query is caught below and handled as a failed recovery.
            String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "clearSalaryByIds", args);
            log.error("hspp recover status:" + resultString);

            CalSalarySlipUtils.setCalSalarySlipList(resultString, calSalarySlipList, "3");

            // Only the exact string "success" counts as recovered; any other result, including
            // null, takes the failure path.
            if ("success".equals(resultString)) {
                // 计算恢复节点
                salarySlipSuccess(calSalarySlipList);
            } else {
                // 计算恢复失败节点
                salarySlipFail(calSalarySlipList);
            }
        } catch (Exception e) {
            log.error("Recover call fail,calBatchId=" + calBatchId);
            // 计算恢复失败节点
            salarySlipFail(calSalarySlipList);
        }
        return null;
    }

    private List<Long> getSalarySlipIds(List<CalSalarySlipDTO> calSalarySlipList) {
        //待查询工资条，只有已发送的最新版本才需要恢复
        SWCDataServiceHelper salarySlipHelper = new SWCDataServiceHelper("hsas_salaryslip");
        //查询条件
        QFilter calTableFilter = new QFilter("caltableid", "in", calList);
        QFilter sendFilter = new QFilter("issend", "=", "1");
        sendFilter.and(new QFilter("islastversion", "=", "1"));


        // Only id and issend are loaded; each row becomes an update DTO for the save step and its
        // id joins the list sent to the service. If nothing matches, an empty id list is still
        // sent.
        DynamicObject[] salarySlipDyObj = salarySlipHelper.query("id,issend", new QFilter[]{calTableFilter, sendFilter});
        List<Long> salarySlipIds = new ArrayList<>(salarySlipDyObj.length);
        for (DynamicObject dynamicObject : salarySlipDyObj) {
            Long id = dynamicObject.getLong("id");
            CalSalarySlipDTO dto = new CalSalarySlipDTO();
            dto.setPrimaryKey(id);
            dto.setUpdate(Boolean.TRUE);
            // Kept unless the recover succeeds, so a failed recover leaves the slip sent.
            dto.setIssend(dynamicObject.getString("issend"));
            dto.setModifier(RequestContext.get().getUserId());
            calSalarySlipList.add(dto);
            salarySlipIds.add(id);
        }
        return salarySlipIds;
    }

    /**
     * 计算恢复失败节点
     *
     * @param calSalarySlipList
     */
    private void salarySlipFail(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info(String.format("exception calSalary,calBatchId = %s", calBatchId));
        // One cache region per record id, shared with the save side that reads the entry back by
        // key.
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));

        List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calList);

        //放入缓存中的信息，发送保存消息后用于数据保存
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType,
                list, calSalarySlipList);

        // A random key per call keeps results from parallel tasks of the same record from
        // overwriting each other in the shared region.
        String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);

        // The save message carries only the key, so the record DTO must already be in the cache,
        // which is why put comes before send.
        CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
    }

    /**
     * 计算恢复成功节点
     *
     * @param calSalarySlipList
     */
    private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info(String.format("exception calSalary,calBatchId = %s", calBatchId));
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));

        List<CalSalarySlipTableRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RECOVERED.getCode(), calList);

        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType,
                list, calSalarySlipList);

        String resultKey = String.format("calbatch_result_%s", UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);

        CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
    }

}
