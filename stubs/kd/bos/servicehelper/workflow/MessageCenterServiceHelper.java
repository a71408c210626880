// Stand-in of the host platform API: the message centre records and logs each message; the start prints them.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Host;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final Log LOG = LogFactory.getLog(MessageCenterServiceHelper.class);

    public static void sendMessage(MessageInfo message) {
        Host.MESSAGES.add(message);
        LOG.info("message sent: " + message);
    }
}
