// Stand-in for the host platform's message centre message.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息：标题、内容、接收人、通知渠道和所关联的业务数据。
 */
public class MessageInfo {

    private String title;
    private String content;
    private String tag;
    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private Long bizDataId;
    private String tplScene;
    private String notifyType;

    /**
     * 复制一份，接收人列表也复制。
     */
    public MessageInfo copy() {
        MessageInfo copy = new MessageInfo();
        copy.title = title;
        copy.content = content;
        copy.tag = tag;
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        copy.type = type;
        copy.entityNumber = entityNumber;
        copy.bizDataId = bizDataId;
        copy.tplScene = tplScene;
        copy.notifyType = notifyType;
        return copy;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    @Override
    public String toString() {
        return "MessageInfo{title=" + title + ", type=" + type + ", userIds=" + userIds + ", entityNumber="
                + entityNumber + ", bizDataId=" + bizDataId + ", tplScene=" + tplScene + ", notifyType="
                + notifyType + ", content=" + content + '}';
    }
}
