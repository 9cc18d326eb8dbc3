// Stand-in for the host platform's bill list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据列表控件：列出所列实体在数据存储中符合列表过滤条件的行；有显示列与界面上选中的行。
 */
public class BillList extends Control {

    private static final String PK = "id";

    private String entityId;

    private ListFilterParameter filterParameter = new ListFilterParameter();

    private final List<IListColumn> showListColumns = new ArrayList<>();

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /**
     * 所列实体的类型。
     */
    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    /**
     * 一批列表数据：符合过滤条件的行按排序取第 start 行起的至多 limit 行，每行有主键和各显示列的字段。
     *
     * @return 本批的行与符合条件的总行数
     */
    public QueryResult queryBatchData(int start, int limit) {
        Map<String, ListField> fieldSet = new LinkedHashMap<>();
        for (IListColumn column : showListColumns) {
            column.addFieldSet(fieldSet, getEntityType());
        }
        DynamicObjectCollection all = query(new ArrayList<>(fieldSet.values()), filterParameter.getAllFilters());
        int from = Math.min(Math.max(start, 0), all.size());
        int to = Math.min(from + Math.max(limit, 0), all.size());
        DynamicObjectCollection batch =
                new DynamicObjectCollection(all.getDynamicObjectType(), null, all.subList(from, to));
        return new QueryResult(batch, all.size());
    }

    /**
     * 选中行的数据：给出的字段，限于列表过滤条件内的这些行。
     */
    public QueryResult getSelectedRowDatas(List<ListField> listFields, ListSelectedRowCollection selectedRows) {
        List<QFilter> filters = filterParameter.getAllFilters();
        filters.add(new QFilter(PK, "in", Arrays.asList(selectedRows.getPrimaryKeyValues())));
        DynamicObjectCollection rows = query(listFields, filters);
        return new QueryResult(rows, rows.size());
    }

    private DynamicObjectCollection query(List<ListField> listFields, List<QFilter> filters) {
        StringBuilder selectFields = new StringBuilder(PK);
        for (ListField field : listFields) {
            if (!PK.equals(field.getFieldName())) {
                selectFields.append(',').append(field.getFieldName());
            }
        }
        String orderBy = filterParameter.getOrderBy() == null ? PK : filterParameter.getOrderBy();
        return QueryServiceHelper.query(getEntityType().getName(), selectFields.toString(),
                filters.toArray(new QFilter[0]), orderBy);
    }
}
