// Stand-in for the host platform's drop-down item (value and caption).
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 下拉项：值与显示名。
 */
public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imageKey;

    private String value;

    private LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
