// Stand-in for the host platform's parameters of a list to show.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * 打开列表的参数：列表所列实体（billFormId）、过滤参数、是否查找（F7）、多选、预选行等。
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean lookUp;

    private boolean multiSelect;

    private boolean hasRight;

    private Object selectedRow;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setSelectedRow(Object selectedRow) {
        this.selectedRow = selectedRow;
    }
}
