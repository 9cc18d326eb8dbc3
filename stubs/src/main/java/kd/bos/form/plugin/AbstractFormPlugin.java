// Stand-in for the host platform's base class of form plug-ins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * 表单插件基类：挂在一个视图上，经视图取页面缓存和控件。
 */
public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * 插件名即实现类的全名。
     */
    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    /**
     * 登记对控件的监听；基类没有要监听的控件，由子类覆盖。
     */
    @Override
    public void registerListener(EventObject e) {
        // The base plug-in listens to no control.
    }
}
