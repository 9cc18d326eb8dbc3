// Replacement of the shared payroll base library's personal bank card service helper.
package kd.swc.hsbp.business.perbankcard;

/**
 * 个人银行卡的设置。
 */
public class PerBankcardServiceHelper {

    private PerBankcardServiceHelper() {
    }

    /**
     * 银行卡变更后是否同步更新发薪设置：来自设置（系统属性）swc.perbankcard.updatesetting（"true"
     * 为是）；未设置时为否。
     */
    public static boolean getUpdateSettingStatus() {
        return Boolean.parseBoolean(System.getProperty("swc.perbankcard.updatesetting", "false").trim());
    }
}
