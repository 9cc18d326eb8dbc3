// Stand-in for the host platform's list view.
package kd.bos.list;

import kd.bos.form.IFormView;

/**
 * 列表视图：另有当前焦点行的主键。
 */
public interface IListView extends IFormView {

    Object getFocusRowPkId();
}
