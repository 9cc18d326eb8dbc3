// Stand-in for the host platform's operation validator base.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 操作校验器：操作在执行前把要操作的数据交给每个校验器，校验器用 addXxxMessage 记下某条数据的
 * 问题。Error 与 FatalError 级的信息使该数据不参与操作，见 {@link ErrorLevel}。
 */
public abstract class AbstractValidator {

    /** 本次要校验的数据。 */
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String entityKey;

    private String operateKey;

    private OperateOption option;

    private final List<ValidationErrorInfo> validateErrors = new ArrayList<>();

    /**
     * 由操作调用：交给校验器实体编码、操作编码、操作参数和要校验的数据。
     */
    public void setContext(String entityKey, String operateKey, OperateOption option,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    /**
     * 在 {@link #validate()} 之前调用一次，子类在此准备校验要用的数据；默认不做什么。
     */
    public void initialize() {
    }

    /**
     * 校验 {@link #getDataEntities()}。
     */
    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * 被操作实体的编码。
     */
    public String getEntityKey() {
        return entityKey;
    }

    /**
     * 操作编码，如 save、submit。
     */
    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    /**
     * 记下一条 Error 级信息。
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /**
     * 记下一条信息。数据为 null 时信息不属于任何数据（主键为 null，序号为 -1）。
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        Object pkValue = null;
        int index = -1;
        if (dataEntity != null) {
            index = dataEntity.getDataEntityIndex();
            pkValue = dataEntity.getDataEntity() == null ? null : dataEntity.getDataEntity().getPkValue();
        }
        validateErrors.add(new ValidationErrorInfo(pkValue, index, level, message));
    }

    /**
     * 本校验器记下的全部信息。
     */
    public List<ValidationErrorInfo> getValidateErrors() {
        return validateErrors;
    }
}
