// Stand-in for the host platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * 构造常用的打开参数。
 */
public class ShowFormHelper {

    /**
     * 以模态查找列表（F7）列出实体 formId 的数据。
     *
     * @param formId        列表所列实体
     * @param isMultiSelect 是否多选
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
