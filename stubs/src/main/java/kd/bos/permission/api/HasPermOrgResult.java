// Stand-in for the host platform's result of a permitted-organisation query.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 有权组织：全部组织，或给定的组织 id 列表。
 */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? Collections.emptyList() : new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /**
     * 有权的组织 id；有全部组织权限时为空列表。
     */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
