// Stand-in for the host platform's base data service implementation.
package kd.bos.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料服务，规则见 {@link BaseDataServiceHelper}。
 */
public class BaseDataServiceImpl implements IBaseDataService {

    @Override
    public QFilter getBaseDataFilter(String entityName, Long useOrgId) {
        return BaseDataServiceHelper.getBaseDataFilter(entityName, useOrgId);
    }

    @Override
    public QFilter getBaseDataFilter(String entityName, List<Long> useOrgIds, boolean anyOrg) {
        return BaseDataServiceHelper.getBaseDataFilter(entityName, useOrgIds, anyOrg);
    }
}
