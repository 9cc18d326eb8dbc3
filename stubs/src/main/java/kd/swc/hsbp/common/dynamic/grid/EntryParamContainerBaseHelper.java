// Replacement of the shared payroll base library's dynamic entry builder.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.metadata.form.control.EntryAp;

/**
 * 按列描述（{@link EntryParamContainer}）构建动态分录：表格的列控件，以及分录实体类型上的属性。
 */
public final class EntryParamContainerBaseHelper {

    private EntryParamContainerBaseHelper() {
    }

    /**
     * 给定标识的分录表格设计元数据，还没有列。
     */
    public static EntryAp createEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        return entryAp;
    }

    /**
     * 按顺序为每个列描述在表格中加一列，给回该表格。
     */
    public static EntryAp createControlAp(EntryAp entryAp, List<EntryParamContainer> params) {
        for (EntryParamContainer param : params) {
            entryAp.getItems().add(param.createFieldAp());
        }
        return entryAp;
    }

    /**
     * 把每个列描述的数据属性注册到分录的实体类型上（同名者替换）。
     */
    public static void registProp(List<EntryParamContainer> params, EntryType entryType) {
        for (EntryParamContainer param : params) {
            entryType.registerSimpleProperty(param.createProperty());
        }
    }

    /**
     * 字段特性：能否复制、能否引出都取给定的值。
     */
    public static Features createInitFeature(boolean enabled) {
        Features features = new Features();
        features.setCopyable(enabled);
        features.setExportable(enabled);
        return features;
    }
}
