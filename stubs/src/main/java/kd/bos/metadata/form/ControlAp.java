// Stand-in for the host platform's design metadata of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 控件的设计元数据：标识、名称、宽、高；{@link #createControl()} 给出发送给界面的控件描述。
 */
public class ControlAp {

    private String key;

    private LocaleString name;

    private LocaleString width;

    private LocaleString height;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    /**
     * 控件描述：设置过的属性，按属性名。
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        putText(control, "name", name);
        putText(control, "width", width);
        putText(control, "height", height);
        return control;
    }

    protected static void putIfSet(Map<String, Object> control, String attribute, Object value) {
        if (value != null) {
            control.put(attribute, value);
        }
    }

    private static void putText(Map<String, Object> control, String attribute, LocaleString text) {
        if (text != null) {
            control.put(attribute, text.getLocaleValue());
        }
    }
}
