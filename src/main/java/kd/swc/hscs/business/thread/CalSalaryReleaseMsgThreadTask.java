/*
 * Sends salary slip notifications through the platform message center on its own thread. run()
 * installs the captured request context. For each slip DTO it turns every entry of the slip's
 * message list into a MessageInfo addressed to the slip's person, and sends the messages one by
 * one.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;

/**
 * 发送计算发放消息的线程
 */
public class CalSalaryReleaseMsgThreadTask implements Runnable {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseMsgThreadTask.class);

    private RequestContext requestContext;
    /**
     * Each DTO must carry a non-null message list; a slip with an empty list sends nothing.
     */
    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalaryReleaseMsgThreadTask(RequestContext requestContext, List<CalSalarySlipDTO> calSalarySlipList) {
        this.requestContext = requestContext;
        this.calSalarySlipList = calSalarySlipList;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        releaseSendMsg(calSalarySlipList);
    }

    private void releaseSendMsg(List<CalSalarySlipDTO> calSalarySlipList) {
        // Messages are sent in order; an exception from sendMessage ends run(), and the remaining
        // slips get no message.
        for (CalSalarySlipDTO salarySlipDTO : calSalarySlipList) {
            List<MessageInfo> infos = this.initMessageInfo(salarySlipDTO);
            for (MessageInfo info : infos) {
                MessageCenterServiceHelper.sendMessage(info);
            }
        }
    }

    private List<MessageInfo> initMessageInfo(CalSalarySlipDTO salarySlipDTO) {
        List<CalSalarySlipMSGDTO> msgdtos = salarySlipDTO.getMsgdtos();
        List<MessageInfo> infos = new ArrayList<>(msgdtos.size());
        for (CalSalarySlipMSGDTO msgdto : msgdtos) {
            MessageInfo info = new MessageInfo();
            // One recipient per message, the slip's person, with the slip id as business data so
            // the message refers to that hsas_salaryslip record.
            info.setUserIds(Collections.singletonList(salarySlipDTO.getPersonId()));
            info.setType("message");
            info.setEntityNumber("hsas_salaryslip");
            info.setBizDataId(salarySlipDTO.getPrimaryKey());
            info.setTplScene(msgdto.getTplScenel());
            info.setNotifyType(msgdto.getNotifyType());

            // Tag, title and content are the same fixed text for every message; only recipient,
            // slip id, template scene and notify type vary.
            info.setTag("salarySlip");
            info.setTitle("salarySlip");
            info.setContent("salarySlip");

            infos.add(info);
        }
        return infos;
    }

}
