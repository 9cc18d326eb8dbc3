package kd.swc.hsas.opplugin.validator.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Pay schedules and their templates through their operations.
 */
class PayScheduleValidatorsTest {

    private static final long DAY = 24L * 3600L * 1000L;

    @Test
    void saveChecksDatesAndSceneOfThePayrollGroup() {
        DynamicObject payrollGrpV = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payrollgrp"));
        payrollGrpV.getDynamicObjectCollection("payrollsceneentry").addNew().set("payrollscene", ref("hsas_payrollscene", 601L));
        SaveServiceHelper.save(new DynamicObject[] {payrollGrpV});
        DynamicObject reversed = schedule("hsas_payschedule", "PS01", payrollGrpV, 601L);
        reversed.set("enddate", new Date(reversed.getDate("startdate").getTime() - DAY));
        DynamicObject otherScene = schedule("hsas_payschedule", "PS02", payrollGrpV, 602L);
        DynamicObject valid = schedule("hsas_payschedule", "PS03", payrollGrpV, 601L);

        OperationResult save = run("save", "hsas_payschedule", reversed, otherScene, valid);
        assertEquals(Arrays.asList("发薪计划PS01：开始日期不能晚于结束日期。", "发薪计划PS02：算薪场景不属于所选的薪资核算组。"),
            messages(save));
        assertEquals("PS03", EntityStore.find("hsas_payschedule", valid.getPkValue()).getString("name"));

        DynamicObject first = schedule("hsas_payschedulecus", "PS04", payrollGrpV, 601L);
        DynamicObject second = schedule("hsas_payschedulecus", "PS05", payrollGrpV, 601L);
        OperationResult cusSave = run("donothing_save", "hsas_payschedulecus", first, second);
        assertEquals(Collections.singletonList("发薪计划每次只能保存一条。"), messages(cusSave));
        assertEquals(Collections.singletonList(first.getPkValue()), cusSave.getSuccessPkIds());
    }

    @Test
    void deleteNeedsADraftAndMarkingAScheduleInForce() {
        DynamicObject draft = schedule("hsas_payschedule", "PS11", null, 0L);
        draft.set("status", "A");
        DynamicObject audited = schedule("hsas_payschedule", "PS12", null, 0L);
        audited.set("status", "C");
        audited.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] {draft, audited});

        OperationResult mark = run("donothing_processing", "hsas_payschedule", draft, audited);
        assertEquals(Collections.singletonList("发薪计划PS11未审核或已禁用，不能标记状态。"), messages(mark));
        assertEquals(PayScheduleStatusEnum.PROCESSING.getCode(), audited.getString("schedulestatus"));

        OperationResult delete = run("delete", "hsas_payschedule", draft, audited);
        assertEquals(Collections.singletonList("发薪计划PS12（2024-03-01~2024-03-31）不是暂存状态，不能删除。"),
            messages(delete));
        assertNull(EntityStore.find("hsas_payschedule", draft.getPkValue()));
    }

    @Test
    void templateEnablesWhenAuditedAndDisablesWhenEnabled() {
        DynamicObject draft = template("PT01", "A", "0");
        DynamicObject audited = template("PT02", "C", "0");
        SaveServiceHelper.save(new DynamicObject[] {draft, audited});

        assertEquals(Collections.singletonList("发薪计划模板PT01未审核，不能启用。"),
            messages(run("enable", "hsas_payscheduletpl", draft, audited)));
        assertEquals("1", audited.getString("enable"));
        assertEquals(Collections.singletonList("发薪计划模板PT01已禁用。"),
            messages(run("disable", "hsas_payscheduletpl", draft, audited)));
        assertEquals("0", audited.getString("enable"));
    }

    private static OperationResult run(String operationKey, String entity, DynamicObject... data) {
        return OperationServiceHelper.executeOperate(operationKey, entity, data, OperateOption.create());
    }

    private static DynamicObject schedule(String entity, String name, DynamicObject payrollGrpV, long payrollSceneId) {
        DynamicObject schedule = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        schedule.set("number", name);
        schedule.set("name", name);
        schedule.set("payrollgrpv", payrollGrpV);
        schedule.set("payrollscene", payrollSceneId == 0L ? null : ref("hsas_payrollscene", payrollSceneId));
        schedule.set("startdate", date("2024-03-01"));
        schedule.set("enddate", date("2024-03-31"));
        return schedule;
    }

    private static DynamicObject template(String name, String status, String enable) {
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_payscheduletpl"));
        template.set("name", name);
        template.set("status", status);
        template.set("enable", enable);
        return template;
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    private static Date date(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
