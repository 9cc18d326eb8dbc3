// Replacement of the HR base library's permission dimension-value result.
package kd.hr.hbp.common.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 用户在某个权限维度上有权限的维度值ID。
 */
public class DimValueResult {

    private final Set<String> dimValueIds;

    public DimValueResult(Set<String> dimValueIds) {
        this.dimValueIds = dimValueIds == null ? new HashSet<>(0) : new HashSet<>(dimValueIds);
    }

    public Set<String> getDimValueIds() {
        return Collections.unmodifiableSet(dimValueIds);
    }
}
