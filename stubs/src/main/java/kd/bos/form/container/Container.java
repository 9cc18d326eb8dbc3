// Stand-in for the host platform's container control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * 容器控件：包含的控件，可折叠、当前是否折叠。
 */
public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    private boolean collapseable;

    private boolean collapse;

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void setCollapseable(boolean collapseable) {
        this.collapseable = collapseable;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
