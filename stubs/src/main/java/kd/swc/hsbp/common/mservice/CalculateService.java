// Replacement of the payroll calculation service (hscs IHSCSService), in-process.
package kd.swc.hsbp.common.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计算服务（hscs）：按计算记录计算或终止计算。计算引擎属于另一个应用，不在本进程；这里记下请求，
 * 计算记录与核算人员的状态仍由调用方维护。
 */
public class CalculateService {

    private static final Log LOGGER = LogFactory.getLog(CalculateService.class);

    public void calculate(Long calTaskId, Long recordId, String calType, Object resultCheck) {
        LOGGER.info("hscs IHSCSService.calculate: task {}, record {}, type {}, result check {}", calTaskId, recordId,
            calType, resultCheck);
    }

    public void cancelCal(Long calTaskId, Long recordId, Object calPersonIds, String source) {
        LOGGER.info("hscs IHSCSService.cancelCal: task {}, record {}, persons {}, from {}", calTaskId, recordId,
            calPersonIds, source);
    }
}
