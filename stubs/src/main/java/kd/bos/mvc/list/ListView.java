// Stand-in for the host platform's list view.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;

/**
 * 单据列表视图。
 */
public class ListView extends AbstractListView {

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }
}
