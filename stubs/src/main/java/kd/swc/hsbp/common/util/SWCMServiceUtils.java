// Replacement of the shared payroll base library's micro-service call utilities.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.mservice.AttIntegrationService;
import kd.swc.hsbp.common.mservice.BizDataCodeService;
import kd.swc.hsbp.common.mservice.BizDataPushService;
import kd.swc.hsbp.common.mservice.CalPersonService;
import kd.swc.hsbp.common.mservice.CalculateService;
import kd.swc.hsbp.common.mservice.DataPermissionService;
import kd.swc.hsbp.common.mservice.InsuranceResultService;
import kd.swc.hsbp.common.mservice.MsgService;
import kd.swc.hsbp.common.mservice.PerBankCardService;
import kd.swc.hsbp.common.mservice.PersonService;
import kd.swc.hsbp.common.mservice.PersonSyncService;
import kd.swc.hsbp.common.mservice.PolicyService;
import kd.swc.hsbp.common.mservice.RuleEngineService;
import kd.swc.hsbp.common.mservice.TaxBaseDataService;
import kd.swc.hsbp.common.mservice.TaxCalService;
import kd.swc.hsbp.common.mservice.TaxCertService;
import kd.swc.hsbp.common.mservice.TaxFileService;

/**
 * 调用其他应用的微服务。各服务在本进程中由 kd.swc.hsbp.common.mservice 的类代替，按 "应用.服务名" 找到，
 * 再按方法名与参数个数调用；服务抛出的异常原样抛出。
 */
public final class SWCMServiceUtils {

    private static final Map<String, Object> SERVICES = new HashMap<>(32);

    static {
        SERVICES.put("hscs.ICalPersonService", new CalPersonService());
        SERVICES.put("hscs.IHSCSService", new CalculateService());
        SERVICES.put("hsbs.IHSBSBizDataCodeService", new BizDataCodeService());
        SERVICES.put("hpdi.IHPDIService", new BizDataPushService());
        SERVICES.put("brm.IBRMRuleService", new RuleEngineService());
        SERVICES.put("brm.IBRMPolicyService", new PolicyService());
        SERVICES.put("hrcs.IHRCSDataPermissionService", new DataPermissionService());
        SERVICES.put("hrcs.IHRCSMsgService", new MsgService());
        SERVICES.put("hrpi.IHRPIPersonSyncService", new PersonSyncService());
        SERVICES.put("hrpi.IHRPIPerBankCardService", new PerBankCardService());
        SERVICES.put("hrpi.IHRPIPersonService", new PersonService());
        SERVICES.put("iit.TaxBaseDataApiService", new TaxBaseDataService());
        SERVICES.put("iit.IndividualTaxFileService", new TaxFileService());
        SERVICES.put("sitcs.IndividualTaxCalService", new TaxCalService());
        SERVICES.put("sitbs.ISITBSService", new TaxCertService());
        SERVICES.put("hcsi.ICalResultService", new InsuranceResultService());
        SERVICES.put("wtis.ISalaryIntegrationService", new AttIntegrationService());
    }

    private SWCMServiceUtils() {
    }

    /**
     * 调用薪酬云中应用的服务。
     */
    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /**
     * 调用人力中台应用的服务。
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /**
     * 调用社保个税云中应用的服务。
     */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /**
     * 调用给定业务云中应用的服务。
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object[] args) {
        // In this stub, cloudId is ignored: the service is found by appId and serviceName alone,
        // so the same app and service name reach the same local object whatever cloud is given,
        // whereas the library passes the cloud on to the platform's service dispatch.
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] arguments = args == null ? new Object[0] : args;
        Object service = SERVICES.get(appId + '.' + serviceName);
        if (service == null) {
            throw new KDBizException("micro service not found: " + appId + '.' + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                try {
                    return method.invoke(service, arguments);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(cause.getMessage());
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException("micro service call failed: " + appId + '.' + serviceName + '.'
                        + methodName + ": " + e.getMessage());
                }
            }
        }
        throw new KDBizException("micro service method not found: " + appId + '.' + serviceName + '.' + methodName);
    }
}
