package kd.swc.hsas.business.cal.helper;

/**
 * 方案视图分录行的置顶、置底排序
 * <p>
 * Both methods return the new row order as old row indexes: position i of the result holds the
 * index of the row that goes to position i. Every row appears once, and rows keep their relative
 * order within the moved and the unmoved group. For example, rows 0..4 with rows 1 and 3 selected
 * give [1, 3, 0, 2, 4] for the top and [0, 2, 4, 1, 3] for the bottom.
 */
public class CalSchemeViewHelper {

    /**
     * 选中行置顶
     *
     * @param selectedRows 选中的行号，升序
     * @param rowCount 分录行数
     * @return 新顺序下各位置的原行号
     */
    public int[] moveIndexUp(int[] selectedRows, int rowCount) {
        return reorder(selectedRows, rowCount, true);
    }

    /**
     * 选中行置底
     *
     * @param selectedRows 选中的行号，升序
     * @param rowCount 分录行数
     * @return 新顺序下各位置的原行号
     */
    public int[] moveIndexDown(int[] selectedRows, int rowCount) {
        return reorder(selectedRows, rowCount, false);
    }

    private int[] reorder(int[] selectedRows, int rowCount, boolean selectedFirst) {
        // A rowCount of 0 gives an empty result whatever is selected.
        boolean[] selected = new boolean[rowCount];
        int selectedCount = 0;
        for (int row : selectedRows) {
            // Rows outside the entry and repeated row numbers are ignored.
            if (row >= 0 && row < rowCount && !selected[row]) {
                selected[row] = true;
                // Each row is counted once, which keeps both write positions inside the array.
                selectedCount++;
            }
        }
        int[] indexArr = new int[rowCount];
        // Moved rows fill one end and the rest fill the other. With 5 rows and 2 selected, the
        // bottom case writes moved rows from 3 and the others from 0.
        int movedPos = selectedFirst ? 0 : rowCount - selectedCount;
        int otherPos = selectedFirst ? selectedCount : 0;
        for (int row = 0; row < rowCount; row++) {
            if (selected[row]) {
                indexArr[movedPos++] = row;
            } else {
                indexArr[otherPos++] = row;
            }
        }
        return indexArr;
    }
}
