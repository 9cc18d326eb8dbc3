// Stand-in for the host platform's entry-row operations of a data model.
package kd.bos.entity.datamodel;

/**
 * 分录行操作：当前行、新建行、删除行。子分录的行属于其上级分录的当前行。
 */
public interface IEntryOperate {

    /**
     * 设当前行；子分录随之指向这一行的子分录。
     */
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    /**
     * 当前行号：设过的行；未设过时有行为 0，无行为 -1。
     */
    int getEntryCurrentRowIndex(String entryKey);

    /**
     * 新建一行，返回其行号。
     */
    int createNewEntryRow(String entryKey);

    /**
     * 新建 rowCount 个空行，返回它们的行号。
     */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    /**
     * 按取值器新建行（每行取各字段列的对应值），返回它们的行号。
     */
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter);

    /**
     * 删除给出的行（行号指删除前的位置）。
     */
    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /**
     * 删除分录的全部行。
     */
    void deleteEntryData(String entryKey);
}
