/*
 * Runs the create-approve-bill operation on hsas_calperson twice with one OperateOption. The first
 * run has no template variable and is refused with the template message; the second sets the
 * template and the other option variables and mixes a person that is not audited with an audited
 * one, checking that only the audited one passes.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * The cal person rules of creating an approve bill, through its operation. The bill status rules
 * of abandon, delete and submit, and the on-hold rule of create, run in ApproveBillJobsTest.
 */
class CalApproveBillValidatorsTest {

    @Test
    void createNeedsATemplateAndAuditedCalPersons() {
        DynamicObject template = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_approvebilltpl"));
        // The template is stored so that its primary key exists and can be passed as an option
        // variable.
        SaveServiceHelper.save(new DynamicObject[] {template});
        // One person is fully calculated but not audited, the other is audited; only their cal
        // status and file number differ.
        DynamicObject notAudited = calPerson("F01", CalStateEnum.ALL_CALED.getCode());
        DynamicObject audited = calPerson("F03", CalStateEnum.AUDIT.getCode());
        SaveServiceHelper.save(new DynamicObject[] {notAudited, audited});

        OperateOption option = OperateOption.create();
        // No template variable is set yet, so the operation is refused before the cal persons are
        // checked.
        OperationResult noTemplate = OperationServiceHelper.executeOperate("donothing_createapprovebill", "hsas_calperson",
            new DynamicObject[] {audited}, option);
        assertEquals(Collections.singletonList("请选择审批单模板。"), messages(noTemplate));

        // The option is reused, so the variables set from here on apply only to the second run.
        option.setVariableValue("approveBillTplId", String.valueOf(template.getPkValue()));
        // These fill the other option variables the create operation is given besides the
        // template.
        option.setVariableValue("taskId", "9001");
        option.setVariableValue("orgId", "1");
        option.setVariableValue("pageid", "CalApproveBillValidatorsTest");
        OperationResult result = OperationServiceHelper.executeOperate("donothing_createapprovebill", "hsas_calperson",
            new DynamicObject[] {notAudited, audited}, option);

        // The refusal names the file by its number, here F01.
        assertEquals(Collections.singletonList("编号为F01的档案：核算记录不是已审核或审批不通过状态，不能生成审批单。"),
            messages(result));
        // The audited person is the only one that passes.
        assertEquals(Collections.singletonList(audited.getPkValue()), result.getSuccessPkIds());
    }

    private static DynamicObject calPerson(String fileNumber, String calStatus) {
        // The salary file only carries the number that the refusal message quotes.
        DynamicObject salaryFile = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_salaryfile"));
        salaryFile.set("number", fileNumber);
        DynamicObject calPerson = new DynamicObject(EntityMetadataCache.getDataEntityType("hsas_calperson"));
        calPerson.set("salaryfile", salaryFile);
        calPerson.set("calstatus", calStatus);
        return calPerson;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
