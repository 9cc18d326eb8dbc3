package kd.bos.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.EntityStore;

/**
 * The save of test_opentity is registered in src/test/resources/operations.txt with a recording
 * plug-in and a validator that rejects rows without a name.
 */
class OperationServiceImplTest {

    static final List<String> EVENTS = new ArrayList<>();

    @BeforeEach
    void clearEvents() {
        EVENTS.clear();
    }

    @Test
    void runsEventsInOrderAndKeepsInvalidRowsOutOfTheSave() {
        DynamicObject good = row("A");
        DynamicObject bad = row(null);
        OperationResult result = new OperationServiceImpl().localInvokeOperation("save",
            new DynamicObject[] {bad, good}, OperateOption.create());

        assertEquals(Arrays.asList("onPreparePropertys", "initialize", "onAddValidators", "validate 2",
            "beforeExecuteOperationTransaction 1", "beginOperationTransaction", "endOperationTransaction",
            "afterExecuteOperationTransaction"), EVENTS);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(good.getPkValue()), result.getSuccessPkIds());
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        assertEquals(1, infos.size());
        assertEquals("name is required", infos.get(0).getMessage());
        assertEquals("[0]", result.getValidateResult().getErrorDataIndexs().toString());
        assertNotNull(EntityStore.find("test_opentity", good.getPkValue()));
        assertEquals(0L, bad.getPkValue());
    }

    @Test
    void failureInTheTransactionUndoesTheSave() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("fail", "true");
        DynamicObject data = row("A");
        assertThrows(IllegalStateException.class, () -> new OperationServiceImpl().localInvokeOperation("save",
            new DynamicObject[] {data}, option));

        assertEquals("rollbackOperation", EVENTS.get(EVENTS.size() - 1));
        assertNull(EntityStore.find("test_opentity", data.getPkValue()));
    }

    private static DynamicObject row(String name) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("test_opentity"));
        row.set("name", name);
        return row;
    }

    public static class RecordingPlugIn extends AbstractOperationServicePlugIn {

        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            EVENTS.add("onPreparePropertys");
        }

        @Override
        public void initialize(InitOperationArgs e) {
            EVENTS.add("initialize");
        }

        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            EVENTS.add("onAddValidators");
        }

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            EVENTS.add("beforeExecuteOperationTransaction " + e.getDataEntities().length);
        }

        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            EVENTS.add("beginOperationTransaction");
        }

        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            EVENTS.add("endOperationTransaction");
            if (getOption().containsVariable("fail")) {
                throw new IllegalStateException("failed by test");
            }
        }

        @Override
        public void afterExecuteOperationTransaction(AfterOperationArgs e) {
            EVENTS.add("afterExecuteOperationTransaction");
        }

        @Override
        public void rollbackOperation(RollbackOperationArgs e) {
            EVENTS.add("rollbackOperation");
        }
    }

    public static class NameValidator extends AbstractValidator {

        @Override
        public void validate() {
            EVENTS.add("validate " + getDataEntities().length);
            for (ExtendedDataEntity entity : getDataEntities()) {
                if (entity.getDataEntity().getString("name") == null) {
                    addErrorMessage(entity, "name is required");
                }
            }
        }
    }
}
