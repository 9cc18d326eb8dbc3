// Replacement of the shared payroll base library's salary file base-rule filter.
package kd.swc.hsbp.business.addperson.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

/**
 * 核算名单的基础规则：薪资档案在核算期间内有效、正常发放、属于任务的核算组的版本。
 */
public class FilterSalaryFileByBaseRule {

    private FilterSalaryFileByBaseRule() {
    }

    public static FilterSalaryFileByBaseRule createInstance() {
        return new FilterSalaryFileByBaseRule();
    }

    /**
     * 各薪资档案（业务对象 id）满足基础规则的版本 id：版本与期间 [startdate, enddate] 相交、发放状态为
     * "1"、数据状态有效、核算组为任务的核算组；一个档案有多个版本时取生效日期最晚的，按档案 id 的顺序。
     */
    public List<Long> matchSalaryFileVIdList(List<Long> fileIdList, CalPayRollTaskVO payRoll) {
        List<Long> versionIds = new ArrayList<>(fileIdList.size());
        if (fileIdList.isEmpty()) {
            return versionIds;
        }
        QFilter filter = new QFilter("boid", "in", fileIdList);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("paystatus", "=", "1");
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("payrollgroup.id", "=", payRoll.getPayrollgroupId());
        filter.and("bsed", "<=", payRoll.getEnddate());
        filter.and(new QFilter("bsled", ">=", payRoll.getStartdate()).or(QFilter.isNull("bsled")));
        Set<Long> seen = new HashSet<>(fileIdList.size());
        for (DynamicObject version : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid",
            new QFilter[] {filter}, "boid asc,bsed desc")) {
            if (seen.add(version.getLong("boid"))) {
                versionIds.add(version.getLong("id"));
            }
        }
        return versionIds;
    }
}
