// Replacement of the shared payroll base library's formula helper.
package kd.swc.hsbp.business.cal.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 公式元素改名。公式文本（hsas_formula 的 originalexp）按名称引用项目，写作 "前缀[名称]"（前缀不分
 * 大小写，括号也可为全角【】），如 "AC[累计应发]" 引用累加器。项目改名后公式文本随之改写。
 */
public class FormulaHelper {

    private static final Map<String, String> ITEM_ENTITIES = new HashMap<>(2);

    static {
        ITEM_ENTITIES.put("AC", "hsas_accumulator");
    }

    private FormulaHelper() {
    }

    /**
     * 与存储中相比改了名的项目：返回旧名称到新名称；uniqueCodeRelMap 中放入这些项目的唯一编码到新名称。
     *
     * @param dataMap 项目 id 到新名称
     * @param itemType 项目前缀，如 "AC"
     */
    public static Map<String, String> getChangeMap(Map<Long, String> dataMap, String itemType,
            Map<String, String> uniqueCodeRelMap) {
        Map<String, String> changeMap = new HashMap<>(dataMap.size());
        if (dataMap.isEmpty()) {
            return changeMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ITEM_ENTITIES.get(itemType));
        DynamicObject[] stored = helper.queryOriginalArray("id,name,uniquecode",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(dataMap.keySet()))});
        for (DynamicObject item : stored) {
            String oldName = item.getString("name");
            String newName = dataMap.get(item.getLong("id"));
            if (oldName != null && newName != null && !oldName.equals(newName)) {
                changeMap.put(oldName, newName);
                uniqueCodeRelMap.put(item.getString("uniquecode"), newName);
            }
        }
        return changeMap;
    }

    /**
     * 把各公式文本中的 "前缀[旧名称]" 改为 "前缀[新名称]"，保存改动了的公式；返回改动的公式个数。
     *
     * @param changeMap 旧名称到新名称
     * @param uniqueCodeRelMap 改名项目的唯一编码到新名称（见 getChangeMap）
     */
    public static int updateCalElementName(Map<String, String> changeMap, Map<String, String> uniqueCodeRelMap,
            String itemType) {
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject formula : formulaHelper.query("id,originalexp", new QFilter[0])) {
            String text = formula.getString("originalexp");
            String renamed = rename(text, changeMap, itemType);
            if (text != null && !text.equals(renamed)) {
                formula.set("originalexp", renamed);
                changed.add(formula);
            }
        }
        formulaHelper.update(changed.toArray(new DynamicObject[0]));
        return changed.size();
    }

    /**
     * 改写一段公式文本中的元素名称。
     */
    static String rename(String text, Map<String, String> changeMap, String itemType) {
        if (text == null) {
            return null;
        }
        Pattern element = Pattern.compile(
            "(?i)(?<![A-Za-z_])(" + Pattern.quote(itemType) + ")([\\[【])([^\\]】]*)([\\]】])");
        Matcher matcher = element.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String newName = changeMap.get(matcher.group(3));
            String replacement = newName == null ? matcher.group()
                : matcher.group(1) + matcher.group(2) + newName + matcher.group(4);
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
