// Replacement of the HR base library's history-version request.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 版本变更参数：实体编码、是否立即生效、操作类型和各业务对象的新版本数据（boid 指向业务对象，为 0 时新建业务对象）。
 */
public class HisVersionParamBo {

    private String entityNumber;

    private boolean effImmediately;

    private String operateType;

    private DynamicObject[] hisDyns;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }
}
