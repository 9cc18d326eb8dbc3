// Replacement of the shared payroll base library's rule-based person filter.
package kd.swc.hsbp.business.addperson.rulefilte;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;

/**
 * 按核算名单规则（hsas_callistrule 的 rulecontent）筛选薪资档案版本。规则条件的参数是薪资档案上的
 * 字段（可带路径，如 "empgroup.number"）。
 */
public class AddPersonByRuleHelper {

    private AddPersonByRuleHelper() {
    }

    /**
     * 满足任务名单规则的档案版本 id（保持原顺序）。规则取与 [startDate, endDate] 相交、生效日期最晚的
     * 有效版本；规则没有这样的版本时没有人满足。
     */
    public static List<Long> filterPersonWithRule(List<Long> salaryFileVidList, CalPayRollTaskVO payRoll,
            Date startDate, Date endDate) {
        List<Long> matched = new ArrayList<>(salaryFileVidList.size());
        String ruleContent = queryRuleContent(payRoll.getRuleId(), startDate, endDate);
        if (ruleContent == null || salaryFileVidList.isEmpty()) {
            return matched;
        }
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        RuleConditionInfo rule = JSON.parseObject(ruleContent, RuleConditionInfo.class);
        if (rule != null && rule.getConditionList() != null) {
            for (ConditionInfo condition : rule.getConditionList()) {
                addField(fields, condition.getParam());
                if ("1".equals(condition.getValueType())) {
                    addField(fields, condition.getValue());
                }
            }
        }
        GeneralFilterCompareService compareService = new GeneralFilterCompareService();
        Set<Long> matchedIds = new HashSet<>();
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection(
            String.join(",", fields), new QFilter[] {new QFilter("id", "in", salaryFileVidList)})) {
            Map<String, Object> values = new HashMap<>(fields.size());
            for (String field : fields) {
                values.put(field, file.get(field));
            }
            if (compareService.isMatch(ruleContent, values)) {
                matchedIds.add(file.getLong("id"));
            }
        }
        for (Long id : salaryFileVidList) {
            if (matchedIds.contains(id)) {
                matched.add(id);
            }
        }
        return matched;
    }

    private static void addField(Set<String> fields, String field) {
        if (field != null && !field.trim().isEmpty()) {
            fields.add(field.trim());
        }
    }

    private static String queryRuleContent(Long ruleId, Date startDate, Date endDate) {
        QFilter filter = new QFilter("boid", "=", ruleId);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        filter.and("bsed", "<=", endDate);
        filter.and(new QFilter("bsled", ">=", startDate).or(QFilter.isNull("bsled")));
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObject version = new SWCDataServiceHelper("hsas_callistrule").queryOriginalOne("rulecontent",
            new QFilter[] {filter}, "bsed desc");
        return version == null ? null : version.getString("rulecontent");
    }
}
