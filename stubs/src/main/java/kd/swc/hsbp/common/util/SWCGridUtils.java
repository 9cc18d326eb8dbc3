// Replacement of the shared payroll base library's entry grid utilities.
package kd.swc.hsbp.common.util;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * 分录表格工具。
 */
public final class SWCGridUtils {

    private SWCGridUtils() {
    }

    /**
     * 锁定或解锁分录表格的单元格：每个字段在给定的行上，交给界面端的表格控件。
     *
     * @param clientService 界面端代理
     * @param entryKey 分录标识
     * @param lockCellMap 字段标识到行号（从 0 起）
     * @param lock true 锁定，false 解锁
     */
    public static void lockCell(IClientViewProxy clientService, String entryKey, Map<String, int[]> lockCellMap,
        boolean lock) {
        for (Map.Entry<String, int[]> entry : lockCellMap.entrySet()) {
            clientService.invokeControlMethod(entryKey, "setCellLock", entry.getKey(), entry.getValue(), lock);
        }
    }
}
