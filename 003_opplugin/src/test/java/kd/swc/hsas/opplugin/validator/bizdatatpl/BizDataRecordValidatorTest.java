package kd.swc.hsas.opplugin.validator.bizdatatpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Rejecting business data records (BizDataRecordRejectOp): the reason is required, and rejected,
 * abandoned or used records cannot be rejected.
 */
class BizDataRecordValidatorTest {

    @Test
    void rejectNeedsAReasonAndARejectableRecord() {
        DynamicObject abandoned = record("BD01", "F", 0);
        DynamicObject used = record("BD02", "C", 1);
        DynamicObject audited = record("BD03", "C", 0);
        SaveServiceHelper.save(new DynamicObject[] {abandoned, used, audited});
        SWCAppCache.get("hsas_bizdatarecord_cache_key").put("rejectIdList",
            new ArrayList<>(Arrays.asList(abandoned.getLong("id"), used.getLong("id"), audited.getLong("id"))));

        assertEquals(Collections.singletonList("请填写异常说明。"), messages(reject(OperateOption.create(), audited)));

        OperateOption option = OperateOption.create();
        option.setVariableValue("opreason", "wrong amount");
        OperationResult result = reject(option, abandoned, used, audited);

        assertEquals(Arrays.asList("BD01的数据状态为已废弃，不能驳回。", "BD02的使用次数>=1，不能驳回。"), messages(result));
        assertEquals("R", EntityStore.find("hsas_bizdatarecord", audited.getPkValue()).getString("auditstatus"));
    }

    private static OperationResult reject(OperateOption option, DynamicObject... records) {
        return OperationServiceHelper.executeOperate("donothing_reject", "hsas_bizdatarecord", records, option);
    }

    private static DynamicObject record(String identifyNumber, String auditStatus, int usageCount) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_bizdatarecord"));
        record.set("identifynumber", identifyNumber);
        record.set("auditstatus", auditStatus);
        record.set("usagecount", usageCount);
        return record;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
