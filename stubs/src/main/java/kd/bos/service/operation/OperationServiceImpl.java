// Stand-in for the host platform's operation service: runs an operation through its plug-ins.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperationRegistry;
import kd.bos.entity.operate.OperationRegistry.Registration;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.OperateEventArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作服务：按登记（{@link OperationRegistry}）找到实体某操作的类型、插件和校验器，依次执行
 * onPreparePropertys、initialize、onAddValidators、校验、beforeExecuteOperationTransaction，
 * 事务内 beginOperationTransaction、操作自身的动作、endOperationTransaction，事务提交后
 * afterExecuteOperationTransaction。保存时按编码规则给没有编码的数据编号；删除时最后一个校验器是引用检查
 * （{@link RefCheckValidator}）。事务内某一步抛出异常时回滚事务、调用 rollbackOperation，
 * 再把异常抛给调用方。
 */
public class OperationServiceImpl {

    /** 有数据因校验错误不参与操作时的提示。 */
    public static final String VALIDATE_MESSAGE = "数据校验发现错误。";

    /** 插件取消操作而没有给出提示时的提示。 */
    public static final String CANCEL_MESSAGE = "操作插件取消了操作。";

    /** 为 "1" 或 "true" 时不执行校验器的操作参数。 */
    private static final String IGNORE_VALIDATOR = "ignore_validator";

    /**
     * 对数据执行操作；实体取自数据的类型。
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        return invokeOperation(operationKey, entity, dataEntities, option);
    }

    /**
     * 对实体 entity 的数据执行操作 operationKey。
     *
     * @throws KDBizException 实体没有该操作时
     */
    public OperationResult invokeOperation(String operationKey, String entity, DynamicObject[] dataEntities,
            OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        if (dataEntities.length == 0) {
            return result;
        }
        Registration registration = OperationRegistry.find(entity, operationKey);
        if (registration == null) {
            throw new KDBizException("实体 " + entity + " 没有操作 " + operationKey + "。");
        }
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String className : registration.getClassNames()) {
            Object instance = newInstance(className);
            if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                plugIn.setContext(operateOption, result);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        return execute(operationKey, entity, registration, dataEntities, operateOption, plugIns, validators, result);
    }

    private OperationResult execute(String operationKey, String entity, Registration registration,
            DynamicObject[] dataEntities, OperateOption option, List<AbstractOperationServicePlugIn> plugIns,
            List<AbstractValidator> validators, OperationResult result) {
        InitOperationArgs initArgs = new InitOperationArgs(operationKey, dataEntities);
        plugIns.forEach(plugIn -> plugIn.initialize(initArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        validators.addAll(validatorArgs.getValidators());
        if ("delete".equals(registration.getType())) {
            validators.add(new RefCheckValidator());
        }

        DynamicObject[] data = validate(entity, operationKey, entities(initArgs), validators, option, result);
        if (data.length == 0) {
            return result;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, data);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                result.setSuccess(false);
                result.setMessage(CANCEL_MESSAGE);
                return result;
            }
        }
        data = entities(beforeArgs);

        TXHandle tx = TX.required();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, data);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            data = entities(beginArgs);
            if (!beginArgs.isCancelOperation() && data.length > 0) {
                doAction(entity, registration, data);
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, data);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
            data = entities(endArgs);
        } catch (RuntimeException e) {
            tx.markRollback();
            tx.close();
            RollbackOperationArgs rollbackArgs = new RollbackOperationArgs(operationKey, data);
            plugIns.forEach(plugIn -> plugIn.rollbackOperation(rollbackArgs));
            throw e;
        } finally {
            tx.close();
        }
        for (DynamicObject dataEntity : data) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, data);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        return result;
    }

    /**
     * 依次执行校验器，把校验信息放进结果，返回没有 Error / FatalError 的数据。已有 FatalError 的数据
     * 不再交给后面的校验器。
     */
    private DynamicObject[] validate(String entity, String operationKey, DynamicObject[] dataEntities,
            List<AbstractValidator> validators, OperateOption option, OperationResult result) {
        String ignore = option.getVariableValue(IGNORE_VALIDATOR);
        if ("1".equals(ignore) || "true".equals(ignore)) {
            return dataEntities;
        }
        ExtendedDataEntity[] all = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            all[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> fatal = new HashSet<>();
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> rows = new ArrayList<>(all.length);
            for (ExtendedDataEntity row : all) {
                if (!fatal.contains(row.getDataEntityIndex())) {
                    rows.add(row);
                }
            }
            validator.setContext(entity, operationKey, option, rows.toArray(new ExtendedDataEntity[0]));
            validator.initialize();
            validator.validate();
            for (ValidationErrorInfo info : validator.getValidateErrors()) {
                if (ErrorLevel.FatalError.name().equals(info.getErrorLevel())) {
                    fatal.add(info.getDataEntityIndex());
                }
            }
            result.getValidateResult().addValidateErrors(validator.getValidateErrors());
        }
        Set<Integer> failed = result.getValidateResult().getErrorDataIndexs();
        if (failed.isEmpty()) {
            return dataEntities;
        }
        result.setSuccess(false);
        result.setMessage(VALIDATE_MESSAGE);
        List<DynamicObject> passed = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                passed.add(dataEntities[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * 操作自身的动作：保存、删除、改状态后保存，donothing 不做什么。
     */
    private void doAction(String entity, Registration registration, DynamicObject[] data) {
        switch (registration.getType()) {
            case "save":
                assignNumbers(entity, data);
                SaveServiceHelper.save(data);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>(data.length);
                for (DynamicObject dataEntity : data) {
                    pks.add(dataEntity.getPkValue());
                }
                DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", pks)});
                break;
            case "submit":
                setAndSave(data, statusField(registration, data), "B");
                break;
            case "audit":
                setAndSave(data, statusField(registration, data), "C");
                break;
            case "unsubmit":
            case "unaudit":
                setAndSave(data, statusField(registration, data), "A");
                break;
            case "enable":
                setAndSave(data, "enable", "1");
                break;
            case "disable":
                setAndSave(data, "enable", "0");
                break;
            case "donothing":
                break;
            default:
                throw new KDBizException("未知的操作类型 " + registration.getType() + "。");
        }
    }

    /**
     * 保存时给编码（number）为空的数据按实体的编码规则编号；实体元数据没有声明 number 或没有编码规则时不编号。
     */
    private static void assignNumbers(String entity, DynamicObject[] data) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("number") == null) {
            return;
        }
        for (DynamicObject dataEntity : data) {
            String number = dataEntity.getString("number");
            CodeRuleInfo codeRule = number == null || number.trim().isEmpty()
                ? CodeRuleServiceHelper.getCodeRule(entity, dataEntity, null) : null;
            if (codeRule != null) {
                dataEntity.set("number", CodeRuleServiceHelper.getNumber(codeRule, dataEntity));
            }
        }
    }

    private static String statusField(Registration registration, DynamicObject[] data) {
        if (registration.getStatusField() != null) {
            return registration.getStatusField();
        }
        return data[0].containsProperty("billstatus") ? "billstatus" : "status";
    }

    private static void setAndSave(DynamicObject[] data, String field, String value) {
        for (DynamicObject dataEntity : data) {
            dataEntity.set(field, value);
        }
        SaveServiceHelper.save(data);
    }

    private static DynamicObject[] entities(OperateEventArgs args) {
        DynamicObject[] data = args.getDataEntities();
        return data == null ? new DynamicObject[0] : data;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
