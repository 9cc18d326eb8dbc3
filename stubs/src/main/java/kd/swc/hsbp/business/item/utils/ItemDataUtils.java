// Replacement of the shared payroll base library's item data utilities.
package kd.swc.hsbp.business.item.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 项目数据的精度。
 */
public class ItemDataUtils {

    private ItemDataUtils() {
    }

    /**
     * 数据精度（hsbs_dataprecision）的小数位数 scale；精度不存在时为 0。
     */
    public static int getScal(long dataPrecisionId) {
        DynamicObject precision = new SWCDataServiceHelper("hsbs_dataprecision").queryOriginalOne("scale",
            dataPrecisionId);
        return precision == null ? 0 : precision.getInt("scale");
    }
}
