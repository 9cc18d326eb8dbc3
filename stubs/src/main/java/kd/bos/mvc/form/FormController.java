// Stand-in for the host platform's controller of a form view.
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 表单控制器：让视图的每个插件登记对控件的监听。
 */
public class FormController implements IFormController {

    private final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    @Override
    public void registerListener() {
        EventObject event = new EventObject(view);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(event);
        }
    }
}
