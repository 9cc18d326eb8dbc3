// Stand-in for the host platform's controller of a form view.
package kd.bos.mvc.form;

/**
 * 表单控制器：处理请求前让视图的插件登记对控件的监听。
 */
public interface IFormController {

    void registerListener();
}
