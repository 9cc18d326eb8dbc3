// Stand-in for the host platform's base-data field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料字段编辑控件：选择列表（F7）的过滤条件与 F7 打开前的监听者。
 */
public class BasedataEdit extends FieldEdit {

    private QFilter qFilter;

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * 打开 F7：以字段所指的基础资料建列表参数并带上控件的过滤条件，交各监听者修改后由视图打开。
     *
     * @return 打开的列表参数
     */
    public ListShowParameter showF7() {
        MainEntityType entityType = getView().getModel().getDataEntityType();
        BasedataProp property = (BasedataProp) entityType.findProperty(getKey());
        ListShowParameter parameter = ShowFormHelper.createShowListForm(property.getBaseEntityId(), false);
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(event);
        }
        getView().showForm(parameter);
        return parameter;
    }
}
