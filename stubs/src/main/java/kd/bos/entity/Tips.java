// Stand-in for the host platform's control tips (the hover tip of a form control).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 控件提示：类型、触发方式、是否显示图标、位置和内容，由表单元数据带到界面。
 */
public class Tips {

    private String type;

    private String triggerType;

    private boolean showIcon;

    private String place;

    private LocaleString content;

    public void setType(String type) {
        this.type = type;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "Tips[type=" + type + ", triggerType=" + triggerType + ", showIcon=" + showIcon + ", place=" + place
            + ", content=" + content + "]";
    }
}
