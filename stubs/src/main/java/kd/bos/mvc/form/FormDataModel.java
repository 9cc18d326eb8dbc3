// Stand-in for the host platform's data model of a form.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * 表单数据模型：持有给出的数据实体，或实体 entityId 的一个新对象。
 */
public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityId) {
        this(new DynamicObject(EntityMetadataCache.getDataEntityType(entityId)));
    }

    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }
}
