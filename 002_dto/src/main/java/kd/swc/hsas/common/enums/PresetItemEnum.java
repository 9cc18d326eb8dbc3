/*
 * Describes each preset column of the two import templates and serves its localized name and note.
 * The constants are declared in column order, and the Excel letters restart at A for the second
 * group, so a column is identified by its constant and not by its letter alone. Names and notes
 * are loaded through ResManager each time a getter is called, not cached.
 */
package kd.swc.hsas.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 引入模板的预置列：历史数据引入的 11 列与通用项/附加项引入的 4 列，按列的顺序声明。每列有预置项目 id、
 * 对应的 Excel 列（A、B...）、数据类型（hsbs_datatype 的 id：文本 1030、日期 1050）、名称与说明。
 */
public enum PresetItemEnum {

    CALTASK(1L, "A", "算薪任务", "PresetItemEnum_0", 1030L, "为空时按核算组、场景与期间匹配算薪任务。"),
    PAYROLLGROUP(2L, "B", "薪资核算组", "PresetItemEnum_1", 1030L, "必填。"),
    PAYROLLSCENE(3L, "C", "核算场景", "PresetItemEnum_2", 1030L, "可不填。"),
    CALPERIOD_TYPE(4L, "D", "期间类型", "PresetItemEnum_3", 1030L, "必填。"),
    CALPERIOD(5L, "E", "期间", "PresetItemEnum_4", 1030L, "必填。"),
    PAYTIME(6L, "F", "发薪日期", "PresetItemEnum_5", 1050L, "格式为 yyyy-MM-dd。"),
    EMP_NUMBER(7L, "G", "员工工号", "PresetItemEnum_6", 1030L, "必填。"),
    NAME(8L, "H", "姓名", "PresetItemEnum_7", 1030L, "必填。"),
    SALARYFILE_NUMBER(9L, "I", "薪资档案编号", "PresetItemEnum_8", 1030L, "可不填。"),
    ADMINORG(10L, "J", "行政组织", "PresetItemEnum_9", 1030L, "可不填。"),
    EMPGROUP(11L, "K", "员工组", "PresetItemEnum_10", 1030L, "为空且无档案编号时取默认员工组。"),
    /**
     * The four common and additional-item columns reuse the name resource keys of the matching
     * history columns, so changing one name translation changes both groups.
     */
    CALTASK_COMMON_AND_ADD(12L, "A", "算薪任务", "PresetItemEnum_0", 1030L, "必填。"),
    EMP_NUMBER_COMMON_AND_ADD(13L, "B", "员工工号", "PresetItemEnum_6", 1030L, "必填。"),
    NAME_COMMON_AND_ADD(14L, "C", "姓名", "PresetItemEnum_7", 1030L, "必填。"),
    SALARYFILE_NUMBER_COMMON_AND_ADD(15L, "D", "薪资档案编号", "PresetItemEnum_8", 1030L, "必填。");

    private final Long itemId;

    private final String matchColumn;

    private final String itemName;

    private final String resKey;

    private final Long dataTypeId;

    /**
     * Built in the constructor from the note text and a key derived from resKey; for example,
     * CALTASK gets PresetItemEnum_0_comment.
     */
    private final Comment comment;

    PresetItemEnum(Long itemId, String matchColumn, String itemName, String resKey, Long dataTypeId,
        String comment) {
        this.itemId = itemId;
        this.matchColumn = matchColumn;
        this.itemName = itemName;
        this.resKey = resKey;
        this.dataTypeId = dataTypeId;
        this.comment = new Comment(comment, resKey + "_comment");
    }

    public Long getItemId() {
        return itemId;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public String getItemName() {
        return ResManager.loadKDString(itemName, resKey, "swc-hsas-common");
    }

    /**
     * 引入文件中该列的列名，即项目名称。
     */
    public String getImportColumnName() {
        // Returns the same text as getItemName, so a column heading always matches the item name.
        return getItemName();
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Comment getComment() {
        return comment;
    }

    /**
     * 预置列的说明，按当前语言给出多语言文本。
     */
    public static final class Comment {

        private final String text;

        private final String resKey;

        private Comment(String text, String resKey) {
            this.text = text;
            this.resKey = resKey;
        }

        /**
         * A new LocaleString is built from the loaded text on every call.
         */
        public LocaleString getLocaleString() {
            return new LocaleString(ResManager.loadKDString(text, resKey, "swc-hsas-common"));
        }
    }
}
