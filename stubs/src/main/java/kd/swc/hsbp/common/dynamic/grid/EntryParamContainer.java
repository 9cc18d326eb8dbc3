// Replacement of the shared payroll base library's dynamic entry column description.
package kd.swc.hsbp.common.dynamic.grid;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Features;
import kd.bos.entity.property.FieldProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;

/**
 * 动态分录的一列：标识、名称、宽度、锁定的状态、可见性、特性，以及它的数据属性。
 * 子类给出列的数据属性和各自的显示设置。
 */
public abstract class EntryParamContainer {

    private String key;

    private String name;

    private String width;

    /** 锁定该列的状态，如 "new,edit,view"；空为不锁定 */
    private String lock;

    /** 可见的状态；空串为隐藏，null 为不设置（可见） */
    private String visible;

    private EntityMetadata entityMetadata;

    private Features features;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /**
     * 这一列的数据属性，注册到分录的实体类型上。
     */
    protected abstract FieldProp createProperty();

    /**
     * 这一列的显示设置，放进列控件的描述。
     */
    protected Map<String, Object> getAttributes() {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("lock", lock == null ? "" : lock);
        if (visible != null) {
            attributes.put("visible", visible);
        }
        if (features != null) {
            attributes.put("copyable", features.isCopyable());
            attributes.put("exportable", features.isExportable());
        }
        return attributes;
    }

    /**
     * 这一列的控件设计元数据：标识、名称、宽度及显示设置。
     */
    ControlAp createFieldAp() {
        ControlAp fieldAp = new ControlAp() {
            @Override
            public Map<String, Object> createControl() {
                Map<String, Object> control = super.createControl();
                control.putAll(getAttributes());
                return control;
            }
        };
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        if (width != null) {
            fieldAp.setWidth(new LocaleString(width));
        }
        return fieldAp;
    }
}
