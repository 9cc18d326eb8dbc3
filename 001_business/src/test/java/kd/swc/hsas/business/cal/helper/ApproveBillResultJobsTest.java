/*
 * Checks how the approve-bill helper reports a submit result and what it writes to the operation
 * log. A fully passed result is expected to show a plain success message. A partly failed one is
 * expected to open a summary form whose title counts bills, successes and failures. Its fail list
 * is expected to leave out the message about draft-only submission. Both outcomes are logged under
 * the operation name for their own bill entity.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The approve-bill list's result summaries and their operation log.
 */
class ApproveBillResultJobsTest {

    /**
     * The partial result has bill count 3, one success pk and two errors, giving "3 bills, 1
     * succeeded, 2 failed" in the title. B2's message repeats the draft-only rule that the title
     * already states, so only B3 is expected in failList.
     */
    @Test
    void submitResultIsSummarisedWithoutTheDraftOnlyMessagesAndLogged() {
        FormView success = view("hsas_approvebill_ok");
        OperationResult allPassed = new OperationResult();
        allPassed.setBillCount(1);
        allPassed.getSuccessPkIds().add(1L);
        FormView mixed = view("hsas_approvebill_mixed");
        OperationResult partly = new OperationResult();
        partly.setSuccess(false);
        partly.setBillCount(3);
        partly.getSuccessPkIds().add(1L);
        partly.addErrorInfo(new ValidationErrorInfo(2L, 1, ErrorLevel.Error, "B2：只有暂存的数据才允许提交"));
        partly.addErrorInfo(new ValidationErrorInfo(3L, 2, ErrorLevel.Error, "B3：审批流程未配置"));

        new HSASCalApproveBillHelper().showSubmitBillResult(allPassed, success);
        new HSASCalApproveBillHelper().showSubmitBillResult(partly, mixed);

        assertEquals(Collections.singletonList("提交成功"), success.getMessages(FormView.SUCCESS));
        FormShowParameter summary = mixed.getShownForms().get(0);
        String title = "共3张审批单，1张提交成功，2张失败，只可对审批状态为暂存或待重新提交且单据中所有数据的停缓发状态为空或已解薪的审批单操作提交。";
        assertEquals(title, summary.getCustomParam("errorMsg"));
        assertEquals(Collections.singletonList("B3：审批流程未配置"), summary.getCustomParam("failList"));
        assertEquals(Collections.singletonList("提交:提交成功"), logs("hsas_approvebill_ok"));
        // Logs are read in id order, so the failure line is expected before the summary line.
        assertEquals(Arrays.asList("提交:B3：审批流程未配置", "提交:" + title), logs("hsas_approvebill_mixed"));
    }

    /**
     * Each view wraps a new bill of its own entity, so the log rows of the two calls can be
     * separated by bizobj.
     */
    private static FormView view(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        return new FormView(new FormShowParameter(), new FormDataModel(bill));
    }

    /**
     * Reads the log rows of one entity in id order and joins operation name and description with a
     * colon.
     */
    private static List<String> logs(String entity) {
        List<String> logs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_log", "opname,opdescription",
            new QFilter[] {new QFilter("bizobj", "=", entity)}, "id")) {
            logs.add(row.getString("opname") + ":" + row.getString("opdescription"));
        }
        return logs;
    }
}
