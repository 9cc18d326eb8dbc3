// Stand-in for the host platform's message centre: keeps the messages sent in this process.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息中心：发送的消息按发送时的内容（含接收人）存下一份，并记入日志。
 */
public class MessageCenterServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(MessageCenterServiceHelper.class);

    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private MessageCenterServiceHelper() {
    }

    /**
     * 发送消息。
     *
     * @return 消息编号，从 1 起
     */
    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo.copy());
        long id = SENT.size();
        LOGGER.info("message {} sent: {}", id, messageInfo);
        return id;
    }
}
