// Replacement of the HR base library's micro-service call helper.
package kd.hr.hbp.business.servicehelper;

import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 调用人力中台应用的微服务，与薪酬基础库的调用走同一个进程内服务登记（见 {@link SWCMServiceUtils}）。
 */
public class HRMServiceHelper {

    private HRMServiceHelper() {
    }

    /**
     * @param appId 应用，如 "hrpi"
     * @param serviceName 服务名
     * @param methodName 方法名
     * @param args 参数
     * @return 服务的答复
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return SWCMServiceUtils.invokeHRMPService(appId, serviceName, methodName, args);
    }
}
