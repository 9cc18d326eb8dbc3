// Stand-in for the host platform's data model of a form.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 表单的数据模型：持有一个数据实体及其分录，按字段读写值。
 * <p>
 * 字段在单据头还是在哪个分录，按实体的元数据定；元数据没有声明时，按已用到的分录的行上是否有该字段定。
 * 分录字段不给行号时取该分录的当前行。
 */
public interface IDataModel extends IEntryOperate {

    DynamicObject getDataEntity();

    /**
     * 数据实体；includeEntry 只随调用传递，分录总在实体上。
     */
    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    /**
     * 实体或其分录上声明的属性；未声明时为 null。
     */
    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    /**
     * 开始初始化：此后到 {@link #endInit()} 之间的改动不算作变化。
     */
    void beginInit();

    void endInit();

    /**
     * 自上次写入页面缓存以来、在初始化之外发生的值变化。
     */
    List<ChangeData> getPendingChanges();

    /**
     * 把模型写入页面缓存：之前的变化不再是待写入的。
     */
    void updateCache();

    <T> T getService(Class<T> serviceType);
}
