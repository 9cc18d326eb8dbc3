// Replacement of the payroll SDK's attendance-integration extension point.
package kd.sdk.swc.hsas.business.extpoint.attinteg;

import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

/**
 * 考勤集成扩展点。
 */
public interface IAttIntegrateExtPlugin {

    /**
     * 考勤数据生成业务数据后调用，扩展可通过事件替换生成的业务数据
     *
     * @param event 生成业务数据事件
     */
    void afterCreateBizData(AfterCreateBizDataEvent event);
}
