// Replacement of the HR common service's message service (hrcs IHRCSMsgService), in-process.
package kd.swc.hsbp.common.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息服务（hrcs）：消息订阅所用的接口。订阅存放在存储的 hrcs_msgsubscriber 对象中，其分录 entryentity
 * 的 api 字段为所用接口；每个接口答复为 {"id": 接口主键}。
 */
public class MsgService {

    public List<HashMap<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        List<HashMap<String, String>> apiInfos = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("hrcs_msgsubscriber", "entryentity.api.id",
            new QFilter[] {new QFilter("number", "=", msgSubNo)})) {
            long apiId = row.getLong("entryentity.api.id");
            if (apiId != 0L) {
                HashMap<String, String> apiInfo = new HashMap<>(2);
                apiInfo.put("id", String.valueOf(apiId));
                apiInfos.add(apiInfo);
            }
        }
        return apiInfos;
    }
}
