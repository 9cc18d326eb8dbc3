// Replacement of the shared payroll base library's validator base.
package kd.swc.hsbp.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 薪酬数据校验器的基类。基础校验：数据在读出之后已被他人修改（库中的修改时间 modifytime 晚于本次数据的）时，
 * 报错并不再操作该数据。新数据、没有修改时间的数据不校验。子类先调用本校验，再做自己的校验。
 */
public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();
        if (entities == null || entities.length == 0) {
            return;
        }
        Map<Object, Date> readTimes = new HashMap<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject data = entity.getDataEntity();
            Object pk = data.getPkValue();
            Object modifyTime = data.containsProperty("modifytime") ? data.get("modifytime") : null;
            if (!isEmptyPk(pk) && modifyTime instanceof Date) {
                readTimes.put(pk, (Date) modifyTime);
            }
        }
        if (readTimes.isEmpty()) {
            return;
        }
        List<Object> pks = new ArrayList<>(readTimes.keySet());
        DynamicObjectCollection stored = QueryServiceHelper.query(getEntityKey(), "id,modifytime",
            new QFilter[] {new QFilter("id", "in", pks)});
        Map<Object, Date> storedTimes = new HashMap<>(stored.size());
        for (DynamicObject row : stored) {
            storedTimes.put(row.get("id"), row.getDate("modifytime"));
        }
        for (ExtendedDataEntity entity : entities) {
            Object pk = entity.getDataEntity().getPkValue();
            Date readTime = readTimes.get(pk);
            Date storedTime = storedTimes.get(pk);
            if (readTime != null && storedTime != null && storedTime.after(readTime)) {
                addErrorMessage(entity, ResManager.loadKDString("数据已被他人修改，请刷新后再操作。", "SWCDataBaseValidator_0",
                    "swc-hsbp-opplugin"));
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L
            || pk instanceof String && ((String) pk).isEmpty();
    }
}
