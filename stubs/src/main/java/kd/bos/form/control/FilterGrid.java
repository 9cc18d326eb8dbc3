// Stand-in for the host platform's filter grid control.
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

/**
 * 过滤条件表格控件：界面上填写的过滤条件。
 */
public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();

    public FilterGrid(String key) {
        super(key);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    /**
     * 过滤条件表格的状态：当前的过滤条件（初始为空条件）。
     */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
