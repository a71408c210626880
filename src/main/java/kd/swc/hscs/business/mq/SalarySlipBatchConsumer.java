/*
 * Consumes a salary release message and forwards six values to
 * CalSalarySlipHSCSService.calRelease: the record id, batch id, old-view flag, data precision map,
 * salary item map and calculation task map. CalSalaryReleaseJob makes the same call from a
 * serverless job.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.CalTaskSalaryItemInfo;
import kd.swc.hscs.business.cal.salaryslip.CalSalarySlipHSCSService;

/**
 * 薪资核算结果发布 消费者
 */
public class SalarySlipBatchConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(SalarySlipBatchConsumer.class);

    @SuppressWarnings("unchecked")
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        consumeMessage((Map<String, Object>) message);
    }

    @SuppressWarnings("unchecked")
    private void consumeMessage(Map<String, Object> params) {
        String recordId = (String) params.get("calRecordId");
        String calBatchId = (String) params.get("calBatchId");
        Boolean isUseOldView = (Boolean) params.get("calIsUseOldView");
        Map<Long, Integer> dataprecisionMap = (Map<Long, Integer>) params.get("data_precision");
        Map<Long, CalTaskSalaryItemInfo> salaryItemInfoMap = (Map<Long, CalTaskSalaryItemInfo>) params.get("salaryitem_relation");
        Map<Long, CalTaskInfo> calTaskInfoMap = (Map<Long, CalTaskInfo>) params.get("caltask_relation");
        log.info(String.format("SalarySlipBatchConsumer begin,recordId=%s,calBatchId=%s", recordId, calBatchId));
        CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
        calService.calRelease(recordId, calBatchId, dataprecisionMap, calTaskInfoMap, salaryItemInfoMap, isUseOldView);
        log.info(String.format("SalarySlipBatchConsumer end,recordId=%s,calBatchId=%s", recordId, calBatchId));
    }
}
