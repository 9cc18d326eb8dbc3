/*
 * Builds export rows for a list of salary file ids. getExportData loads the main entity's records
 * keyed by id. When the caller has tax permissions, it also asks the remote individual-tax service
 * for matching tax files, keyed by salary file id. transToList then merges these per-id maps into
 * one flat map per requested id, keyed as entity id, a dot and field name. Tax files arrive from
 * the service as plain maps and are rebuilt as empty "itc_taxfile" objects, one kept per salary
 * file.
 */
package kd.swc.hsas.business.dataport.salaryfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileExportService {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileExportService.class);

    /**
     * Returns one map per entry of dataIds, in the same order; an id with no record still yields a
     * map, just an empty one. The tax entity is queried only when hasTaxPerms is true and one of
     * the other entities has the id "itc_taxfile".
     */
    public static List<Map<String, Object>> getExportData(List<Long> dataIds,
        ImportEntityRel entityRel, boolean hasTaxPerms) {

        Map<String, Map<Long, DynamicObject>> dataMap = new HashMap<>(2);
        Map<Long, DynamicObject> salaryMap = getSalaryFileMap(dataIds, entityRel.getMainEntity());
        dataMap.put(entityRel.getMainEntity().getEntityId(), salaryMap);

        // 当前用户具备个税导入相关权限时，查询个税信息，影响当前实体中的相关字段
        if (hasTaxPerms) {
            for (ImportEntity other : entityRel.getOtherEntities()) {
                String otherId = other.getEntityId();
                if (SWCStringUtils.equals(otherId, "itc_taxfile")) {
                    Map<Long, DynamicObject> taxMap = getTaxFileMap(dataIds, other);
                    // taxMap may be null (no fields, no active relation, empty service result), in
                    // which case transToList skips that entity for every row.
                    dataMap.put(otherId, taxMap);
                }
            }
        }
        return transToList(dataMap, dataIds, entityRel);
    }

    private static List<Map<String, Object>> transToList(Map<String, Map<Long, DynamicObject>> dataMap,
            List<Long> dataIds, ImportEntityRel entityRel) {

        Map<String, ImportEntity> entityMap = entityRel.getAllEntity();

        // 转化为数据集合
        List<Map<String, Object>> data = new ArrayList<>(dataIds.size());
        for (Long id : dataIds) {
            Map<String, Object> rowData = new HashMap<>(16);
            for (Entry<String, ImportEntity> entry : entityMap.entrySet()) {
                String prex = "";
                ImportEntity entity = entry.getValue();
                String entityId = entity.getEntityId();
                String[] fields = entity.getFieldKey();

                // Entities in the relation that were never queried have no entry here and
                // contribute no columns.
                Map<Long, DynamicObject> entityDataMap = dataMap.get(entityId);
                if (entityDataMap != null) {
                    DynamicObject dyObj = entityDataMap.get(id);
                    if (dyObj != null) {
                        for (String fieldName : fields) {
                            Object value = beforeRowData(fieldName, dyObj);
                            // Example: entity "itc_taxfile" with field "bsed" gives the key
                            // "itc_taxfile.bsed", so fields from different entities cannot
                            // collide.
                            rowData.put(entityId + "." + fieldName, value);
                        }
                    }
                }
            }
            data.add(rowData);
        }
        return data;
    }

    /**
     * 行数据调整
     *
     * @param fieldName 字段
     * @param dyObj 数据对象
     * @return 行数据
     */
    private static Object beforeRowData(String fieldName, DynamicObject dyObj) {
        // 纳税人类型与任职受雇从业类型均为空时，“是否减除费用”不导出值
        if (fieldName.equals("isdeductexpstmp")
                && dyObj.get("taxpayertypetmp") == null && dyObj.get("emptypetmp") == null) {
            return null;
        }
        return dyObj.get(fieldName);
    }

    /**
     * The select list always starts with "id" so every row can be keyed; an "id" entry in the
     * entity's own field list is skipped so it is not selected twice.
     */
    private static Map<Long, DynamicObject> getSalaryFileMap(List<Long> dataIds, ImportEntity mainEntity) {

        String mainEntityId = mainEntity.getEntityId();
        String[] fields = mainEntity.getFieldKey();

        String fixColumn = "id";
        StringBuilder selectFields = new StringBuilder(fixColumn).append(" ,");
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            if (SWCStringUtils.equals(fixColumn, field)) {
                continue;
            }
            selectFields.append(field).append(" ,");
        }

        // Removes the trailing comma: fields ["name", "id"] build "id ,name ," and end as "id
        // ,name ".
        selectFields = selectFields.deleteCharAt(selectFields.lastIndexOf(","));
        // Ids that match no record simply get no map entry.
        QFilter filter = new QFilter("id", "in", dataIds);
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper(mainEntityId);
        DynamicObjectCollection salaryColls = relDataServiceHelper.queryColl(
                selectFields.toString(), new QFilter[] {filter}, "");
        Map<Long, DynamicObject> salaryMap = new HashMap<>(salaryColls.size());
        salaryColls.forEach(obj -> {
            DynamicObject object = salaryMap.put(obj.getLong("id"), obj);
        });
        return salaryMap;
    }

    /**
     * Returns null when the entity has no fields, when no salary file has a relation in status
     * "C", or when the service returns an empty result.
     */
    private static Map<Long, DynamicObject> getTaxFileMap(List<Long> dataIds, ImportEntity entity) {
        String[] fields = entity.getFieldKey();
        if (ArrayUtils.isEmpty(fields)) {
            return null;
        }
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        QFilter felFilter = new QFilter("salaryfile.id", "in", dataIds);
        felFilter.and("status", "=", "C");
        String relFields = "salaryfile.id, salaryfile.payrollregion.id, taxfile";
        DynamicObject[] relQuery = relDataServiceHelper.query(relFields, new QFilter[] {felFilter});


        // 无关联的个税档案时不再查询
        if (ArrayUtils.isEmpty(relQuery)) {
            return null;
        }
        // 薪资档案-个税档案 存在多条
        Map<Long, Set<Long>> salaryTaxIds = Maps.newHashMapWithExpectedSize(dataIds.size());
        Map<String, List<Long>> regionTaxFileIdMap = Maps.newHashMapWithExpectedSize(16);
        // Each relation adds its tax file to two maps: a set per salary file, where repeats
        // collapse, and a list per payroll-region id, where repeats stay; only the region map is
        // sent to the service.
        for (DynamicObject rel : relQuery) {
            Set<Long> taxFileIdSet =
                    salaryTaxIds.computeIfAbsent(rel.getLong("salaryfile.id"), k -> Sets.newHashSetWithExpectedSize(16));
            taxFileIdSet.add(rel.getLong("taxfile"));
            // 计薪区域ID-个税档案ID，传给个税服务匹配
            List<Long> taxFileIds =
                    regionTaxFileIdMap.computeIfAbsent(rel.getString("salaryfile.payrollregion.id"), k -> Lists.newArrayListWithCapacity(10));
            taxFileIds.add(rel.getLong("taxfile"));
        }

        Map<String, Object> params =  Maps.newHashMapWithExpectedSize(16);
        params.put("srcType", "1");
        params.put("date", new Date());
        params.put("sense", "2");
        params.put("data", regionTaxFileIdMap);
        // Each field is cut to the part before its first dot, so "taxunit.number" becomes
        // "taxunit" and "bsed" stays "bsed"; a field starting with a dot stays whole because only
        // i > 0 cuts. The set removes repeats.
        params.put("props", Arrays.stream(fields).map(obj -> {
            int i = obj.indexOf('.');
            return obj.substring(0, i > 0 ? i : obj.length());
        }).collect(Collectors.toSet()));

        // The result is cast to a map expected to hold "success", "message" and "data".
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService",
                "matchCalTaxFiles", new Object[] {params});
        if (CollectionUtils.isEmpty(result)) {
            LOGGER.info("by devx matchCalTaxFiles fail : result is null。");
            return null;
        }

        // A false success flag is only logged; processing continues and packages whatever "data"
        // holds.
        if (!(Boolean) result.get("success")) {
            LOGGER.info("by devx matchCalTaxFiles fail : success is not true; message : " + result.get("message"));
        }

        // "data" is read as tax file id mapped to that tax file's property map.
        return packageTaxFiles(salaryTaxIds, fields, (Map<Long, Map<String, Object>>) result.get("data"));
    }

    /**
     * For each salary file, rebuilds every matched tax file and keeps the first one its id set
     * yields. Salary files with no matched tax file get no entry, and an empty data map returns
     * null.
     */
    private static Map<Long, DynamicObject> packageTaxFiles(Map<Long, Set<Long>> salaryTaxIds, String[] fields,
        Map<Long, Map<String, Object>> data) {
        if (CollectionUtils.isEmpty(data)) {
            return null;
        }
        Map<Long, DynamicObject> salaryIdToTaxFileMap = Maps.newHashMapWithExpectedSize(salaryTaxIds.size());
        for (Entry<Long, Set<Long>> salaryTaxFileIdEntry : salaryTaxIds.entrySet()) {
            Long salaryFileId = salaryTaxFileIdEntry.getKey();
            Set<Long> taxFileIds = salaryTaxFileIdEntry.getValue();
            if (CollectionUtils.isEmpty(taxFileIds)) {
                continue;
            }
            List<DynamicObject> taxFileDyns = Lists.newArrayListWithCapacity(taxFileIds.size());
            for (Long taxFileId : taxFileIds) {
                Map<String, Object> taxFileMap = data.get(taxFileId);
                if (CollectionUtils.isEmpty(taxFileMap)) {
                    continue;
                }
                taxFileDyns.add(transToDynamicObject(taxFileMap));
            }
            if (CollectionUtils.isEmpty(taxFileDyns)) {
                continue;
            }
            // When several tax files match one salary file, the first two ids are logged before
            // only the first is kept.
            if (taxFileDyns.size() > 1) {
                LOGGER.info("by devx matchManyTaxFiles salaryFileId = " + salaryFileId + " taxFileId = " + taxFileDyns.get(0).get("id") + " , " + taxFileDyns.get(1).get("id"));
            }
            salaryIdToTaxFileMap.put(salaryFileId, taxFileDyns.get(0));
        }
        return salaryIdToTaxFileMap;
    }

    /**
     * Copies a fixed list of properties into a new empty "itc_taxfile" object, so any other keys
     * in the map are dropped. A new service helper is created on every call.
     */
    private static DynamicObject transToDynamicObject(Map<String, Object> taxFileMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject taxFile = serviceHelper.generateEmptyDynamicObject();
        taxFile.set("id", taxFileMap.get("id"));
        taxFile.set("number", taxFileMap.get("number"));
        taxFile.set("person", taxFileMap.get("person"));
        taxFile.set("org", taxFileMap.get("org"));
        taxFile.set("taxunit", taxFileMap.get("taxunit"));
        taxFile.set("taxregion", taxFileMap.get("taxregion"));
        taxFile.set("empgroup", taxFileMap.get("empgroup"));
        taxFile.set("isescrowstaff", taxFileMap.get("isescrowstaff"));
        taxFile.set("iscurrentversion", taxFileMap.get("iscurrentversion"));
        taxFile.set("taxpayertypetmp", taxFileMap.get("taxpayertypetmp"));
        taxFile.set("emptypetmp", taxFileMap.get("emptypetmp"));
        taxFile.set("empdatetmp", taxFileMap.get("empdatetmp"));
        // A blank employment situation is stored as null so it exports as empty rather than as
        // blank text.
        taxFile.set("empsituationtmp", StringUtils.isBlank(taxFileMap.get("empsituationtmp")) ? null : taxFileMap.get("empsituationtmp"));
        taxFile.set("isdeductexpstmp", taxFileMap.get("isdeductexpstmp"));
        taxFile.set("bsed", taxFileMap.get("bsed"));
        taxFile.set("bsled", taxFileMap.get("bsled"));
        return taxFile;
    }

}
