/*
 * Regenerates person changes from their generation logs in three passes. The first pass builds a
 * parameter map per log and calls the rule engine once per distinct key of salary adjust type,
 * action and org number. The second pass attaches the change reason to logs that got one, and
 * marks the rest failed with the engine's error or a default message. The generated parameters are
 * then sent to genPersonChange in one call, and the last pass writes each log's status, error
 * message and operate date from its parameter map before all logs are updated together.
 */
package kd.swc.hsas.business.personchange;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.enums.PersonChangeSourceEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员变动生成日志（hsas_personchangelog）的重新生成。
 * <p>
 * 日志是业务数据生成人员变动失败时留下的记录（状态 "0"）。重新生成时按日志的定调薪类型、业务操作和
 * 档案的算发薪管理组织再次调用规则引擎取得变动原因，为取得原因的日志生成人员变动并关联业务数据。
 * 生成成功的日志状态改为 "1"（已生成）并清空错误信息；仍失败的日志状态回到 "0"，记下这次的原因。
 */
public class PersonChangeLogHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeLogHelper.class);

    // 日志状态：未生成
    private static final String STATUS_FAIL = "0";

    // 日志状态：已生成
    private static final String STATUS_GENERATED = "1";

    /**
     * Suffix combined with a reason key through getKey to store the rule engine's error for that
     * key in reasonMap.
     */
    private static final String ERROR_MSG = "errorMsg";

    private PersonChangeLogHelper() {
    }

    /**
     * 按日志重新生成人员变动，并回写日志状态
     *
     * @param personChangeLogs 人员变动生成日志
     * @param currUserId 发起生成的用户，作为人员变动的创建人
     */
    public static void generatePersonChange(DynamicObject[] personChangeLogs, Long currUserId) {
        PersonChangeServiceHelper helper = PersonChangeServiceHelper.getInstance();
        // LinkedHashMap keeps the logs in input order for the later passes.
        Map<DynamicObject, Map<String, Object>> logParams = new LinkedHashMap<>(personChangeLogs.length);
        // Holds reason key to change reason ID, and getKey(reasonKey, ERROR_MSG) to the engine's
        // error. Both kinds are written by callRuleEngine.
        Map<String, Object> reasonMap = new HashMap<>(16);
        for (DynamicObject personChangeLog : personChangeLogs) {
            Map<String, Object> param = toParam(personChangeLog, currUserId);
            logParams.put(personChangeLog, param);
            String key = getReasonKey(personChangeLog);
            // 同样的定调薪类型、业务操作和组织只调用一次规则引擎
            if (!reasonMap.containsKey(key) && !reasonMap.containsKey(PersonChangeServiceHelper.getKey(key, ERROR_MSG))) {
                helper.callRuleEngine(personChangeLog.getString("salaryfile.org.number"),
                    (Long) param.get("salaryAdjustRsnId"), (Long) param.get("actionId"), key, reasonMap);
            }
        }

        String noReasonMsg = ResManager.loadKDString("变动原因为空，请检查业务规则管理的策略管理配置。",
            "PersonChangeLogHelper_0", "swc-hsas-business");
        List<Map<String, Object>> waitGenerateList = new ArrayList<>(personChangeLogs.length);
        for (Map.Entry<DynamicObject, Map<String, Object>> entry : logParams.entrySet()) {
            String key = getReasonKey(entry.getKey());
            Object changeReasonId = reasonMap.get(key);
            Map<String, Object> param = entry.getValue();
            // Without a reason the log fails. The engine's error message is preferred, and
            // otherwise the default message asks the user to check strategy configuration.
            if (changeReasonId == null) {
                Object ruleError = reasonMap.get(PersonChangeServiceHelper.getKey(key, ERROR_MSG));
                param.put("success", Boolean.FALSE);
                param.put("message", ruleError == null ? noReasonMsg : String.valueOf(ruleError));
            } else {
                param.put("changeReasonId", changeReasonId);
                waitGenerateList.add(param);
            }
        }

        // genPersonChange is not called when no log obtained a reason.
        if (!waitGenerateList.isEmpty()) {
            Map<String, Object> result = helper.genPersonChange(PersonChangeSourceEnum.BIZDATA.getCode(), waitGenerateList);
            // afterGenPersonChange runs only when the overall result reports success; on failure
            // the per-param flags decide each log's status below.
            if (Boolean.TRUE.equals(result.get("success"))) {
                // 日志本身记录失败，这里不再另写日志
                helper.afterGenPersonChange(waitGenerateList, Boolean.FALSE);
            }
        }

        for (Map.Entry<DynamicObject, Map<String, Object>> entry : logParams.entrySet()) {
            DynamicObject personChangeLog = entry.getKey();
            Map<String, Object> param = entry.getValue();
            // Only params whose success value is exactly TRUE count as generated. A param without
            // a success entry is written back as failed with whatever message it carries, possibly
            // null.
            if (Boolean.TRUE.equals(param.get("success"))) {
                personChangeLog.set("status", STATUS_GENERATED);
                personChangeLog.set("errormsg", null);
            } else {
                personChangeLog.set("status", STATUS_FAIL);
                personChangeLog.set("errormsg", param.get("message"));
            }
            // Every log gets the current time, whether it succeeded or not.
            personChangeLog.set("operatedate", new Date());
        }
        // All logs are saved in one update call, including those that failed again.
        new SWCDataServiceHelper("hsas_personchangelog").update(personChangeLogs);
        LOGGER.info("generatePersonChange logs={}, generate={}", personChangeLogs.length, waitGenerateList.size());
    }

    private static Map<String, Object> toParam(DynamicObject personChangeLog, Long currUserId) {
        Map<String, Object> param = new HashMap<>(16);
        param.put("bizDataId", personChangeLog.getLong("bizdataid"));
        param.put("bizDataCode", personChangeLog.getString("bizdatacode"));
        param.put("cycle", personChangeLog.getString("cycle"));
        param.put("salaryFileId", personChangeLog.getLong("salaryfile.id"));
        param.put("salaryAdjustRsnId", personChangeLog.getLong("salaryadjustrsn.id"));
        param.put("actionId", personChangeLog.getLong("action.id"));
        Date changeDate = personChangeLog.getDate("changedate");
        // A log without a change date uses today at midnight.
        param.put("changeDate", changeDate == null ? today() : changeDate);
        param.put("creatorId", currUserId);
        return param;
    }

    /**
     * 与 {@link PersonChangeServiceHelper} 取变动原因的键相同：定调薪类型-业务操作-组织编码
     */
    private static String getReasonKey(DynamicObject personChangeLog) {
        // Logs sharing these three values share one rule engine result.
        return PersonChangeServiceHelper.getKey(personChangeLog.getLong("salaryadjustrsn.id"),
            personChangeLog.getLong("action.id"), personChangeLog.getString("salaryfile.org.number"));
    }

    /**
     * Midnight of the current day in the JVM's default time zone.
     */
    private static Date today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
