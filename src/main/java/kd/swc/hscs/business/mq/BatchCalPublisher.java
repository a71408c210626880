/*
 * Sends a parameter map to one of two queues, the batch calculation queue or the proration queue,
 * each time through a publisher from CalUtils that is closed after a single publish. Send errors
 * are only logged, so callers get no sign that a message was not sent.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class BatchCalPublisher {
    private static final Log log = LogFactory.getLog(BatchCalPublisher.class);

    /**
     * 发送消息
     *
     * @param param
     */
    public static void publishBatchCalMsg(Map<String, Object> param) {
        log.info("publishBatchCalMsg start");
        MessagePublisher publisher = null;
        try {
            // If creating the publisher throws, publisher stays null and the finally block skips
            // close. Either failure is caught below, and the method returns normally.
            publisher = CalUtils.createAndGetPublisher("swc", "hscs_batchcal_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchCalMsg end");
    }

    /**
     * 按日折月发送消息
     *
     * @param param
     */
    public static void publishBatchProrationMsg(Map<String, Object> param) {
        log.info("publishBatchProrationMsg start");
        MessagePublisher publisher = null;
        try {
            publisher = CalUtils.createAndGetPublisher("swc", "hscs_proration_queue");
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        log.info("publishBatchProrationMsg end");
    }

}
