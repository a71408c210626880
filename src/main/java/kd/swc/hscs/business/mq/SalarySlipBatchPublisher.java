package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.cal.utils.CalSalarySlipUtils;

/**
 * 薪酬核算结果当前发布
 */
public class SalarySlipBatchPublisher {

    private static final Log log = LogFactory.getLog(SalarySlipBatchPublisher.class);

    /**
     * Failures are logged and rethrown, so the caller does not take the batch as sent. Unlike the
     * save publishers, there is no scheduled fallback.
     */
    public static void publishSalarySlipBatchMsg(Map<String, Object> param) {
        log.info("publishSalarySlipBatchMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = CalSalarySlipUtils.createAndGetPublisher("swc", "hscs_batchrelease_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
            throw e;
        } finally {
            if (publisher != null) {
                // Null only when createAndGetPublisher itself threw.
                publisher.close();
            }
        }
        log.info("publishSalarySlipBatchMsg end");
    }

}
