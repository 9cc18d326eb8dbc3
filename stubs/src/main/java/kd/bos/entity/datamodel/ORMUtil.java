// Stand-in for the host platform's ORM helper of the data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * 数据模型用的 ORM 工具。
 */
public class ORMUtil {

    /** 行政区划实体。 */
    private static final String ADMIN_DIVISION_ENTITY = "bd_admindivision";

    private ORMUtil() {
    }

    /**
     * 按全称（各级名称以 "_" 相连，如 "中国_广东省_深圳市"）找行政区划，给出其主键；没有时为 null。
     */
    public static Object getAdminDivisionByName(String fullName) {
        for (DynamicObject division : EntityStore.list(ADMIN_DIVISION_ENTITY)) {
            if (fullName.equals(division.getString("fullname"))) {
                return division.getPkValue();
            }
        }
        return null;
    }
}
