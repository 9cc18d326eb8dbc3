// Stand-in for the host platform's before-F7-select event.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * F7 打开前事件：将要打开的列表参数，监听者可修改它（如加过滤条件）。
 */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
