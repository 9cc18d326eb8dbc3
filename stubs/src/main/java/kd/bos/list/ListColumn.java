// Stand-in for the host platform's column of a list.
package kd.bos.list;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;

/**
 * 列表列：标识、标题、绑定的查询字段、显示名、顺序、前景色。
 */
public class ListColumn implements IListColumn {

    private String key;

    private LocaleString caption;

    private String listFieldKey;

    private String fieldName;

    private int seq;

    private String foreColor;

    public void setKey(String key) {
        this.key = key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public void addFieldSet(Map<String, ListField> fieldSet, EntityType entityType, boolean... flags) {
        fieldSet.putIfAbsent(listFieldKey, new ListField(listFieldKey));
    }
}
