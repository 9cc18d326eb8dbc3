// Stand-in for the host platform's state of a data entity (entry paging).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据实体的状态：分录分页信息（总行数、起始行、每页行数），按分录名记录。
 */
public class DataEntityState {

    private final Map<String, Integer> entryRowCount = new HashMap<>();

    private final Map<String, Integer> entryStartRowIndex = new HashMap<>();

    private final Map<String, Integer> entryPageSize = new HashMap<>();

    public void setEntryRowCount(String entryKey, int rowCount) {
        entryRowCount.put(entryKey, rowCount);
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryStartRowIndex.put(entryKey, startRowIndex);
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        entryPageSize.put(entryKey, pageSize);
    }
}
