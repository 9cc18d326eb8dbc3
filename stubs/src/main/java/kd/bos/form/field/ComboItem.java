// Stand-in for the host platform's item of a combo field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 下拉项：显示文本与值。
 */
public class ComboItem {

    private final LocaleString caption;

    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
