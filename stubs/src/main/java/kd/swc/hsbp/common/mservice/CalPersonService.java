// Replacement of the payroll calculation service's person service (hscs ICalPersonService), in-process.
package kd.swc.hsbp.common.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 计算服务（hscs）的核算人员服务。计算服务属于另一个应用，不在本进程；这里记下收到的请求，
 * 没有按任务规则自动添加人员的规则可用，所以不添加人员，也不报错。
 */
public class CalPersonService {

    private static final Log LOGGER = LogFactory.getLog(CalPersonService.class);

    /**
     * 新建任务后自动添加核算人员；给回错误信息，没有错误时为 null。
     */
    public String addCalPersonWhenCreateTask(Long calTaskId) {
        LOGGER.info("hscs ICalPersonService.addCalPersonWhenCreateTask: task {} received, no automatic rule in process",
            calTaskId);
        return null;
    }

    /**
     * 刷新所选核算人员的数据。
     */
    public void getCalRefreshList(Long calTaskId, Object selectIds, Object refreshType) {
        LOGGER.info("hscs ICalPersonService.getCalRefreshList: task {}, persons {}, type {}", calTaskId, selectIds,
            refreshType);
    }
}
