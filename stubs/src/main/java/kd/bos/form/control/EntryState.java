// Stand-in for the host platform's client state of an entry grid.
package kd.bos.form.control;

/**
 * 分录表格在界面上的状态：选中的行号。
 */
public class EntryState {

    private int[] selectedRows = new int[0];

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
