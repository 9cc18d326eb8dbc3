// Replacement of the shared payroll base library's base data utilities.
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料工具。
 */
public final class SWCBaseUtils {

    private SWCBaseUtils() {
    }

    /**
     * 按字段名把源对象的值复制到目标对象；引用的实体（如基础资料）只复制其主键。
     *
     * @param target 目标对象
     * @param source 源对象（可为平铺的查询行）
     * @param fields 字段名
     */
    public static void copyFieldId(DynamicObject target, DynamicObject source, String[] fields) {
        for (String field : fields) {
            Object value = source.get(field);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            target.set(field, value);
        }
    }

    /**
     * 最大的失效日期 2999-12-31，即长期有效。每次给新的对象。
     */
    public static Date getMaxLoseEffectDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
