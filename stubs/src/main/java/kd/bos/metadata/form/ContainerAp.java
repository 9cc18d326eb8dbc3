// Stand-in for the host platform's design metadata of a container.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 容器的设计元数据：所含控件；控件描述中以 "items" 列出各子控件的描述。
 */
public class ContainerAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> itemControls = new ArrayList<>(items.size());
        for (ControlAp item : items) {
            itemControls.add(item.createControl());
        }
        control.put("items", itemControls);
        return control;
    }
}
