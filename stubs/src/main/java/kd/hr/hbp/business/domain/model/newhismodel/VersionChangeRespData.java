// Replacement of the HR base library's version-change result data.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 版本变更结果：新保存的版本，以及同步后的业务对象（当前版本）。
 */
public class VersionChangeRespData {

    private final List<DynamicObject> versions;

    private final List<DynamicObject> currentBos;

    public VersionChangeRespData(List<DynamicObject> versions, List<DynamicObject> currentBos) {
        this.versions = versions;
        this.currentBos = currentBos;
    }

    public List<DynamicObject> getVersions() {
        return versions;
    }
}
