// Replacement of the social insurance calculation service (hcsi ICalResultService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 社保计算服务（hcsi）：社保计算结果为存储中的 hcsi_calperson 对象，分录 entryentity 为各社保项目的结果。
 * 查询给出各对象的 Map（字段名到值，引用的实体给主键，分录为行的 Map 列表）。
 */
public class InsuranceResultService {

    private static final Log LOGGER = LogFactory.getLog(InsuranceResultService.class);

    public List<Map<String, Object>> getCalPersonByIds(List<Long> ids) {
        List<Map<String, Object>> result = new ArrayList<>(ids.size());
        for (DynamicObject object : BusinessDataServiceHelper.load("hcsi_calperson", "id",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            result.add(StoreRecords.toMap(object));
        }
        return result;
    }

    /**
     * 记下一次提交（type "1" 接收、"2" 回滚）的结果：成功的主键与失败原因。
     */
    public void updateLog(String type, List<Long> successIds, Map<Long, String> failReasons, Long logId) {
        LOGGER.info("hcsi ICalResultService.updateLog: log {}, type {}, succeeded {}, failed {}", logId, type,
            successIds, failReasons);
    }
}
