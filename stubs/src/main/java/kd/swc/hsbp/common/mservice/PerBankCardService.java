// Replacement of the person information service's bank card service (hrpi IHRPIPerBankCardService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 人员银行卡服务（hrpi）：银行卡为存储中的 hrpi_perbankcard 对象（当前版本 iscurrentversion 为 true，
 * boid 为卡的主键）。请求参数的 dataList 中每项为一张卡，键为 hrpi_perbankcard 的字段名（见 PerBankCardVO.toMap），
 * 银行卡用途 cardpurpose 为用途主键的列表，存为多选基础资料的行。
 * 答复 success 与 data：一个 OperationResult，成功的卡在 successPkIds 中，失败的卡各有一条信息。
 */
public class PerBankCardService {

    private static final String ENTITY = "hrpi_perbankcard";

    /**
     * 新增银行卡；卡的主键由调用方给出，卡号为空时用 "BC" 加主键。新卡的版本（sourcevid）即卡本身，未删除。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
        OperationResult operationResult = new OperationResult();
        for (Map<String, Object> card : (List<Map<String, Object>>) param.get("dataList")) {
            Map<String, Object> values = new HashMap<>(card);
            Object purposes = values.remove("cardpurpose");
            DynamicObject object = StoreRecords.newObject(ENTITY, values);
            setCardPurpose(object, purposes);
            Object id = card.get("id");
            object.set("boid", id);
            object.set("sourcevid", id);
            object.set("iscurrentversion", Boolean.TRUE);
            object.set("isdelete", Boolean.FALSE);
            if (card.get("number") == null) {
                object.set("number", "BC" + id);
            }
            SaveServiceHelper.save(new DynamicObject[] {object});
            operationResult.getSuccessPkIds().add(id);
        }
        return result(operationResult);
    }

    /**
     * 修改银行卡：按卡的主键（boid）改当前版本；没有这张卡时该卡失败。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
        OperationResult operationResult = new OperationResult();
        int index = 0;
        for (Map<String, Object> card : (List<Map<String, Object>>) param.get("dataList")) {
            Object boid = card.get("id");
            QFilter filter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", Boolean.TRUE);
            DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {filter});
            if (found.length == 0) {
                operationResult.setSuccess(false);
                operationResult.addErrorInfo(new ValidationErrorInfo(boid, index, ErrorLevel.Error,
                    ResManager.loadKDString("银行卡不存在。", "PerBankCardService_0", "swc-hsbp-common")));
            } else {
                Map<String, Object> values = new HashMap<>(card);
                values.remove("id");
                Object purposes = values.remove("cardpurpose");
                StoreRecords.fill(found[0], values);
                if (purposes != null) {
                    setCardPurpose(found[0], purposes);
                }
                SaveServiceHelper.save(new DynamicObject[] {found[0]});
                operationResult.getSuccessPkIds().add(boid);
            }
            index++;
        }
        return result(operationResult);
    }

    /**
     * 银行卡用途：替换为每个用途主键一行，行的 fbasedataid 为该用途。
     */
    private static void setCardPurpose(DynamicObject card, Object purposeIds) {
        DynamicObjectCollection rows = card.getDynamicObjectCollection("cardpurpose");
        rows.clear();
        if (purposeIds instanceof Collection) {
            for (Object purposeId : (Collection<?>) purposeIds) {
                rows.addNew().set("fbasedataid_id", purposeId);
            }
        }
    }

    private static Map<String, Object> result(OperationResult operationResult) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", operationResult);
        return result;
    }
}
