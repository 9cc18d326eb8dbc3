// Replacement of the payroll SDK's person-change generation extension point.
package kd.sdk.swc.hsas.business.extpoint.personchange;

import kd.sdk.swc.hsas.common.events.personchagne.PersonChangeSaveArgs;

/**
 * 人员变动生成扩展点。
 */
public interface IPersonChangeGenerateExtService {

    /**
     * 校验扩展字段，扩展可通过 setReturnParams 替换继续生成的参数
     *
     * @param args 人员变动保存参数
     */
    void checkExtFields(PersonChangeSaveArgs args);

    /**
     * 人员变动生成后保存扩展信息
     *
     * @param args 人员变动保存参数
     */
    void savePersonChange(PersonChangeSaveArgs args);
}
