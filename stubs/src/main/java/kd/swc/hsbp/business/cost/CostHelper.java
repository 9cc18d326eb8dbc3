// Replacement of the shared payroll base library's project cost helper.
package kd.swc.hsbp.business.cost;

/**
 * 项目成本（成本分摊）是否启用。成本应用不在本项目中：启用与否来自设置（系统属性）
 * swc.cost.enable（"true" 为启用）；未设置时未启用。
 */
public class CostHelper {

    private CostHelper() {
    }

    public static boolean isEnableCost() {
        return Boolean.parseBoolean(System.getProperty("swc.cost.enable", "false").trim());
    }
}
