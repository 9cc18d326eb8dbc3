/*
 * Supplies the column header and row data for exporting salary files, or for an import template,
 * all driven by a params map. getEntityRel picks and caches the entity relation from "isimport"
 * and the tax-permission flag. getHeader turns every field key of every entity in that relation
 * into a column map holding code, caption, data type and width, plus combo options or a date
 * format. getData returns either one page from the parent list's batch query, when "isexportall"
 * is set, or a slice of the ids cached under "selectIds" in the parent view's page cache, and
 * hands those ids to the export service. The parent view is found through "targetpageid".
 */
package kd.swc.hsas.business.dataport.salaryfile;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class SalaryFileExportConfig {

    /**
     * The empty initial map is replaced by the constructor's argument.
     */
    private Map<String, Object> params = new HashMap<>();
    private IFormView targetView;
    private ImportEntityRel entityRel;
    /**
     * Read once from "hastaxfileperm"; MapUtils.getBooleanValue yields false when the key is
     * absent, so missing permission info means the relation and data leave out tax content.
     */
    private final boolean hasTaxPerms;

    // 占位符
    private static final String placeHolder = " # ";

    public SalaryFileExportConfig(Map<String, Object> params) {
        this.params = params;
        hasTaxPerms = MapUtils.getBooleanValue(params, "hastaxfileperm");
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * The import name carries today's date as zero-padded yyyyMMdd, built from year, month and
     * day; the export name carries the current time as MMddHHmmss through the resource's {0} slot.
     */
    public String getFileName(boolean isImport) {
        String fileName = "";
        if (isImport) {
            LocalDate now = LocalDate.now();
            String date = String.format("%04d", now.getYear())
                + String.format("%02d", now.getMonthValue())
                + String.format("%02d", now.getDayOfMonth());
            fileName = String.format(ResManager.loadKDString("人员个税档案引入_%s", "SalaryFileExportConfig_1", "swc-hsas-business", new Object[0]), date);
        } else {
            fileName = ResManager.loadKDString("引出数据_人员薪资档案_{0}", "SalaryFileExportConfig_2", "swc-hsas-business", new Object[]{SWCDateTimeUtils.format(new Date(), "MMddHHmmss")});
        }
        return fileName;
    }

    public List<Map<String, Object>> getHeader() {
        return this.parseEntityRel(getEntityRel());
    }

    public IFormView getTargetView() {
        // Only a non-null view is cached, so when "targetpageid" is blank every call repeats the
        // lookup and returns null.
        if (this.targetView == null) {
            this.targetView = buildView();
        }
        return this.targetView;
    }

    /**
     * Returns null when no page id is given; otherwise the session view must be an
     * AbstractListView, or the cast throws, and a listener is registered on its form controller.
     */
    private IFormView buildView() {
        String parentPageId = (String) params.get("targetpageid");
        if (StringUtils.isBlank(parentPageId)) {
            return null;
        }
        IFormView targetView = new SessionManager().getView(parentPageId);
        ((AbstractListView) targetView).getEntityTypeId();
        IFormController srv = targetView.getService(IFormController.class);
        srv.registerListener();
        return targetView;
    }

    /**
     * 将整个实体关系解析为表格模型
     *
     * @param entityRel
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> parseEntityRel(ImportEntityRel entityRel) {

        List<Map<String, Object>> headerList = new ArrayList<>(10);

        // Headers of all entities are concatenated, each entity contributing its field keys in
        // order, while entities follow the map's iteration order.
        Map<String, ImportEntity> allEntity = entityRel.getAllEntity();

        for (Map.Entry<String, ImportEntity> entitys : allEntity.entrySet()) {

            String entityKey = entitys.getKey();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entitys.getKey());
            ImportEntity entity = entitys.getValue();
            String[] fields = entity.getFieldKey();
            for (String fieldKey : fields) {
                Map<String, Object> columnInfo = transfColumnInfo(fieldKey, entityType, entityKey);
                headerList.add(columnInfo);
            }
        }
        return headerList;
    }

    /**
     * 将字段转化为列信息
     *
     * @param fieldKey
     * @param entityType
     * @param entityKey
     * @return
     */
    private Map<String, Object> transfColumnInfo(String fieldKey, MainEntityType entityType, String entityKey) {
        // Keys with more than two segments take the first segment's caption and keep a fresh
        // DynamicProperty, so they end up as "text" with no combo or date handling. For one or two
        // segments, every segment is looked up on the main entity type, the last one becomes
        // dynProperty, and a basedata segment's caption takes priority. For "org.number", the
        // caption comes from the basedata "org", while the type comes from the "number" property.
        String[] splitField = fieldKey.split("\\.");
        DynamicProperty property = null;
        String displayName = "";
        DynamicProperty dynProperty = new DynamicProperty();
        Map<String, Object> columnInfo = new HashMap<>(6);
        if (splitField.length > 2) {
            displayName = entityType.getProperty(splitField[0]).getDisplayName().toString();
        } else {
            for (String field : splitField) {
                property = entityType.getProperty(field);
                dynProperty = property;
                if (property instanceof BasedataProp) {
                    displayName = property.getDisplayName().toString();
                }
            }
            // No segment was basedata, so the caption of the last segment is used.
            if (SWCStringUtils.isEmpty(displayName)) {
                displayName = dynProperty.getDisplayName().toString();
            }
        }
        //判断必填项
        boolean isMustInput = this.isMustInput(splitField, entityType);
        if (isMustInput) {
            displayName = "*" + displayName;
        }
        // name加后缀
        if (fieldKey.contains("name")) {
            displayName += String.format(ResManager.loadKDString(".名称", "SalaryFileExportConfig_3", "swc-hsas-business", new Object[0]));
        }
        // person.name
        if (fieldKey.equals("employee.person.name")) {
            displayName = String.format(ResManager.loadKDString("*计薪人员.姓名", "SalaryFileExportConfig_5", "swc-hsas-business", new Object[0]));
        }
        // managingscope.name
        if (fieldKey.equals("managingscope.managingscope.name")) {
            displayName = String.format(ResManager.loadKDString("所属管理范围.名称", "SalaryFileExportConfig_6", "swc-hsas-business", new Object[0]));
        }

        // Also a substring test, and it can stack with the name suffix when a key contains both
        // words.
        if (fieldKey.contains("empnumber")) {
            displayName += String.format(ResManager.loadKDString(".工号", "SalaryFileExportConfig_4", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("taxunit.admindivision.name")) {
            displayName = String.format(ResManager.loadKDString("纳税地.名称", "SalaryFileExportConfig_7", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("salarycalcstyle.number")) {
            displayName = String.format(ResManager.loadKDString("算发薪方式.编码", "SalaryFileExportConfig_8", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("org.number")) {
            displayName = String.format(ResManager.loadKDString("算发薪管理组织.编码", "SalaryFileExportConfig_9", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("payrollregion.number")) {
            displayName = String.format(ResManager.loadKDString("发薪管理属地.编码", "SalaryFileExportConfig_10", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("payrollgroup.number")) {
            displayName = String.format(ResManager.loadKDString("薪资核算组.编码", "SalaryFileExportConfig_11", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("depcytype.number")) {
            displayName = String.format(ResManager.loadKDString("属地员工类别.编码", "SalaryFileExportConfig_12", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("adminorg.number")) {
            displayName = String.format(ResManager.loadKDString("挂靠行政组织.编码", "SalaryFileExportConfig_13", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("empgroup.number")) {
            displayName = String.format(ResManager.loadKDString("计薪人员组.编码", "SalaryFileExportConfig_14", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("depemp.number")) {
            displayName = String.format(ResManager.loadKDString("主要岗位.编码", "SalaryFileExportConfig_15", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("depemp.showname")) {
            displayName = String.format(ResManager.loadKDString("主要岗位.名称", "SalaryFileExportConfig_16", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("depemp.orgteam.number")) {
            displayName = String.format(ResManager.loadKDString("行政组织.编码", "SalaryFileExportConfig_17", "swc-hsas-business", new Object[0]));
        }

        if (fieldKey.equals("depemp.orgteam.name")) {
            displayName = String.format(ResManager.loadKDString("行政组织.名称", "SalaryFileExportConfig_18", "swc-hsas-business", new Object[0]));
        }

        // 添加占位符避免名称重复问题
        displayName = displayName + placeHolder + entityType.getName() + "." + fieldKey;

        // For keys longer than two segments dynProperty is the fresh placeholder, which falls
        // through to "text".
        String dataType = parsePropertyType(dynProperty);
        if (dynProperty instanceof ComboProp) {
            // 处理下拉框
            putComboOption(columnInfo, dynProperty);
        }

        if (StringUtils.equals(dataType, "date")) {
            putFormat(columnInfo, dynProperty, fieldKey);
        }

        // 设置长度
        int width = calcColumnWidth(displayName);

        columnInfo.put("code", entityKey + "." + fieldKey);
        columnInfo.put("displayName", displayName);
        columnInfo.put("dataType", dataType);
        columnInfo.put("width", width);
        return columnInfo;
    }

    /**
     * 设置数据显示格式
     *
     * @param columnInfo
     * @param dynProperty
     * @param fieldKey
     */
    private void putFormat(Map<String, Object> columnInfo, DynamicProperty dynProperty, String fieldKey) {
        // Only a key that is exactly "startpaydate" gets month precision; every other date or time
        // column gets a day-precision format.
        if (StringUtils.equals(fieldKey, "startpaydate")) {
            columnInfo.put("format", "yyyy-MM");
        } else {
            columnInfo.put("format", "yyyy-MM-dd");
        }
    }

    /**
     * 是否为必填
     *
     * @param splitField
     * @param entityType
     * @return
     */
    private boolean isMustInput(String[] splitField, MainEntityType entityType) {
        boolean isMustInput = false;
        if (splitField.length == 1) {
            DynamicProperty dp = entityType.getProperty(splitField[0]);
            FieldProp fieldProp = (FieldProp) dp;
            isMustInput = fieldProp.isMustInput();
        } else {
            BasedataProp dp = (BasedataProp) entityType.getProperty(splitField[0]);
            isMustInput = dp.isMustInput();
        }
        return isMustInput;
    }

    /**
     * 下拉框值枚举
     *
     * @param columnInfo
     * @param property
     */
    private void putComboOption(Map<String, Object> columnInfo, DynamicProperty property) {
        // Maps each stored combo value to its localized caption; if two items share a value, the
        // later item's caption wins.
        ComboProp comboProp = (ComboProp) property;

        List<ValueMapItem> vaItems = comboProp.getComboItems();
        Map<String, String> options = new HashMap<>(vaItems.size());
        for (ValueMapItem item : vaItems) {
            options.put(item.getValue(), item.getName().toString());
        }
        columnInfo.put("options", options);
    }

    /**
     * 计算列宽
     *
     * @param caption
     * @return
     */
    private static int calcColumnWidth(String caption) {
        // 256 units per UTF-8 byte: a 9-byte ASCII caption gives 2304, and each CJK character adds
        // three bytes and therefore 768 units.
        return 256 * caption.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * 解析属性类型
     *
     * @param property
     * @return
     */
    private String parsePropertyType(DynamicProperty property) {
        // Only these six property kinds are recognised; any other kind, basedata included, falls
        // back to "text".
        if (property instanceof TextProp) {
            return "text";
        }
        if (property instanceof ComboProp) {
            return "combo";
        }
        if (property instanceof DateTimeProp) {
            return "date";
        }
        if (property instanceof TimeProp) {
            return "date";
        }
        if (property instanceof DecimalProp) {
            return "num";
        }
        if (property instanceof BooleanProp) {
            return "boolean";
        }
        return "text";
    }

    /**
     * 获取导出数据
     *
     * @param start
     * @param limit
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getData(int start, int limit) {
        Map<String, Object> params = getParams();
        // "isexportall" must be present, because the Boolean from getBoolean is unboxed here.
        boolean isExportAll = MapUtils.getBoolean(params, "isexportall");
        if (isExportAll) {
            return this.getBatchData(start, limit);
        } else {
            return this.getSelectData(start, limit);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getBatchData(int start, int limit) {
        // Stays null when no target page id is given, so the caller gets null rather than an empty
        // list.
        List<Map<String, Object>> data = null;
        // Looks the view up afresh instead of using getTargetView's cached instance, so its
        // listener registration runs again on every page.
        IFormView view = this.buildView();
        if (view != null) {
            // The list control "billlistap" must be a BillList; queryBatchData(start, limit)
            // returns the requested page of the list's current query.
            BillList billList = (BillList) view.getControl("billlistap");

            QueryResult queryResult = billList.queryBatchData(start, limit);

            List<Long> dataIds = getDataIds(queryResult);
            data = SalaryFileExportService.getExportData(dataIds, entityRel, hasTaxPerms);
        }

        return data;
    }

    /**
     * 获取数据id集合
     *
     * @param queryResult
     * @return
     */
    private List<Long> getDataIds(QueryResult queryResult) {
        // Each row's "id" becomes one export id, in the order the query returned the rows.
        List<Long> dataIds = new ArrayList<>(queryResult.getDataCount());

        DynamicObjectCollection dyObjColl = queryResult.getCollection();
        for (DynamicObject obj : dyObjColl) {
            dataIds.add(obj.getLong("id"));
        }
        return dataIds;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getSelectData(int start, int limit) {
        // Copies at most limit ids from the cached "selectIds" list starting at index start; with
        // 5 ids, start 3 and limit 10 only indexes 3 and 4 are taken, and a start past the end
        // yields an empty id list.
        SWCPageCache pageCache = new SWCPageCache(getTargetView());
        List<Long> selectIds = pageCache.get("selectIds", List.class);
        List<Long> dataIds = new ArrayList<>(limit);
        int count = 0;
        for (int i = start; i < selectIds.size(); i++) {
            if (count == limit) {
                break;
            }
            dataIds.add(selectIds.get(i));
            count++;
        }
        return SalaryFileExportService.getExportData(dataIds, entityRel, hasTaxPerms);
    }

    /**
     * Resolved once and cached: "isimport" selects the import-template relation; otherwise tax
     * permission selects the salary-and-tax relation, and its absence selects the salary-only
     * relation.
     */
    public ImportEntityRel getEntityRel() {

        if (this.entityRel == null) {
            boolean isImport = MapUtils.getBooleanValue(getParams(), "isimport");
            if (isImport) {
                this.entityRel = PersonImportHelper.getSalaryAndTaxTempExportEntityRel();
            } else {
                if (hasTaxPerms) {
                    this.entityRel = PersonImportHelper.getSalaryAndTaxExportEntityRel();
                } else {
                    this.entityRel = PersonImportHelper.getSalaryFileExportEntityRel();
                }
            }
        }
        return this.entityRel;
    }
}
