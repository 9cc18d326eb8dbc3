/*
 * Builds a fresh map of localized hint texts for payroll scene checks, holding only the separator
 * used when joining names, loaded on each call.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算场景校验的提示文字
 */
public class PayRollSceneErrorInfo {

    private PayRollSceneErrorInfo() {
    }

    /**
     * 提示文字，按当前语言取得：CommaSeparator 为拼接名称的分隔符（顿号）
     *
     * @return 提示文字键与文字
     */
    public static Map<String, String> getErrMsgMap() {
        Map<String, String> errMsgMap = new HashMap<>(1);
        errMsgMap.put("CommaSeparator", ResManager.loadKDString("、", "PayRollSceneErrorInfo_0", "swc-hsas-business"));
        return errMsgMap;
    }
}
