// Stand-in for the host platform's session manager of open pages.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

/**
 * 已打开页面的登记处：按页面标识给出视图。各实例看到同一份登记。
 */
public class SessionManager {

    private static final Map<String, IFormView> VIEWS = new ConcurrentHashMap<>();

    /**
     * 页面标识为 pageId 的视图；未打开或已关闭时为 null。
     */
    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public void addView(IFormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public void removeView(String pageId) {
        VIEWS.remove(pageId);
    }
}
