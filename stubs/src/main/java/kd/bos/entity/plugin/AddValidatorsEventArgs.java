// Stand-in for the host platform's add-validators event arguments.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 加入校验器：操作按加入的顺序执行这些校验器。
 */
public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
