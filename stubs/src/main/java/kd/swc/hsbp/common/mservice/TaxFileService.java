// Replacement of the individual income tax service's tax file service (iit IndividualTaxFileService), in-process over the store.
package kd.swc.hsbp.common.mservice;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 个税档案服务（iit）：个税档案为存储中的 itc_taxfile 对象，按历史模型保存：boid 为档案主键，各版本以
 * iscurrentversion 标出当前版本，bsed、bsled 为版本的生效、失效日期；taxstatus 为 "0" 的档案已停止算税，
 * datastatus 为 "-1"、"-2" 的版本已废弃。答复都含 success；查询的 data 为主键到所要属性值的 Map
 * （属性可为路径如 person.id，引用的实体给主键）。
 */
public class TaxFileService {

    private static final String ENTITY = "itc_taxfile";

    private static final String STOP_TAX = "0";

    /**
     * 按档案主键查当前版本（useHis 为 true 时为各版本）；isShowStopTax 为 false 时不含停止算税的档案。
     */
    public Map<String, Object> findTaxFiles(Long regionId, List<Long> taxFileIds, Set<String> props,
        Boolean isShowStopTax, Boolean useHis) {
        QFilter filter = new QFilter("boid", "in", taxFileIds).or("id", "in", taxFileIds);
        List<DynamicObject> files = load(filter, !Boolean.TRUE.equals(useHis), Boolean.TRUE.equals(isShowStopTax), true);
        return success(toData(files, props, false));
    }

    /**
     * 一个人员的各个个税档案（当前版本），除去 excludeTaxFileIds。
     */
    public Map<String, Object> findTaxFilesOfPerson(Long regionId, Long personId, Set<String> props,
        Boolean isShowStopTax, Set<Long> excludeTaxFileIds) {
        QFilter filter = new QFilter("person.id", "=", personId);
        if (excludeTaxFileIds != null && !excludeTaxFileIds.isEmpty()) {
            filter.and("boid", "not in", excludeTaxFileIds);
        }
        return success(toData(load(filter, true, Boolean.TRUE.equals(isShowStopTax), true), props, false));
    }

    /**
     * 一个档案未废弃的各版本：data 为档案主键到（版本主键到所要属性值）；isShowStopTax 为 false 时不含
     * 停止算税的。档案不存在时 data 为空。
     */
    public Map<String, Object> findTaxFile(Long regionId, Long taxFileId, Set<String> props, Boolean isShowStopTax) {
        List<DynamicObject> versions = load(new QFilter("boid", "=", taxFileId), false,
            Boolean.TRUE.equals(isShowStopTax), false);
        Map<Long, Object> data = new HashMap<>(2);
        if (!versions.isEmpty()) {
            data.put(taxFileId, toData(versions, props, false));
        }
        return success(data);
    }

