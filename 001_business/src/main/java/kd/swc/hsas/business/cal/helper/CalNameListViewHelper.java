/*
 * Builds and keeps in step the column list of a payroll name-list view, using the field
 * configuration records flagged for view use. getEntryList produces the starting column order, and
 * initCalShcemeViewEntryEntity turns that list into table rows. synEntry and synEntryForListOp
 * compare an existing column entry with the current configs, using a key made of the source number
 * and the field number joined by a dot. Each new column gets the id of the color record numbered
 * #333333 and a square character as its color text.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalNameListViewEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalNameListViewHelper {

    /**
     * 首次获取字段实体添加
     * 
     * @return List<CalNameListViewEntryInfo>
     */

    public List<CalNameListViewEntryInfo> getEntryList() {

        // The result order is fixed: first the locked columns in getDisableFieldKeyList order,
        // then every config whose key starts with hsas_calperson, then all remaining configs.
        List<CalNameListViewEntryInfo> calListViewEntryInfos = new ArrayList(10);
        // keyList.get(i) below reads indexes 0 to 2, so this list must hold at least three keys.
        List<String> keyList = getDisableFieldKeyList();

        // 字段配置信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter isShowFilter = new QFilter("isusedbyviewsch", "=", "1");
        String selectProperties = "name,number,perruleobj.number,perruleobj.name,field";
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {isShowFilter});

        // 颜色配置信息
        SWCDataServiceHelper colorHelper = new SWCDataServiceHelper("hsas_calcolor");
        QFilter filter = new QFilter("number", "=", "#333333");
        // The id of this color record becomes the calcolor value of every column built below.
        DynamicObject black = colorHelper.queryOne("id,number", new QFilter[] {filter});
        long blackId = black.getLong("id");
        String squareFrame = "■";
        // There is one pass per locked key, so their order does not depend on the order the query
        // returns. Only the first matching config is taken, and a key with no config produces no
        // row.
        for (int i = 0; i < 3; ++i) {
            for (DynamicObject dy : dynamicObjects) {
                String fieldKey = dy.getString("perruleobj.number") + '.' + dy.getString("number");
                if (!SWCStringUtils.equals(fieldKey, keyList.get(i))) {
                    continue;
                } else {
                    CalNameListViewEntryInfo calNameListViewEntryInfo;
                    // Only the first locked key gets "1" and String.valueOf(0 + 1) = "1" in these
                    // two positions. The second and third locked keys get "0" and "0".
                    if (i == 0) {
                        calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"), dy.getLocaleString("perruleobj.name"), squareFrame, 0, "1",
                                String.valueOf(i + 1), 1, dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
                    } else {
                        calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"), dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                                dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
                    }
                    calListViewEntryInfos.add(calNameListViewEntryInfo);
                    break;
                }
            }

        }
        for (DynamicObject dy : dynamicObjects) {
            String fieldKey = dy.getString("perruleobj.number") + "." + dy.getString("number");
            if (!fieldKey.startsWith("hsas_calperson")) {
                continue;
            }
            CalNameListViewEntryInfo calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"), dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                    dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
            calListViewEntryInfos.add(calNameListViewEntryInfo);
        }
        for (DynamicObject dy : dynamicObjects) {
            String fieldKey = dy.getString("perruleobj.number") + "." + dy.getString("number");
            // Skips locked and hsas_calperson keys so that no config is added twice. Any extra
            // config that repeats a locked key is dropped here as well.
            if (keyList.contains(fieldKey) || fieldKey.startsWith("hsas_calperson")) {
                continue;
            }
            CalNameListViewEntryInfo calNameListViewEntryInfo = new CalNameListViewEntryInfo(dy.getLocaleString("name"), dy.getLocaleString("perruleobj.name"), squareFrame, 0, "0", "0", 1,
                    dy.getString("perruleobj.number"), dy.getString("number"), blackId, dy.getString("field"));
            calListViewEntryInfos.add(calNameListViewEntryInfo);
        }
        return calListViewEntryInfos;
    }

    /**
     * 为名单视图分录赋值。
     */
    public TableValueSetter initCalShcemeViewEntryEntity(List<CalNameListViewEntryInfo> calNameListViewEntryInfoList) {
        // An empty input gives a setter with the eleven fields and no rows.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("fieldname");
        vs.addField("source");
        vs.addField("color");
        vs.addField("isfreezecolumn");
        vs.addField("sort");
        vs.addField("sortpriority");
        vs.addField("isdisplay");
        vs.addField("sourcekey");
        vs.addField("fieldkey");
        vs.addField("calcolor");
        vs.addField("field");
        for (CalNameListViewEntryInfo calViewEntryInfo : calNameListViewEntryInfoList) {
            // Values are placed by position, so this array must follow the addField order above.
            // The eleventh value, getCalPersonField, fills "field".
            vs.addRow(new Object[] {calViewEntryInfo.getFieldName(), calViewEntryInfo.getSource(), calViewEntryInfo.getColor(), calViewEntryInfo.getIsFreezeColumn(),
                    calViewEntryInfo.getSort(), calViewEntryInfo.getSortPriority(), calViewEntryInfo.getIsDisplay(), calViewEntryInfo.getSourceKey(), calViewEntryInfo.getFieldKey(),
                    calViewEntryInfo.getCalColor(), calViewEntryInfo.getCalPersonField()});

        }
        return vs;
    }

    /**
     * 不可编辑列字段唯一标识
     */
    public List<String> getDisableFieldKeyList() {
        // Each key is a source-entity number and a field number joined by a dot, which is how the
        // other methods build config keys.
        List<String> disableFieldNameSet = new ArrayList(16);
        // 核算数据：员工档案号，人员信息：人员，档案信息：工号
        disableFieldNameSet.add("hsas_salaryfile.number");
        disableFieldNameSet.add("hsas_personhr.name");
        disableFieldNameSet.add("hsas_employee.empnumber");
        return disableFieldNameSet;
    }

    /**
     * 同步实体数据
     */
    public int synEntry(String type, IDataModel model) {

        // 字段配置信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter isShowFilter = new QFilter("isusedbyviewsch", "=", "1");
        String selectProperties = "name,number,perruleobj.number,perruleobj.name,field";
        // This is the same config query as getEntryList, so both methods work from the same column
        // set.
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[] {isShowFilter});

        // 名单实体列信息
        DynamicObjectCollection entryEntity = model.getEntryEntity("columnentryentity");

        // 求出所有待删除索引列表和相同元素列表，配置项与相同元素取差集得到待新增列表
        List<Integer> delIndexList = new ArrayList(10);
        List<DynamicObject> sameDyList = new ArrayList(10);
        int index = 0;
        // Example: rows keyed A, B, C against configs A, C, D give delIndexList [1] and sameDyList
        // [A, C]. After removeAll, addDys is [D], and the method returns 2.
        for (DynamicObject entryRow : entryEntity) {
            String entryKey = entryRow.getString("sourcekey") + '.' + entryRow.getString("fieldkey");
            for (int i = 0; i < dynamicObjects.length; ++i) {
                String key = dynamicObjects[i].getString("perruleobj.number") + '.' + dynamicObjects[i].getString("number");
                if (entryKey.equals(key)) {
                    sameDyList.add(dynamicObjects[i]);
                    break;
                }
                // A row is marked for deletion only after the last config fails to match. With no
                // configs at all, the inner loop never runs and no row is deleted.
                if (i == dynamicObjects.length - 1) {
                    delIndexList.add(index);
                }
            }
            // index counts every row, so the stored indices are positions in the collection as it
            // was first read.
            index++;
        }
        List<DynamicObject> addDys = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        // Removes the config objects that already have a row; whatever is left needs a new row.
        addDys.removeAll(sameDyList);
        // For any other type the model is left unchanged, and the return value only reports how
        // many rows differ.
        if (SWCStringUtils.equals(type, "change")) {
            int[] delIndexs = delIndexList.stream().mapToInt(Integer::valueOf).toArray();
            // The indices were taken from the collection before any change, and new rows are only
            // appended after this delete.
            model.deleteEntryRows("columnentryentity", delIndexs);

            if (!addDys.isEmpty()) {
                // 颜色配置信息
                SWCDataServiceHelper colorHelper = new SWCDataServiceHelper("hsas_calcolor");
                QFilter filter = new QFilter("number", "=", "#333333");
                DynamicObject black = colorHelper.queryOne("id,number", new QFilter[] {filter});
                long blackId = black.getLong("id");
                TableValueSetter vs = new TableValueSetter();
                vs.addField("fieldname");
                vs.addField("source");
                vs.addField("color");
                vs.addField("isfreezecolumn");
                vs.addField("sort");
                vs.addField("sortpriority");
                vs.addField("isdisplay");
                vs.addField("sourcekey");
                vs.addField("fieldkey");
                vs.addField("calcolor");
                vs.addField("field");
                for (DynamicObject dy : addDys) {
                    // New rows get these defaults: not frozen, sort and sort priority 0,
                    // displayed, black color id.
                    vs.addRow(new Object[] {dy.getString("name"), dy.getString("perruleobj.name"), "■", "0", "0", "0", "1", dy.getString("perruleobj.number"), dy.getString("number"), blackId,
                            dy.getString("field")});
                }

                AbstractFormDataModel dataModel = (AbstractFormDataModel)model;
                // All new rows are created in one batch between beginInit and endInit on the
                // model.
                model.beginInit();
                dataModel.batchCreateNewEntryRow("columnentryentity", vs);
                model.endInit();
            }
        }

        // Rows to delete plus rows to add. This is zero when the entry already matches the
        // configs, and it is the same whether or not the model was changed.
        return delIndexList.size() + addDys.size();
    }

    // for list operation
    public Map<String, List<DynamicObject>> synEntryForListOp(String type, DynamicObjectCollection entry, DynamicObject[] fieldCfgs, long blackId) {
        // 求出所有待删除行列表和相同元素列表，配置项与相同元素取差集得到待新增列表
        List<DynamicObject> delDyList = new ArrayList(10);
        // Works like synEntry, but on a given collection and config array with the black id passed
        // in. It returns the rows and configs themselves instead of indices, and the "del" rows
        // stay in entry for the caller to handle.
        List<DynamicObject> sameDyList = new ArrayList(10);
        Map<String, List<DynamicObject>> resultMap = new HashMap(16);

        for (DynamicObject entryRow : entry) {
            String entryKey = entryRow.getString("sourcekey") + '.' + entryRow.getString("fieldkey");
            for (int i = 0; i < fieldCfgs.length; ++i) {
                String key = fieldCfgs[i].getString("perruleobj.number") + '.' + fieldCfgs[i].getString("number");
                if (entryKey.equals(key)) {
                    sameDyList.add(fieldCfgs[i]);
                    break;
                }
                if (i == fieldCfgs.length - 1) {
                    // The unmatched row object itself is collected, not its position, so the
                    // result stays meaningful after rows are added.
                    delDyList.add(entryRow);
                }
            }
        }
        List<DynamicObject> addDys = Arrays.stream(fieldCfgs).collect(Collectors.toList());
        addDys.removeAll(sameDyList);
        // The "add" list is stored before any rows are appended, and the map holds this same list.
        resultMap.put("add", addDys);
        if (SWCStringUtils.equals(type, "change")) {
            if (!addDys.isEmpty()) {
                for (DynamicObject cfg : addDys) {
                    // New rows go at the end of entry, so existing rows keep their positions and
                    // the collected "del" rows are unaffected.
                    DynamicObject row = entry.addNew();
                    row.set("isfreezecolumn", 0);
                    row.set("sourcekey", cfg.getString("perruleobj.number"));
                    row.set("fieldkey", cfg.getString("number"));
                    row.set("calcolor", blackId);
                    row.set("sort", 0);
                    row.set("sortpriority", 0);
                    row.set("isdisplay", 1);
                    row.set("fieldname", cfg.getString("name"));
                    row.set("source", cfg.getString("perruleobj.name"));
                    row.set("field", cfg.getString("field"));
                    // seq is read after addNew, so it is the new row's 1-based position. With
                    // three existing rows, the first added row gets 4 and the next gets 5.
                    row.set("seq", entry.size());
                }
            }
        }
        // "del" is filled for every type. On "change" rows are only appended here and never
        // removed.
        resultMap.put("del", delDyList);
        return resultMap;
    }
}
