// Stand-in for the host platform's result of a list query.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 列表查询的结果：本批的行与符合条件的总行数。
 */
public class QueryResult {

    private final DynamicObjectCollection collection;

    private final int dataCount;

    public QueryResult(DynamicObjectCollection collection, int dataCount) {
        this.collection = collection;
        this.dataCount = dataCount;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public int getDataCount() {
        return dataCount;
    }
}
