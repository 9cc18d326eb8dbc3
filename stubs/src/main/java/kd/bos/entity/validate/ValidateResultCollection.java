// Stand-in for the host platform's validation result of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 一次操作中各校验器给出的全部校验信息。
 */
public class ValidateResultCollection {

    private final List<ValidationErrorInfo> validateErrors = new ArrayList<>();

    public void addValidateErrors(List<ValidationErrorInfo> errors) {
        validateErrors.addAll(errors);
    }

    public List<ValidationErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    /**
     * 有 Error 或 FatalError 级信息的数据的序号（在传给操作的数据中）。
     */
    public HashSet<Integer> getErrorDataIndexs() {
        HashSet<Integer> indexs = new HashSet<>();
        for (ValidationErrorInfo info : validateErrors) {
            if (info.isError()) {
                indexs.add(info.getDataEntityIndex());
            }
        }
        return indexs;
    }
}
