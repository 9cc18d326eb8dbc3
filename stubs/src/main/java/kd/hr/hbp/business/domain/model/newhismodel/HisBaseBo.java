// Replacement of the HR base library's history-model target (entity and business objects).
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * 历史模型操作的对象：实体编码和业务对象ID（boid）。
 */
public class HisBaseBo {

    private String entityNumber;

    private List<Long> boIdList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }
}
