// Replacement of the shared payroll base library's report field node helper.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 报表的可选字段，保存在实体 hsbp_rptshownode：rptformid 报表表单标识、number 标识、name 名称、
 * queryfield 查询字段、ismorefilter 是否用作更多过滤、seq 顺序。
 */
public class RptShowNodeHelper {

    private RptShowNodeHelper() {
    }

    /**
     * 报表的全部字段，按标识，按 seq 的顺序。
     */
    public static Map<String, RptShowNodeVo> queryRptShowNodeMap(String formId) {
        Map<String, RptShowNodeVo> nodes = new LinkedHashMap<>();
        for (RptShowNodeVo node : queryNodes(formId)) {
            nodes.put(node.getKey(), node);
        }
        return nodes;
    }

    /**
     * 报表用作更多过滤的字段，按 seq 的顺序。
     */
    public static List<RptShowNodeVo> getMoreFilterNodes(String formId) {
        List<RptShowNodeVo> nodes = new ArrayList<>();
        for (RptShowNodeVo node : queryNodes(formId)) {
            if (node.isMoreFilter()) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static List<RptShowNodeVo> queryNodes(String formId) {
        List<RptShowNodeVo> nodes = new ArrayList<>();
        QFilter filter = new QFilter("rptformid", "=", formId);
        for (DynamicObject row : new SWCDataServiceHelper("hsbp_rptshownode").queryOriginalCollection(
            "number,name,queryfield,ismorefilter", new QFilter[] {filter}, "seq asc")) {
            nodes.add(new RptShowNodeVo(row.getString("number"), row.getString("name"), row.getString("queryfield"),
                row.getBoolean("ismorefilter")));
        }
        return nodes;
    }
}
