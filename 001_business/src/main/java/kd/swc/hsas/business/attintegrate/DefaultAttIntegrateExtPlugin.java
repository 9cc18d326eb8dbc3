/*
 * Logs the salary file id and business item id of each created-bizdata event and changes nothing
 * on the event.
 */
package kd.swc.hsas.business.attintegrate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hsas.business.extpoint.attinteg.IAttIntegrateExtPlugin;
import kd.sdk.swc.hsas.common.events.attinteg.AfterCreateBizDataEvent;

/**
 * 考勤集成扩展点的标准实现，在扩展插件之前调用：标准产品按考勤数据生成的业务数据原样保存，
 * 不替换事件中的业务数据。
 */
public class DefaultAttIntegrateExtPlugin implements IAttIntegrateExtPlugin {

    private static final Log logger = LogFactory.getLog(DefaultAttIntegrateExtPlugin.class);

    @Override
    public void afterCreateBizData(AfterCreateBizDataEvent event) {
        logger.info("afterCreateBizData keeps bizdata of salaryFileId={}, bizItemId={}", event.getSalaryFileId(),
            event.getBizItemId());
    }
}
