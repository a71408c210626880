// Stand-in of the host platform API: a message-center notification.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

/**
 * Message-center notification: receivers, title, content, tag and the business object it
 * concerns.
 */
public class MessageInfo {

    private List<Long> userIds;
    private String type;
    private String entityNumber;
    private Long bizDataId;
    private String tplScene;
    private String notifyType;
    private String tag;
    private String title;
    private String content;

    public MessageInfo() {
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "MessageInfo{userIds=" + userIds
                + ", type=" + type
                + ", entityNumber=" + entityNumber
                + ", bizDataId=" + bizDataId
                + ", tplScene=" + tplScene
                + ", notifyType=" + notifyType
                + ", tag=" + tag
                + ", title=" + title
                + ", content=" + content
                + "}";
    }
}
