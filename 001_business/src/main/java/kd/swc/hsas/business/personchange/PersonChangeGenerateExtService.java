/*
 * Default extension for person change generation. Inputs pass through unchanged and nothing is
 * saved afterwards beyond a log line.
 */
package kd.swc.hsas.business.personchange;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.personchange.IPersonChangeGenerateExtService;
import kd.sdk.swc.hsas.common.events.personchagne.PersonChangeSaveArgs;

/**
 * 人员变动生成扩展点的标准实现：没有扩展时使用。标准产品没有扩展字段，入参全部继续生成人员变动，
 * 生成后也没有扩展信息要保存。
 */
public class PersonChangeGenerateExtService implements IPersonChangeGenerateExtService {

    private static final Log LOGGER = LogFactory.getLog(PersonChangeGenerateExtService.class);

    /**
     * 没有给出继续生成的参数时，全部入参继续生成
     */
    @Override
    public void checkExtFields(PersonChangeSaveArgs args) {
        // Return parameters already set by someone else are left alone. Otherwise all inputs are
        // carried forward so every one is generated.
        if (args.getReturnParams() == null) {
            args.setReturnParams(args.getInputParams());
        }
    }

    /**
     * 标准产品没有扩展信息，只记录生成的条数
     */
    @Override
    public void savePersonChange(PersonChangeSaveArgs args) {
        // A null input list is logged as size 0.
        LOGGER.info("savePersonChange without extended fields, size={}",
            args.getInputParams() == null ? 0 : args.getInputParams().size());
    }
}
