// Stand-in for the host platform's form control.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 表单控件：标识、所在视图、可见性、锁定状态（如 "new,edit"），以及整体或按行的可编辑性。
 */
public class Control {

    private static final int WHOLE_CONTROL = -1;

    private String key;

    private IFormView view;

    private boolean visible = true;

    private String lock;

    private final Map<Integer, Boolean> enables = new HashMap<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * 锁定状态：在哪些操作状态下锁定，如 "new,edit"；未锁定时为 null。
     */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    /**
     * 设置可编辑性；给出行号时只作用于这些行（分录字段），否则作用于整个控件。
     *
     * @param lockSign 锁定标记，仅随调用传递
     */
    public void setEnable(String lockSign, boolean enable, int... rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            enables.put(WHOLE_CONTROL, enable);
            return;
        }
        for (int row : rowIndexes) {
            enables.put(row, enable);
        }
    }
}
