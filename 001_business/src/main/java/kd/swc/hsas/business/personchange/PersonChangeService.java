package kd.swc.hsas.business.personchange;

import java.util.List;
import java.util.Map;

/**
 * 人员变动服务：业务数据生成、废弃人员变动的入口，由 {@link PersonChangeServiceHelper} 处理。
 */
public class PersonChangeService {

    /**
     * 业务数据生成人员变动
     *
     * @param params 生成人员变动所需的数据
     * @return 调用结果
     */
    public Map<String, Object> genPersonChangeForBizData(List<Map<String, Object>> params) {
        // Both methods only delegate, and the results come unchanged from
        // PersonChangeServiceHelper.
        return PersonChangeServiceHelper.getInstance().genPersonChangeForBizData(params);
    }

    /**
     * 废弃人员变动
     *
     * @param type 数据来源
     * @param params 废弃的数据
     * @return 调用结果
     */
    public Map<String, Object> abandonPersonChange(String type, List<Map<String, Object>> params) {
        return PersonChangeServiceHelper.getInstance().abandonPersonChange(type, params);
    }
}
