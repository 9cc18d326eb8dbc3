// Replacement of the HR base library's history-model controller interface.
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

/**
 * 历史模型：业务对象（boid）的版本管理。
 */
public interface IHisModelController {

    /**
     * 无时间轴的版本变更：保存新版本，立即生效时原生效版本失效、业务对象取新版本的数据
     */
    HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param);

    /**
     * 启用/禁用业务对象及其全部版本
     */
    void disableOrEnableBo(HisEnableParamBo param);
}
