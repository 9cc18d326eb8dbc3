// Stand-in for the host platform's base list view.
package kd.bos.mvc.list;

import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * 列表视图：页面上有列出 billFormId 实体的列表控件 "billlistap"，按打开参数的过滤条件列数据；
 * 另有当前焦点行。
 */
public abstract class AbstractListView extends FormView implements IListView {

    public static final String BILL_LIST_KEY = "billlistap";

    private Object focusRowPkId;

    protected AbstractListView(ListShowParameter parameter) {
        super(parameter, new FormDataModel(parameter.getFormId()));
        BillList billList = new BillList(BILL_LIST_KEY);
        billList.setEntityId(parameter.getBillFormId());
        billList.setFilterParameter(parameter.getListFilterParameter());
        addControl(billList);
    }

    /**
     * 所列实体的标识。
     */
    public String getEntityTypeId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getEntityTypeId();
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }
}
