// Stand-in for the host platform's base data service interface.
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料服务：组织可用的基础资料的过滤条件。
 */
public interface IBaseDataService {

    QFilter getBaseDataFilter(String entityName, Long useOrgId);

    /**
     * @param anyOrg 为真时任一组织可用即可，否则须每个组织都可用
     */
    QFilter getBaseDataFilter(String entityName, List<Long> useOrgIds, boolean anyOrg);
}
