package kd.swc.hsas.business.bizdata.transversetable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;

/**
 * BillList that uses the entity type passed in, falling back to the list's own entity type when none is given.
 */
public class BizDataEntityTypeBillList extends BillList {

    private EntityType entityType;

    public BizDataEntityTypeBillList(EntityType entityType) {
        this.entityType = entityType;
    }

    @Override
    public EntityType getEntityType() {
        super.getEntityType();
        // A null constructor argument means the list's own entity type is used.
        return entityType == null ? super.getEntityType() : entityType;
    }

    /**
     * 获取选中行集合对应的数据
     * 查询字段由当前显示列重新生成，不使用传入的 listFields
     * @param listFields 视图列表
     * @param selectedRows 选中行集合
     */
    @Override
    public QueryResult getSelectedRowDatas(List < ListField > listFields, ListSelectedRowCollection selectedRows) {
        // LinkedHashMap keeps the visible columns' order, and keying by field name lets each field
        // appear only once in the query.
        Map<String, ListField> fieldSet = new LinkedHashMap(16);
        for (IListColumn showListColumn:this.getShowListColumns()) {
            // getEntityType() falls back to the list's own entity type when none was given.
            showListColumn.addFieldSet(fieldSet, this.getEntityType() , false, true, false);
        }
        return super.getSelectedRowDatas(new ArrayList(fieldSet.values()), selectedRows);
    }
}
