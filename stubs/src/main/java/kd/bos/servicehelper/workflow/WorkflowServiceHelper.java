// Stand-in for the host platform's workflow service: records the processes started in this process.
package kd.bos.servicehelper.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作流服务：按业务键（单据 id）记录发起的流程，是否在流程中按这份记录作答。
 */
public class WorkflowServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(WorkflowServiceHelper.class);

    /**
     * 业务键到运行中的流程（实体标识和发起的操作）。
     */
    private static final Map<String, String> RUNNING = new ConcurrentHashMap<>();

    private WorkflowServiceHelper() {
    }

    /**
     * 为单据发起流程；单据已在流程中时不再发起。
     */
    public static void tryTriggerProcess(String businessKey, String operation, String entityNumber,
            Map<String, Object> variables) {
        // The variables are ignored and no process runs; only the business key is recorded, unlike
        // the platform, which starts a workflow instance.
        if (RUNNING.putIfAbsent(businessKey, entityNumber + '.' + operation) == null) {
            LOGGER.info("workflow started: entity {}, operation {}, business key {}", entityNumber, operation,
                    businessKey);
        }
    }

    /**
     * 单据是否在运行中的流程里。
     */
    public static boolean inProcess(String businessKey) {
        return RUNNING.containsKey(businessKey);
    }

    /**
     * 废弃单据的流程。
     */
    public static void abandonByBusienssKey(String businessKey) {
        if (RUNNING.remove(businessKey) != null) {
            LOGGER.info("workflow abandoned: business key {}", businessKey);
        }
    }
}
