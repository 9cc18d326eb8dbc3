package kd.swc.hsas.business.dataport;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 人员导入业务插件。
 * <p>
 * 插件类名配置在 hsbs_importplugin 中，由 {@link PersonImportConfig} 按类名创建（须有公共无参构造），
 * {@link PersonImportDataTask} 在每批数据的各个环节依次调用所有插件。插件只需覆盖关心的环节，
 * 其余环节按默认实现不做任何改变。
 */
public interface IPersonImportPlugin {

    /**
     * 生成动态对象之前调用
     *
     * @param rowInfos 本批待导入的行
     * @return 放入共享数据的内容，供 assembleMultiEntityRel 和 afterAssembleData 使用
     */
    default Map<String, Object> beforeGenDyobjData(List<ImportRowInfo> rowInfos) {
        // The default contributes no shared data. Collections.emptyMap is immutable, so the
        // returned map must not be written to.
        return Collections.emptyMap();
    }

    /**
     * 一行的各实体对象生成并关联后调用
     *
     * @param data 共享数据
     * @param dyobjs 该行的实体ID--动态对象
     * @return true 表示该行校验不通过
     */
    default boolean assembleMultiEntityRel(Map<String, Object> data, Map<String, DynamicObject> dyobjs) {
        // false keeps the row valid.
        return false;
    }

    /**
     * 查询基础资料时补充要查询的属性
     *
     * @param entityId 基础资料实体ID
     * @param selectProps 查询属性，可追加
     */
    default void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
    }

    /**
     * 填充基础资料之前调用
     *
     * @param basedataValRels 基础资料实体--(导入属性--(导入属性值--数据))
     * @return 放入填充数据的内容
     */
    default Map<String, Object> beforeFillBasedata(
            Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        // The default adds nothing to the fill data. The map is immutable.
        return Collections.emptyMap();
    }

    /**
     * 按导入值找到基础资料后、默认填充之前调用
     *
     * @param dp 基础资料属性
     * @param dyobj 被填充的对象
     * @param basedataDyObjs 按导入值找到的基础资料，可能为 null
     * @param fillData 填充数据
     * @param rowIndex 行号
     * @param importLogger 导入日志
     * @return true 表示插件已处理，跳过默认填充
     */
    default boolean fillSpecificBasedataBasedOnRel(DynamicProperty dp, DynamicObject dyobj,
            List<DynamicObject> basedataDyObjs, Map<String, Object> fillData, int rowIndex,
            PersonImportLogger importLogger) {
        // false lets the default fill run, even when basedataDyObjs is null.
        return false;
    }

    /**
     * 唯一找到基础资料后、校验使用状态之前调用
     *
     * @param dp 基础资料属性
     * @param dyobj 被填充的对象
     * @param basedataDyObj 找到的基础资料
     * @param rowIndex 行号
     * @param importLogger 导入日志
     * @return true 表示插件已处理，跳过使用状态校验和默认填充
     */
    default boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj,
            DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        // false keeps both the use-status check and the default fill.
        return false;
    }

    /**
     * 本批数据组装完成后调用
     *
     * @param data 共享数据
     * @param fillData 填充数据
     * @param importLogger 导入日志
     * @param rowInfos 本批的行
     */
    default void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData,
            PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {
    }

    /**
     * 校验之后、保存之前调用
     *
     * @param rowInfos 本批的行
     * @param importLogger 导入日志
     */
    default void implementAPI(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
    }
}