    /**
     * 薪资档案要关联新的个税档案（newTaxFileId，或只有生效日期 newTaxFileBsed 的新档案）时，它不得与已关联的
     * 档案（oldTaxFileIds）正常算税（未停止算税、未废弃）的版本在时间上重叠；重叠时失败并给出那个档案的编号。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateSalaryTaxFileRel(Long regionId, Map<String, Object> params) {
        List<Date[]> newRanges = new ArrayList<>();
        Object newTaxFileId = params.get("newTaxFileId");
        if (newTaxFileId != null) {
            for (DynamicObject version : load(new QFilter("boid", "=", newTaxFileId), false, false, false)) {
                newRanges.add(new Date[] {version.getDate("bsed"), version.getDate("bsled")});
            }
        } else {
            newRanges.add(new Date[] {(Date) params.get("newTaxFileBsed"), null});
        }
        Collection<Object> oldTaxFileIds = (Collection<Object>) params.get("oldTaxFileIds");
        for (DynamicObject old : load(new QFilter("boid", "in", oldTaxFileIds), false, false, false)) {
            for (Date[] range : newRanges) {
                if (overlaps(range[0], range[1], old.getDate("bsed"), old.getDate("bsled"))) {
                    Map<String, Object> result = new HashMap<>(4);
                    result.put("success", Boolean.FALSE);
                    result.put("message", MessageFormat.format(ResManager.loadKDString(
                        "人员薪资档案在该时间段内已关联正常算税的人员个税档案{0}。", "TaxFileService_1", "swc-hsbp-common"),
                        old.getString("number")));
                    return result;
                }
            }
        }
        return success(null);
    }

    /**
     * 按 data 中各项的 taxFileId 查档案的版本：useHis 为 1 时各版本，否则当前版本；includeStop 为 false 时
     * 不含停止算税的，includeAbandon 为 0 时不含已废弃的。data 的键为版本主键。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> findPropOfTaxFile(Map<String, Object> params) {
        Set<Object> taxFileIds = new HashSet<>();
        for (Map<String, Object> item : (Collection<Map<String, Object>>) params.get("data")) {
            taxFileIds.add(item.get("taxFileId"));
        }
        boolean useHis = "1".equals(String.valueOf(params.get("useHis")));
        boolean includeStop = Boolean.TRUE.equals(params.get("includeStop"));
        boolean includeAbandon = "1".equals(String.valueOf(params.get("includeAbandon")));
        List<DynamicObject> files = load(new QFilter("boid", "in", taxFileIds), !useHis, includeStop, includeAbandon);
        return success(toData(files, (Collection<String>) params.get("props"), false));
    }

    /**
     * 核算用的个税档案：data 为个税管理属地到档案主键列表，取各档案在 date（默认今天）生效的版本，
     * 没有生效版本时取当前版本。data 的键为档案主键。
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> matchCalTaxFiles(Map<String, Object> params) {
        Set<Object> taxFileIds = new HashSet<>();
        for (Object ids : ((Map<Object, Object>) params.get("data")).values()) {
            taxFileIds.addAll((Collection<Object>) ids);
        }
        Date date = params.get("date") instanceof Date ? (Date) params.get("date") : new Date();
        Map<Object, DynamicObject> chosen = new LinkedHashMap<>();
        for (DynamicObject file : load(new QFilter("boid", "in", taxFileIds), false, true, false)) {
            Object boid = file.get("boid");
            if (isEffective(file, date) || !chosen.containsKey(boid) && file.getBoolean("iscurrentversion")) {
                chosen.put(boid, file);
            }
        }
        return success(toData(new ArrayList<>(chosen.values()), (Collection<String>) params.get("props"), true));
    }

    /**
     * 新建个税档案：每项为档案的字段，tmpid 为调用方的标识，原样答复。data 为各项的 tmpid、新档案主键 id、
     * success、message。
     */
    public Map<String, Object> saveTaxFiles(List<Map<String, Object>> taxFiles, String actionWay, String action) {
        List<Map<String, Object>> data = new ArrayList<>(taxFiles.size());
        for (Map<String, Object> taxFile : taxFiles) {
            Map<String, Object> values = new HashMap<>(taxFile);
            Object tmpId = values.remove("tmpid");
            DynamicObject file = StoreRecords.newObject(ENTITY, values);
            file.set("iscurrentversion", Boolean.TRUE);
            file.set("datastatus", "1");
            file.set("status", "C");
            file.set("taxstatus", "1");
            SaveServiceHelper.save(new DynamicObject[] {file});
            file.set("boid", file.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {file});
            Map<String, Object> item = new HashMap<>(8);
            item.put("tmpid", tmpId);
            item.put("id", file.getPkValue());
            item.put("success", Boolean.TRUE);
            item.put("message", "");
            data.add(item);
        }
        Map<String, Object> result = success(data);
        result.put("status", 200);
        result.put("message", "");
        return result;
    }

    /**
     * 预览个税档案的页面参数：个税档案表单，pkId 为档案主键；档案不存在时失败。
     */
    public Map<String, Object> taxFilePreviewFormParameter(Long regionId, Long taxFileId, Integer editStatus,
        Long versionId, String parentPageId) {
        DynamicObject[] files = BusinessDataServiceHelper.load(ENTITY, "id",
            new QFilter[] {new QFilter("boid", "=", taxFileId).or("id", "=", taxFileId)});
        Map<String, Object> result = new HashMap<>(4);
        if (files.length == 0) {
            result.put("success", Boolean.FALSE);
            result.put("message", ResManager.loadKDString("个税档案不存在。", "TaxFileService_0", "swc-hsbp-common"));
            return result;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ENTITY);
        parameter.setParentPageId(parentPageId);
        parameter.setCustomParam("pkId", taxFileId);
        parameter.setCustomParam("editStatus", editStatus);
        result.put("success", Boolean.TRUE);
        result.put("data", parameter);
        return result;
    }

    private static List<DynamicObject> load(QFilter filter, boolean currentOnly, boolean includeStop,
        boolean includeAbandon) {
        List<DynamicObject> files = new ArrayList<>();
        for (DynamicObject file : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {filter})) {
            String dataStatus = file.getString("datastatus");
            boolean abandoned = "-1".equals(dataStatus) || "-2".equals(dataStatus);
            if ((!currentOnly || file.getBoolean("iscurrentversion"))
                && (includeStop || !STOP_TAX.equals(file.getString("taxstatus")))
                && (includeAbandon || !abandoned)) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * 两个时间段是否重叠；空的开始、结束日期不限。
     */
    private static boolean overlaps(Date bsed, Date bsled, Date otherBsed, Date otherBsled) {
        return (bsed == null || otherBsled == null || !bsed.after(otherBsled))
            && (bsled == null || otherBsed == null || !bsled.before(otherBsed));
    }

    private static boolean isEffective(DynamicObject file, Date date) {
        Date bsed = file.getDate("bsed");
        Date bsled = file.getDate("bsled");
        return bsed != null && !bsed.after(date) && (bsled == null || !bsled.before(date));
    }

    private static Map<Long, Map<String, Object>> toData(List<DynamicObject> files, Collection<String> props,
        boolean byBoid) {
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        for (DynamicObject file : files) {
            Map<String, Object> values = new HashMap<>(16);
            Collection<String> names = props == null ? file.getStoredNames() : props;
            for (String prop : names) {
                Object value = file.get(prop);
                values.put(prop, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            data.put(file.getLong(byBoid ? "boid" : "id"), values);
        }
        return data;
    }

    private static Map<String, Object> success(Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
