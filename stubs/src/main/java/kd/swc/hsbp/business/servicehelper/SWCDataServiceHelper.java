// Replacement of the shared payroll base library's data service helper.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 绑定一个实体的数据服务。
 * <p>
 * query、queryOne、loadDynamicObjectArray、loadSingle 给出加载的对象（带全部属性，基础资料为对象）；
 * queryOriginal*、queryColl、queryDataSet 给出扁平行，键为选出的字段名（如 "org.id"），经过分录的
 * 字段每个分录行一行。save 写入新对象或覆盖，update 只改存储中已有的对象。
 */
public class SWCDataServiceHelper {

    private static final String PK = "id";

    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    // ---------------------------------------------------------------- loaded objects

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /**
     * 满足条件的全部对象。
     */
    public DynamicObject[] query(QFilter[] filters) {
        return query(PK, filters, null);
    }

    /**
     * 按主键加载；没有的主键略过。
     */
    public DynamicObject[] query(Object[] pks) {
        return query(PK, new QFilter[] {pkFilter(pks)}, null);
    }

    /**
     * 第一个满足条件的对象（按排序）；没有时为 null。
     */
    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = query(selectFields, filters, orderBy);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters, null);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter(PK, "=", pk)}, null);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(PK, pk);
    }

    /**
     * 第一个满足条件的对象；没有时为 null。
     */
    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(PK, filters, null);
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(pks);
    }

    /**
     * 另一个实体中满足条件的对象。
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, PK, filters);
    }

    // ---------------------------------------------------------------- flat rows

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, emptyToNull(orderBy));
    }

    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    /**
     * 第一行（按排序）；没有时为 null。
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows =
            QueryServiceHelper.query(entityName, selectFields, filters, emptyToNull(orderBy), 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter(PK, "=", pk)}, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, emptyToNull(orderBy));
    }

    public int count(QFilter[] filters) {
        return QueryServiceHelper.query(entityName, PK, filters).size();
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    // ---------------------------------------------------------------- writes

    /**
     * 保存（新增或覆盖），没有主键的对象得到主键；返回这些对象。
     */
    public Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    public Object[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
        return dataEntity;
    }

    /**
     * 更新存储中已有的对象；存储中没有的不写入。
     */
    public void update(DynamicObject[] dataEntities) {
        SaveServiceHelper.update(dataEntities);
    }

    public void updateOne(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }

    /**
     * 按主键删除，返回删除的个数。
     */
    public int delete(Object[] pks) {
        return DeleteServiceHelper.delete(type(), pks);
    }

    public int delete(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return delete(pks);
    }

    public int deleteOne(Object pk) {
        return delete(new Object[] {pk});
    }

    /**
     * 删除满足全部条件的对象，返回删除的个数。
     */
    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    // ---------------------------------------------------------------- new objects

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 本实体的分录 entryName 的一个新行（不加入任何对象）。
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(type().getEntryType(entryName));
    }

    /**
     * 对象 parent 的分录 entryName 的一个新行（不加入 parent）。
     */
    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryName) {
        return new DynamicObject(parent.getDynamicObjectType().getEntryType(entryName));
    }

    /**
     * 对象 parent 的分录 entryName 类型的一个新的空集合（不替换 parent 上的分录）。
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return new DynamicObjectCollection(parent.getDynamicObjectType().getEntryType(entryName), parent);
    }

    /**
     * 本实体主键为 pk 的对象：存储中有时为加载的对象，否则为只带主键的新对象（用作引用）。
     */
    public DynamicObject generateDynamicObject(Object pk, String selectFields) {
        return generateDynamicObject(entityName, pk, selectFields);
    }

    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectFields) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
        if (loaded != null) {
            return loaded;
        }
        DynamicObject ref = generateEmptyDynamicObject(entityName);
        ref.set(PK, pk);
        return ref;
    }

    private DynamicObjectType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static QFilter pkFilter(Object[] pks) {
        List<Object> values = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            values.add(pk);
        }
        return new QFilter(PK, "in", values);
    }

    private static String emptyToNull(String orderBy) {
        return orderBy == null || orderBy.trim().isEmpty() ? null : orderBy;
    }
}
