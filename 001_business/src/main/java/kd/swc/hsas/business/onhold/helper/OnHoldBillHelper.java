/*
 * Reads and writes the data behind payroll on-hold bills through SWCDataServiceHelper. It loads
 * employees, salary files, calc persons, calc results and existing bills, and uses them to fill a
 * per-page JSON cache that a hold-editing form works on. That cache is one JSONObject per page
 * keyed by person id string. saveCaltableCache/saveCalPersonData and
 * saveSalaryCache/saveSalaryDataToCache fill it, updateEditStatus reads it to lock rows, and
 * saveOrSubmitOnHoldInfo hands it to OnHoldBillService. updateOnHoldStatus pushes a bill status
 * change out to hold files, calc persons, pay details and allocation details, recomputing net pay
 * on release. The remaining methods build confirm prompts, result messages, list filters and the
 * row setter for the calc person entry.
 */
package kd.swc.hsas.business.onhold.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.swc.hsas.business.onhold.service.OnHoldBillService;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>停发保存加载页面缓存相关辅助类</p>
 * <p>Description：1、查询停发信息缓存
 *                2、查询停发缓存信息
 *                3、保存信息至缓存中
 *                4、查询保存需要的数据
 *                5、转储缓存数据至停发单
 *                6、编辑状态处理</p>
 */
public class OnHoldBillHelper {
    /**
     * PAGEID and PKID are the keys of the small JSON parameter that saveOrSubmitOnHoldInfo builds
     * for AttachmentFieldServiceHelper.saveTempAttachments once a bill is saved. The parameter
     * pairs the first saved bill id with the form's page id.
     */
    private static final String PAGEID = "PageId";
    private static final String PKID = "PkId";
    /**
     * Shared logger. getNetSalaryAmountInfo writes an error when an input is missing and an info
     * line with each amount it reads.
     */
    private static final Log LOGGER = LogFactory.getLog(OnHoldBillHelper.class);

    /**
     * 根据人员id，查询人员工号及名字
     * @param personIdArr - 人员id
     * @return - Map  key = 人员id
     */
    public static Map<String, DynamicObject> queryPersonListByIds(Object[] personIdArr) {
        // Reads only id, employee number and person name. Unlike the salary file and calc person
        // queries in this class, no permission filter is added here.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_employee");
        QFilter idFilter = new QFilter("id", QCP.in, personIdArr);
        DynamicObject[] personArr = serviceHelper.query("id,empnumber,person.name", new QFilter[]{idFilter});
        // The LinkedHashMap keeps the order the query returned. Keys are the id rendered as a
        // string, so callers must look up with string ids even when the input array held numbers.
        // Ids with no matching employee are simply absent from the map.
        Map<String, DynamicObject> personObjMap = new LinkedHashMap<>(personArr.length);
        for (DynamicObject dynamic : personArr) {
            personObjMap.put(dynamic.getString("id"), dynamic);
        }
        return personObjMap;
    }

    /**
     * 查询所有人员下的薪资档案数据(已审核、当前版本)
     * @param personIdSet - 人员id
     * @return map - 人员相关的薪资档案
     */
    public static Map<String, List<DynamicObject>> queryPersonRefSalaryListAssembleData(Set<Long> personIdSet) {
        // A salary file is kept only when it is enabled ("1"), has status "C", has datastatus "0",
        // "1" or "2", and is flagged as the current version. The permission filters from
        // setAUthQFilter are then ANDed on for this entity.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", QCP.in, personIdSet);
        personFilter.and(new QFilter("enable", QCP.equals, "1"));
        personFilter.and(new QFilter("status", QCP.equals, "C"));
        personFilter.and(new QFilter("datastatus", QCP.in, Arrays.asList("0", "1", "2")));
        personFilter.and(new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE));
        // setAUthQFilter changes personFilter in place, so it must run before the query below.
        // Without it the result would not be limited to the organizations and data rules the
        // current user is allowed.
        setAUthQFilter(personFilter, "hsas_salaryfile");
        String selectProperties = "id,org,adminorg,number,empgroup,bsed,bsled,employee,payrollgroup,empposinfo,person";
        DynamicObject[] salaryfileArr = serviceHelper.query(selectProperties, new QFilter[]{personFilter});
        // Groups the files by employee id string. A person with two current files gets a list of
        // two, and a person with none gets no key at all rather than an empty list.
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(salaryfileArr.length);
        for (DynamicObject obj : salaryfileArr) {
            String personId = obj.getString("employee.id");
            List<DynamicObject> salaryfileList = personIdSalaryListMap.get(personId);
            if (salaryfileList == null) {
                salaryfileList = new ArrayList<>(10);
                personIdSalaryListMap.put(personId, salaryfileList);
            }
            salaryfileList.add(obj);
        }
        return personIdSalaryListMap;
    }

    /**
     * <p>数据权限过滤</p>
     * <p>1、过滤出有权限的组织</p>
     * <p>2、数据规则过滤</p>
     *
     * @param filter 过滤条件
     * @param entityNumber 实体编号
     */
    public static void setAUthQFilter(QFilter filter, String entityNumber) {
        //有权限的组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
            "29",
            "/UHMBBGZQ65X",
            "hsas_onholdbillquery",
            "47150e89000000ac");
        // When the user has all-org permission no org condition is added. Otherwise "org" must be
        // in the permitted set, so any entity passed to this method needs an "org" field.
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("org", QCP.in, permOrgs.getHasPermOrgs());
        }
        //数据规则过滤
        List<QFilter> authQFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", entityNumber, "47150e89000000ac");
        // No data rules means the org condition, if any, is the only restriction added.
        if (authQFilterList == null || authQFilterList.isEmpty()) {
            return;
        }
        // Each rule filter is ANDed onto the same filter object, so a row must satisfy every rule,
        // not just one of them.
        authQFilterList.forEach(authQFilter -> filter.and(authQFilter));
    }

    /**
     * 根据核算人员id，查询核算人员集合
     * @param calPersonIdArr - 核算人员id
     * @return - DynamicObject[]
     */
    public static DynamicObject[] queryCalPersonArrByIds(Object[] calPersonIdArr) {
        // Returns the raw array with no grouping. Order is whatever the query returns, and ids
        // that match nothing are dropped without notice.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,employee,org,adminorg,salaryfile,caltask,calresultid";
        QFilter idFilter = new QFilter("id", QCP.in, calPersonIdArr);
        return calPersonHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据核算人员id，查询已发放或正在发放的核算人员集合
     * @param calPersonIdList - 核算人员id
     * @return - Map  key = 核算人员id
     */
    public static Map<String, DynamicObject> queryPayedCalPersonMap(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,paystatus";
        QFilter idFilter = new QFilter("id", QCP.in, calPersonIdList);
        // Only calc persons whose paystatus is the paying or paid code pass. An id missing from
        // the returned map is therefore neither paying nor paid, or does not exist.
        QFilter payStatusFilter = new QFilter("paystatus", QCP.in, new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[]{idFilter, payStatusFilter});
        Map<String, DynamicObject> payedCalPersonMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject obj : calPersonArr) {
            String calPersonId = obj.getString("id");
            payedCalPersonMap.put(calPersonId, obj);
        }
        return payedCalPersonMap;
    }

    /**
     * 查询核算人员是否 已导出或正在导出代发清单
     * @param calTableIds 核算人员
     * @return 已导出代发清单
     */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calTableIds) {
        // The returned set holds calpersonid strings. An empty input returns at once without
        // querying, so no IN filter with an empty list is ever built.
        Set<String> calIds = new HashSet<>(16);
        if (calTableIds.isEmpty()) {
            return calIds;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", QCP.in, calTableIds);
        // Only pay detail rows whose bank offer status is exported or exporting count toward the
        // set.
        filter.and(new QFilter("bankofferstatus", QCP.in, Arrays.asList(BankOfferEnum.EXPORTED.getCode(),BankOfferEnum.EXPORTING.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,bankofferstatus,calpersonid", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The set holds the pay detail's calpersonid, the same field the filter matches on.
            // Callers compare this set with calc person ids.
            String id = dynamicObject.getString("calpersonid");
            calIds.add(id);
        }
        return calIds;
    }

    /**
     * 根据停发单id，查询对应信息
     * @param onHoldList - 停发单id
     * @return - Map  key = value = onHoldId
     */
    public static Map<String, String> queryOnHoldIdRefIdByIdList(List<Long> onHoldList) {
        // Loads whole bills by primary key. Key and value are both the bill id string, so the map
        // tells the caller which of the requested ids still exist.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldList.toArray());
        Map<String, String> onHoldIdRefIdMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            String onHoldId = onHold.getString("id");
            onHoldIdRefIdMap.put(onHoldId, onHoldId);
        }
        return onHoldIdRefIdMap;
    }

    /**
     * 根据停发单id，查询对应信息
     * @param onHoldToUpdateIdList - 停发单id
     * @return - Map<String, DynamicObject>  key = onHoldId
     */
    public static Map<String, DynamicObject> queryOnHoldIdRefObjByIdList(List<Long> onHoldToUpdateIdList) {
        // Same lookup as queryOnHoldIdRefIdByIdList, but keeps the loaded bill object for callers
        // that need its fields or want to update it.
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] onHoldArr = onHoldHelper.query(onHoldToUpdateIdList.toArray());
        Map<String, DynamicObject> onHoldIdRefObjMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject onHold : onHoldArr) {
            onHoldIdRefObjMap.put(onHold.getString("id"), onHold);
        }
        return onHoldIdRefObjMap;
    }

    /**
     * 根据核算人员，查询停发单中对应的数据
     * @param caltableIdList - 核算人员id
     * @return Map - 停发单集合  key - 核算人员id， String
     */
    public static Map<String, DynamicObject> queryOnHoldedCalPersonMap(List<Long> caltableIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Keyed by caltableid string. If several bills point at one calc person, the one the query
        // returns last overwrites the others, so the map holds one bill per calc person.
        QFilter idFilter = new QFilter("caltableid", QCP.in, caltableIdList);
        String selectProperties = "id,status,caltableid,startdate,enddate";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter});

        Map<String, DynamicObject> onHoldCalPersonMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject obj : onHoldArr) {
            String calPersonId = obj.getString("caltableid");
            onHoldCalPersonMap.put(calPersonId, obj);
        }
        return onHoldCalPersonMap;
    }

    /**
     * 查询薪资档案已有哪些停发、终止发放、无需核算的记录
     * @return 停发单的薪资档案
     */
    public static Map<String, List<DynamicObject>> queryCalOnHoldedSalaryMap(List<Long> salaryIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Together with caltableid = 0 below, only bills tied to the salary file as a whole are
        // returned, not bills bound to a single calc person.
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        QFilter calPersonFilter = new QFilter("caltableid", QCP.equals, 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate";
        DynamicObject[] onHoldArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter, calPersonFilter});
        // Grouped by salary file id string, with every matching bill kept in that file's list.
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onHoldArr.length);
        for (DynamicObject obj : onHoldArr) {
            String salaryFileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryFileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryFileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    /**
     * 查询薪资档案已有哪些停发、终止发放、无需核算的记录
     * @return 停发单的薪资档案
     */
    public static Map<String, List<DynamicObject>> queryOnHoldedSalaryMap(List<Long> salaryIdList) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryIdList);
        // Differs from queryCalOnHoldedSalaryMap in its filter: here bills with no calc task
        // (caltask.id = 0) are selected, and caltableid and isallowcal are read as well.
        QFilter calTaskFilter = new QFilter("caltask.id", QCP.equals, 0);
        String selectProperties = "id,status,salaryfile,startdate,enddate,caltableid,isallowcal";
        DynamicObject[] onholdArr = caltableHelper.query(selectProperties, new QFilter[]{idFilter, calTaskFilter});
        Map<String, List<DynamicObject>> onHoldSalaryfileMap = new HashMap<>(onholdArr.length);
        for (DynamicObject obj : onholdArr) {
            String salaryfileId = obj.getString("salaryfile.id");
            List<DynamicObject> salaryDynamicObjList = onHoldSalaryfileMap.get(salaryfileId);
            if (salaryDynamicObjList == null) {
                salaryDynamicObjList = new ArrayList<>(10);
                onHoldSalaryfileMap.put(salaryfileId, salaryDynamicObjList);
            }
            salaryDynamicObjList.add(obj);
        }
        return onHoldSalaryfileMap;
    }

    /**
     * Groups the calc persons of the given salary files by salary file id string, leaving out any
     * whose paystatus is paying or paid. Unlike queryCalPersonListBySalaryIds, it checks neither
     * hold status nor exported pay details.
     */
    public static Map<String, List<DynamicObject>> getSalaryFileIdRefCalPersonListMap(List<Long> salaryFileIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        QFilter payStatusFilter = new QFilter("paystatus", QCP.not_in, new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        DynamicObject[] calPersonArr = calPersonHelper.query("id,salaryfile,caltask,calresultid", new QFilter[]{idFilter, payStatusFilter});
        Map<String, List<DynamicObject>> salaryFileIdRefCalPersonListMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            String salaryFileId = calPerson.getString("salaryfile.id");
            List<DynamicObject> caltableList = salaryFileIdRefCalPersonListMap.get(salaryFileId);
            if (caltableList == null) {
                caltableList = new ArrayList<>(10);
                salaryFileIdRefCalPersonListMap.put(salaryFileId, caltableList);
            }
            caltableList.add(calPerson);
        }
        return salaryFileIdRefCalPersonListMap;
    }

    /**
     * Collects, per salary file, the calc persons that can still be put on hold. A calc person
     * must not be paying or paid, must not be in the hold or stop-pay status, and must have no pay
     * detail exported or being exported.
     */
    public static Map<String, List<DynamicObject>> queryCalPersonListBySalaryIds(List<Long> salaryFileIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter idFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        QFilter payStatusFilter = new QFilter("paystatus", QCP.not_in, new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()});
        // The enum codes are turned into strings before they go into the NOT IN list.
        QFilter onholdFilter = new QFilter(
            "onholdstatus",
            QCP.not_in,
            new String[]{String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())});

        String selectProperties = "salaryfile,caltask";
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProperties, new QFilter[]{idFilter, payStatusFilter, onholdFilter});
        Map<String, List<DynamicObject>> salaryIdRefCalPersonObjListMap = new HashMap<>(calPersonArr.length);
        // An empty query result returns the empty map before validateSalaryFilePayDetail is
        // reached.
        if (calPersonArr.length <= 0) {
            return salaryIdRefCalPersonObjListMap;
        }

        List<Long> calPersonIds = Arrays.stream(calPersonArr).map(c -> c.getLong("id")).collect(Collectors.toList());
        // One pay detail query covers the whole batch. The returned set holds calc person id
        // strings, which is why calTableId below is read as a string.
        Set<String> calPersonSet = validateSalaryFilePayDetail(calPersonIds);

        for (DynamicObject calPerson : calPersonArr) {
            String salaryId = calPerson.getString("salaryfile.id");
            String calTableId = calPerson.getString("id");
            List<DynamicObject> calPersonList = salaryIdRefCalPersonObjListMap.get(salaryId);
            // Calc persons in the exported set are skipped. A salary file whose calc persons are
            // all skipped gets no key in the map.
            if (!calPersonSet.contains(calTableId)) {
                if (calPersonList == null) {
                    calPersonList = new ArrayList<>(10);
                    salaryIdRefCalPersonObjListMap.put(salaryId, calPersonList);
                }
                calPersonList.add(calPerson);
            }
        }
        return salaryIdRefCalPersonObjListMap;
    }

    /**
     * 根据薪资档案id，查询薪资档案
     * @param salaryFileIdArr - 薪资档案id
     * @return - DynamicObject[]
     */
    public static DynamicObject[] querySalaryFileArrByIds(Object[] salaryFileIdArr) {
        SWCDataServiceHelper salaryHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Returns rows unordered and unkeyed, so callers match them by id themselves.
        String selectProperties = "id,org,adminorg,number,bsed,bsled,person.id,payrollgroup,empposinfo,adminorg,employee";
        QFilter idFilter = new QFilter("id", QCP.in, salaryFileIdArr);
        return salaryHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据主键，查询停发单
     * @param onHoldId - 停发单id
     * @return - DynamicObject
     */
    public static DynamicObject queryOnHoldByPkId(Long onHoldId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Single load by primary key. confirmRelPerson and confirmStopPerson treat a null result
        // as a bill that no longer exists.
        return onHoldHelper.queryOne(onHoldId);
    }
    /**
     * 根据calRuleIdSet的薪酬的计算规则 再去获取 薪酬的计算规则是否包含【实发工资】的薪酬项目
     * @param calRuleIds - 主键
     * @return - Map  key = 计算规则id, value = 实发工资项id||名称
     */
    public static Map<String, String> queryCalRuleIdRefNetSalaryItemInfoMap(Collection<Long> calRuleIds) {
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        String selectProperties = "id,netsalary";
        QFilter idFilter = new QFilter("id", QCP.in, calRuleIds);
        DynamicObject[] calRuleArr = calRuleHisHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap = new HashMap<>(calRuleArr.length);
        for (DynamicObject calRule : calRuleArr) {
            String calRuleId = calRule.getString("id");
            // netsalary is the rule's net pay item reference; its id and name are read through
            // that reference.
            String netSalaryId = calRule.getString("netsalary.id");
            String netSalaryName = calRule.getString("netsalary.name");
            // Rules without a net pay item are left out, so a missing key means the rule has none.
            // The value packs id and name as "id||name": item 1001 named "Net" gives "1001||Net",
            // and readers cut at the first "||" to get "1001" back.
            if (SWCStringUtils.isNotEmpty(netSalaryId)) {
                calRuleIdRefNetSalaryItemInfoMap.put(calRuleId, String.join("||", netSalaryId, netSalaryName));
            }
        }
        return calRuleIdRefNetSalaryItemInfoMap;
    }

    /**
     * 查询薪资档案，用于获取任职信息
     * @param salaryFileIdList - 薪资档案ID
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> querySalaryFileIdRefSalaryFileObjMap(List<Long> salaryFileIdList) {
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", QCP.in, salaryFileIdList);
        // Only empposinfo is loaded. saveCalPersonData reads company, position and department from
        // it.
        DynamicObject[] salaryFileObjArr = salaryFileHelper.query("id,empposinfo", new QFilter[]{idFilter});
        Map<String, DynamicObject> salaryFileIdRefSalaryFileObjMap = new HashMap<>(salaryFileObjArr.length);
        for (DynamicObject salaryFile : salaryFileObjArr) {
            salaryFileIdRefSalaryFileObjMap.put(salaryFile.getString("id"), salaryFile);
        }
        return salaryFileIdRefSalaryFileObjMap;
    }

    /**
     * 查询薪资组with薪资组，用于查询本位币
     * @param payRollGroupIdList - 薪资组id
     * @return Map<Long, DynamicObject>
     */
    public static Map<Long, DynamicObject> queryPayRollGroupIdRefPayRollGroupObjMap(Collection<Long> payRollGroupIdList) {
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", QCP.in, payRollGroupIdList);
        // Only currency is read, and getNetSalaryAmountInfo takes the currency id and sign from
        // it. Keys here are Long, unlike most maps in this class, so callers must look up with the
        // Long version id.
        DynamicObject[] payRollGroupObjArr = payRollGroupHelper.query("id,currency", new QFilter[]{idFilter});
        Map<Long, DynamicObject> PayRollGroupIdRefPayRollGroupObjMap = new HashMap<>(payRollGroupObjArr.length);
        for (DynamicObject payRollGroup : payRollGroupObjArr) {
            PayRollGroupIdRefPayRollGroupObjMap.put(payRollGroup.getLong("id"), payRollGroup);
        }
        return PayRollGroupIdRefPayRollGroupObjMap;
    }

    /**
     * 查询核算结果表with核算结果表，用于获取核算结果的实发工资额
     * @param calTableIdList - 核算结果表ID
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> queryCalTableIdRefCalTableObjMap(List<Long> calTableIdList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter idFilter = new QFilter("id", QCP.in, calTableIdList);
        // Loads each result's entries with salary item and amount. getNetSalaryAmountInfo later
        // walks the hsas_caltableentry collection of these objects.
        String selectProp = "id,salaryitem,calamountvalue";
        DynamicObject[] calTableObjArr = calTableHelper.query(selectProp, new QFilter[]{idFilter});
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = new HashMap<>(calTableObjArr.length);
        for (DynamicObject calTable : calTableObjArr) {
            calTableIdRefCalTableObjMap.put(calTable.getString("id"), calTable);
        }
        return calTableIdRefCalTableObjMap;
    }

    /**
     * 查询人员下未发放且不在已有停发单中的核算人员
     * @param personIdSet - 人员ID
     * @param calPersonIdList - 已有停发单的核算人员ID
     * @return 人员id关联的核算人员
     */
    private static Map<String, List<DynamicObject>> queryPersonIdRefCalPersonListAssembleData(Set<Long> personIdSet, List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProp = "id,employee,org,adminorg,salaryfile,caltask,calresultid";
        QFilter filter = new QFilter("employee.id", QCP.in, personIdSet);
        // Paying and paid calc persons are excluded in the query itself, and then the permission
        // filter for hsas_calperson is ANDed on.
        filter.and(new QFilter("paystatus", QCP.not_in, new String[]{PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()}));
        setAUthQFilter(filter, "hsas_calperson");
        DynamicObject[] calPersonArr = calPersonHelper.query(selectProp, new QFilter[]{filter});
        Map<String, List<DynamicObject>> personIdSalaryListMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject calPersonObj : calPersonArr) {
            Long calPersonId = calPersonObj.getLong("id");
            // Calc persons already on an open hold bill are skipped. List.indexOf compares with
            // equals, so the Long ids match by value, not by identity.
            if (calPersonIdList.indexOf(calPersonId) >= 0) {
                continue;
            }
            String personId = calPersonObj.getString("employee.id");
            List<DynamicObject> calPersonList = personIdSalaryListMap.get(personId);
            if (calPersonList == null) {
                calPersonList = new ArrayList<>(10);
                personIdSalaryListMap.put(personId, calPersonList);
            }
            calPersonList.add(calPersonObj);
        }
        return personIdSalaryListMap;
    }

    /**
     * 保存核算人员至缓存中
     * @param personIdSet - 人员ID
     * @param onholdInfoAppcheJSONObject - 缓存对象
     */
    public static void saveCaltableCache(Set<Long> personIdSet, JSONObject onholdInfoAppcheJSONObject) {
        // The open hold bills must be read first so their calc persons can be excluded. Without
        // this step, a calc person already held on another bill would get a second cache row.
        List<Long> calPersonIdList = queryOnHoldCalPersonIdListByPersonIdArr(personIdSet);
        Map<String, List<DynamicObject>> personRefCalPersonListMap = queryPersonIdRefCalPersonListAssembleData(personIdSet, calPersonIdList);
        for (Map.Entry<String, List<DynamicObject>> entry : personRefCalPersonListMap.entrySet()) {
            String personId = entry.getKey();
            List<DynamicObject> calPersonList = entry.getValue();
            // Each person's rows are appended to the cache object in place; nothing is returned.
            saveCalPersonData(personId, onholdInfoAppcheJSONObject, calPersonList);
        }
    }

    /**
     * 存储核算人员
     * @param personId 人员ID
     * @param onholdInfoCacheJSONObject 缓存JSON对象
     * @param calPersonList 核算人员
     */
    public static void saveCalPersonData(String personId, JSONObject onholdInfoCacheJSONObject, List<DynamicObject> calPersonList) {
        // 解析缓存中的数据
        JSONObject personCacheInfo = onholdInfoCacheJSONObject.getJSONObject(personId);
        // A missing person entry, row list or id list is replaced by an empty one. This lets the
        // method run on a fresh cache as well as on one that already holds rows for the person.
        if (personCacheInfo == null) {
            personCacheInfo = new JSONObject();
        }
        JSONArray calPersonCacheInfo = personCacheInfo.getJSONArray("caltableList");
        if (calPersonCacheInfo == null) {
            calPersonCacheInfo = new JSONArray();
        }
        JSONArray calPersonIdListCacheInfo = personCacheInfo.getJSONArray("caltableIdList");
        if (calPersonIdListCacheInfo == null) {
            calPersonIdListCacheInfo = new JSONArray();
        }

        // 解析核算人员数据
        int calPersonSize = calPersonList.size();
        Map<Long, Long> caPersonIdRefCalRuleVidMap = new HashMap<>(calPersonSize);
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = new HashMap<>(calPersonSize);
        List<Long> salaryFileIdList = new ArrayList<>(calPersonSize);
        List<Long> calTableIdList = new ArrayList<>(calPersonSize);
        // The first pass only gathers ids. The four lookups below then run once for the whole list
        // instead of once per calc person.
        for (DynamicObject calPersonObj : calPersonList) {
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            salaryFileIdList.add(calPersonObj.getLong("salaryfile.id"));
            Long calTableId = calPersonObj.getLong("calresultid");
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            caPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A calresultid of zero means there is no result row, so it is not queried. Such a
            // calc person later finds no calc table and gets no amount.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        // These are the four batch lookups: net pay item per rule version, salary file for
        // position info, payroll group for currency, and calc result for amounts.
        Map<String, String> calRuleIdRefNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(caPersonIdRefCalRuleVidMap.values());// 计算规则-实发工资项
        Map<String, DynamicObject> queryCalPersonIdRefSalaryFileObjMap = querySalaryFileIdRefSalaryFileObjMap(salaryFileIdList); // 薪资档案
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap = queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values()); // 薪资组
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList); // 核算表
        String personName = "";
        String personNo = "";
        // Row numbers continue after the rows already cached. With three rows cached, the first
        // new calc person gets caltableIndex 4 and the next gets 5.
        int index = calPersonCacheInfo.size();
        for (DynamicObject calPersonObj : calPersonList) {
            ++index;
            JSONObject personInfoCacheJSONObject = new JSONObject();
            String calPersonId = calPersonObj.getString("id");
            Long calPersonLong = Long.valueOf(calPersonId);
            personInfoCacheJSONObject.put("caltable", calPersonId);
            // Every calc person is appended to caltableIdList, with no check for one already in
            // the list.
            calPersonIdListCacheInfo.add(calPersonLong);
            personInfoCacheJSONObject.put("person", personId);
            String calTableId = calPersonObj.getString("calresultid");
            Long calRuleVid = caPersonIdRefCalRuleVidMap.get(Long.valueOf(calPersonId));
            if (calRuleVid != null) {
                // Rule version keys in the lookup map are strings, hence toString on the Long.
                String netSalaryItemId = calRuleIdRefNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(netSalaryItemId)) {
                    // Keeps only the part before "||", so "1001||Net" stores payoutitem "1001". A
                    // rule without a net pay item leaves payoutitem unset.
                    personInfoCacheJSONObject.put("payoutitem", netSalaryItemId.substring(0, netSalaryItemId.indexOf("||")));
                }
            }
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);
            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonLong);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);
            // The map comes back empty when the calc table, rule version or payroll group is
            // missing, and the puts below then store nulls. getNetSalaryAmountInfo fills only
            // calAmount, calcurrency and calcurrencySign, so the three ori keys receive null here.
            Map<String, String> actualSalaryInfoMap = getNetSalaryAmountInfo(calRuleVid, calRuleIdRefNetSalaryItemInfoMap, calTable, payRollGroup);// 计算规则的实发工资项信息Map


            personInfoCacheJSONObject.put("caltablecalamount", actualSalaryInfoMap.get("calAmount"));
            personInfoCacheJSONObject.put("caltableoriamount", actualSalaryInfoMap.get("oriAmount"));
            personInfoCacheJSONObject.put("caltablecalcurrency", actualSalaryInfoMap.get("calcurrency"));
            personInfoCacheJSONObject.put("caltableoricurrency", actualSalaryInfoMap.get("oriCurrency"));
            personInfoCacheJSONObject.put("caltablecalcurrencySign", actualSalaryInfoMap.get("calcurrencySign"));
            personInfoCacheJSONObject.put("caltableoriCurrencySign", actualSalaryInfoMap.get("oriCurrencySign"));
            personInfoCacheJSONObject.put("org", calPersonObj.getString("org.id"));
            personInfoCacheJSONObject.put("caltableorgname", calPersonObj.getString("org.name"));
            personInfoCacheJSONObject.put("adminorg", calPersonObj.getString("adminorg.id"));
            personInfoCacheJSONObject.put("payrollgroup", calPersonObj.getString("caltask.payrollgroup.id"));


            String salaryFileId = calPersonObj.getString("salaryfile.id");
            DynamicObject salaryFile = queryCalPersonIdRefSalaryFileObjMap.get(salaryFileId);
            // Company, position and department are copied only when the salary file was found;
            // otherwise they stay unset on the row.
            if (salaryFile != null) {
                personInfoCacheJSONObject.put("company", salaryFile.getString("empposinfo.company.id"));
                personInfoCacheJSONObject.put("position", salaryFile.getString("empposinfo.position.id"));
                personInfoCacheJSONObject.put("department", salaryFile.getString("empposinfo.adminorg.id"));
            }

            personInfoCacheJSONObject.put("salaryfile", salaryFileId);
            // A new calc person row starts ticked as held, with reason "0", caltableIsPass false
            // and status "00". updateEditStatus later parses that status string as an integer.
            personInfoCacheJSONObject.put("caltableonholdstatus", true);
            personInfoCacheJSONObject.put("caltableonholdreason", "0");
            personInfoCacheJSONObject.put("caltableStartdate", calPersonObj.getDate("caltask.STARTDATE"));
            personInfoCacheJSONObject.put("caltableEnddate", calPersonObj.getDate("caltask.ENDDATE"));
            personInfoCacheJSONObject.put("caltablePayrollDate", calPersonObj.getDate("caltask.payrolldate"));
            personInfoCacheJSONObject.put("caltableCalCount", calPersonObj.getInt("caltask.calcount"));
            personInfoCacheJSONObject.put("caltask", calPersonObj.getString("caltask.id"));
            personInfoCacheJSONObject.put("caltableEmpgroup", calPersonObj.getString("salaryfile.empgroup.id"));
            personInfoCacheJSONObject.put("caltableSalaryfileNumber", calPersonObj.getString("salaryfile.number"));
            personInfoCacheJSONObject.put("caltableCaltaskNumber", calPersonObj.getString("caltask.number"));
            // personName and personNo end up holding the last calc person's values. With an empty
            // list they stay empty strings and still overwrite the person's cached name and number
            // below.
            personName = calPersonObj.getString("employee.person.name");
            personNo = calPersonObj.getString("employee.person.number");
            personInfoCacheJSONObject.put("caltablePersonName", personName);
            personInfoCacheJSONObject.put("caltablePersonNo", personNo);
            personInfoCacheJSONObject.put("caltableIsPass", false);
            personInfoCacheJSONObject.put("caltableStatus", "00");
            personInfoCacheJSONObject.put("caltableIndex", index);
            calPersonCacheInfo.add(personInfoCacheJSONObject);
        }
        personCacheInfo.put("caltableList", calPersonCacheInfo);
        personCacheInfo.put("caltableIdList", calPersonIdListCacheInfo);
        personCacheInfo.put("personNo", personNo);
        personCacheInfo.put("personName", personName);
        // Puts the person entry back under its key so that an entry created above becomes part of
        // the cache.
        onholdInfoCacheJSONObject.put(personId, personCacheInfo);
    }

    /**
     * 获取实发工资信息
     * @param calRuleVid - 计算规则版本id
     * @param calRuleNetSalaryIdMap - 计算规则下的实发工资项
     * @param calTable - 核算表
     * @param payRollGroup - 薪资组
     * @return 实发工资额
     */
    public static Map<String, String> getNetSalaryAmountInfo(Long calRuleVid, Map<String, String> calRuleNetSalaryIdMap, DynamicObject calTable, DynamicObject payRollGroup) {
        Map<String, String> actualSalaryInfoMap = new HashMap<>(16);
        // Any missing input logs an error and returns an empty map, so callers read null for every
        // key.
        if (calTable == null || calRuleVid == null || calRuleNetSalaryIdMap.isEmpty() || payRollGroup == null) {
            LOGGER.error("calTable is {}, calRuleNetSalaryIdMap is {}, payRollGroupV is {}", calTable, calRuleNetSalaryIdMap, payRollGroup);
            return actualSalaryInfoMap;
        }
        DynamicObjectCollection calTableEntry = calTable.getDynamicObjectCollection("hsas_caltableentry");
        // The value found is the packed "id||name" string, not the bare item id.
        String netSalaryId = calRuleNetSalaryIdMap.get(calRuleVid.toString());
        if (SWCStringUtils.isEmpty(netSalaryId)) {
            LOGGER.error("netSalaryId is empty");
            return actualSalaryInfoMap;
        }
        // Currency is read before the loop, so payRollGroup must carry a currency reference
        // whenever a matching entry has an amount.
        DynamicObject currency = payRollGroup.getDynamicObject("currency");
        for (DynamicObject calEnt : calTableEntry) {
            String calSalaryItemId = calEnt.getString("salaryitem.id");
            // Match test: the entry's salary item id must be a prefix of the packed string. With
            // "1001||Net", an entry for item "1001" matches. The loop stops at the first matching
            // entry that has a non-null amount; matching entries with a null amount are passed
            // over.
            if (StringUtil.isEmpty(calSalaryItemId) || !netSalaryId.startsWith(calSalaryItemId)) {
                continue;
            }
            BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
            LOGGER.info("calAmount:" + calAmount);
            if (calAmount != null) {
                // toPlainString avoids exponent notation, so an amount held as 1E+3 is stored as
                // "1000".
                actualSalaryInfoMap.put("calAmount", calAmount.toPlainString());
                actualSalaryInfoMap.put("calcurrency", currency.getString("id"));
                actualSalaryInfoMap.put("calcurrencySign", currency.getString("sign"));
                return actualSalaryInfoMap;
            }
        }
        return actualSalaryInfoMap;
    }

    /**
     * 保存标准停发的薪资档案信息
     * @param personRefSalaryListAssembleDataMap 人员下的薪资档案
     */
    public static void saveSalaryCache(JSONObject onholdInfoAppcheJSONObject, Map<String, List<DynamicObject>> personRefSalaryListAssembleDataMap) {
        // One call per person. People absent from the map keep their cache entries unchanged.
        for (Map.Entry<String, List<DynamicObject>> personRefSalaryListAssembleData : personRefSalaryListAssembleDataMap.entrySet()) {
            String personId = personRefSalaryListAssembleData.getKey();
            List<DynamicObject> salaryList = personRefSalaryListAssembleData.getValue();
            saveSalaryDataToCache(onholdInfoAppcheJSONObject, personId, salaryList);
        }
    }

    /**
     * 保存人员下的薪资档案至缓存对象，缓存中已有编号的薪资档案跳过
     * @param onholdInfoAppcheJSONObject 停发界面缓存
     * @param personId 人员Id
     * @param salaryList 薪资档案数据
     */
    public static void saveSalaryDataToCache(JSONObject onholdInfoAppcheJSONObject, String personId, List<DynamicObject> salaryList) {
        JSONObject personJsonInfo = onholdInfoAppcheJSONObject.getJSONObject(personId);
        if (personJsonInfo == null) {
            personJsonInfo = new JSONObject();
        }
        // Holds the numbers of the salary files already cached for the person. A new file with a
        // number in this set is skipped, so adding the same files again does not duplicate rows.
        Set<String> cacheSalaryFileNumberSet = new HashSet<>(16);
        JSONArray personInfoAppcheArr = personJsonInfo.getJSONArray("salaryfileList");
        if (personInfoAppcheArr == null) {
            personInfoAppcheArr = new JSONArray();
        } else {
            for (int i = 0; i < personInfoAppcheArr.size(); i++) {
                JSONObject salaryFileObj = personInfoAppcheArr.getJSONObject(i);
                // Null or empty cached entries contribute no number.
                if (salaryFileObj == null || salaryFileObj.size() == 0) {
                    continue;
                }
                String salaryfileNumber = salaryFileObj.getString("salaryNumber");
                cacheSalaryFileNumberSet.add(salaryfileNumber);
            }
        }
        JSONArray salaryfileIdAppcheArr = personJsonInfo.getJSONArray("salaryfileIdList");
        if (salaryfileIdAppcheArr == null) {
            salaryfileIdAppcheArr = new JSONArray();
        }
        JSONObject personInfoAppcheJSONObject = null;
        // One payroll group query covers the whole list. The map turns a payroll group id into its
        // sourcevid, which is what each cache row stores under payrollgroup.
        Map<String, Long> payrollgroupIdRefVidMap = queryPayrollGroupVidById(salaryList);
		int index = personInfoAppcheArr.size();
		String personName = "";
		String personNo = "";
        for (DynamicObject salafileObj : salaryList) {
			// The index is raised before the duplicate check, so a skipped file still uses up a
			// number. With two rows cached and three files of which the second is a duplicate, the
			// stored indexes are 3 and 5.
			++index;
            personInfoAppcheJSONObject = new JSONObject();
            String salaryfileId = salafileObj.getString("id");
            String salaryFileNumber = salafileObj.getString("number");
            if (cacheSalaryFileNumberSet.contains(salaryFileNumber)) {
                continue;
            }
            // The id list and the row list grow together, and only for files that pass the
            // duplicate check.
            salaryfileIdAppcheArr.add(Long.valueOf(salaryfileId));
            personInfoAppcheJSONObject.put("salaryfile", salaryfileId);
            personInfoAppcheJSONObject.put("person", personId);
            personInfoAppcheJSONObject.put("org", salafileObj.getString("org.id"));
            personInfoAppcheJSONObject.put("adminorg", salafileObj.getString("adminorg.id"));
            // Stores the payroll group's sourcevid, not its id. A payroll group not returned by
            // queryPayrollGroupVidById yields null.
            personInfoAppcheJSONObject.put("payrollgroup", payrollgroupIdRefVidMap.get(salafileObj.getString("payrollgroup.id")));
			personInfoAppcheJSONObject.put("company", salafileObj.getString("empposinfo.company.id"));
			personInfoAppcheJSONObject.put("position", salafileObj.getString("empposinfo.position.id"));
			personInfoAppcheJSONObject.put("department", salafileObj.getString("empposinfo.adminorg.id"));
            // Salary file rows start unticked (false) with reason "0" and status "00", the reverse
            // of calc person rows, which start ticked.
            personInfoAppcheJSONObject.put("salaryonholdstatus", Boolean.FALSE);
            personInfoAppcheJSONObject.put("salaryNumber", salafileObj.getString("number"));
            personInfoAppcheJSONObject.put("salaryBred", salafileObj.getString("bsed"));
            personInfoAppcheJSONObject.put("salaryBrled", salafileObj.getString("bsled"));
			// Name comes from employee.person.name and number from employee.empnumber. The last
			// file that passed the duplicate check sets the values written below. When every file
			// is skipped or the list is empty, empty strings overwrite the cached name and number.
			personName = salafileObj.getString("employee.person.name");
			personNo = salafileObj.getString("employee.empnumber");
			personInfoAppcheJSONObject.put("salaryPersonName", personName);
            personInfoAppcheJSONObject.put("salaryPersonNo", personNo);
            personInfoAppcheJSONObject.put("salaryonholdreason", "0");
            personInfoAppcheJSONObject.put("salaryIsPass", false);
			personInfoAppcheJSONObject.put("salaryIndex", index);
			personInfoAppcheJSONObject.put("salaryfileStatus", "00");
            personInfoAppcheArr.add(personInfoAppcheJSONObject);
        }
        personJsonInfo.put("salaryfileList", personInfoAppcheArr);
        personJsonInfo.put("salaryfileIdList", salaryfileIdAppcheArr);
        personJsonInfo.put("personNo", personNo);
        personJsonInfo.put("personName", personName);
        onholdInfoAppcheJSONObject.put(personId, personJsonInfo);
    }

    /**
     * 查询薪资组id对应的源版本id
     * @param salaryList 薪资档案
     */
    public static Map<String, Long> queryPayrollGroupVidById(List<DynamicObject> salaryList) {
        // The id list may repeat an id or contain zeros; the IN filter simply matches each
        // distinct id once.
        List<Long> payrollGroupIdList = new ArrayList<>(salaryList.size());
        for (DynamicObject obj : salaryList) {
            payrollGroupIdList.add(obj.getLong("payrollgroup.id"));
        }
        SWCDataServiceHelper payRollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idFilter = new QFilter("id", QCP.in, payrollGroupIdList);
        String selectProperties = "id,sourcevid";
        DynamicObject[] payRollGroupArr = payRollGrpHelper.query(selectProperties, new QFilter[]{idFilter});
        Map<String, Long> payRollGroupIdRefVidMap = new HashMap<>(payRollGroupArr.length);
        for (DynamicObject payRollGroup : payRollGroupArr) {
            // Keyed by id string, which matches the getString("payrollgroup.id") lookup in
            // saveSalaryDataToCache.
            payRollGroupIdRefVidMap.put(payRollGroup.getString("id"), payRollGroup.getLong("sourcevid"));
        }
        return payRollGroupIdRefVidMap;
    }

    /**
     * 根据人员ID，查询未解薪停发单关联的核算人员ID
     * @param personIdSet - 人员ID
     * @return 核算人员ID
     */
    private static List<Long> queryOnHoldCalPersonIdListByPersonIdArr(Set<Long> personIdSet) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter idFilter = new QFilter("person.id", QCP.in, personIdSet);
        // Bills in the release status are excluded, so only calc persons on bills in any other
        // status are returned.
        QFilter statusFilter = new QFilter("status", QCP.not_equals, OnHoldStatusEnum.STATUS_RELEASE.getCode() + "");

        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter, statusFilter});

        List<Long> calPersonIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            long calPersonId = onHoldObj.getLong("caltableid");
            // Bills tied to a whole salary file carry caltableid 0 and contribute nothing.
            if (calPersonId == 0) {
                continue;
            }
            calPersonIdList.add(calPersonId);
        }
        return calPersonIdList;
    }

    /**
     * 根据人员ID，查询停发单关联的核算人员ID
     * @param personId - 人员ID
     * @return 核算人员ID
     */
    public static List<Long> queryOnHoldCalPersonIdListByPersonId(Long personId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Unlike queryOnHoldCalPersonIdListByPersonIdArr there is no status filter, so released
        // bills also contribute their calc person ids.
        QFilter idFilter = new QFilter("person.id", QCP.equals, personId);
        String selectProperties = "id,status,caltableid";
        DynamicObject[] onHoldObjArr = onHoldHelper.query(selectProperties, new QFilter[]{idFilter});
        List<Long> calPersonIdList = new ArrayList<>(onHoldObjArr.length);
        for (DynamicObject onHoldObj : onHoldObjArr) {
            Long calPersonId = onHoldObj.getLong("caltableid");
            if (calPersonId != 0) {
                calPersonIdList.add(calPersonId);
            }
        }
        return calPersonIdList;
    }

    /**
     * 根据停发单ID，查询停发单
     * @param onHoldId - 主键
     * @return - DynamicObject
     */
    public static DynamicObject queryOnHoldById(Object onHoldId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        return onHoldHelper.queryOne(onHoldId);
    }

    /**
     * 根据人员id，查询人员下所有薪资档案
     * @param personId - 人员id
     * @return - DynamicObject[]
     */
    public static DynamicObject[] querySalaryfileArrByPersonId(Long personId) {
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Filters on person.id, whereas the other salary file queries here filter on employee.id.
        String selectProperties = "id,org,number,bsed,bsled";
        QFilter idFilter = new QFilter("person.id", QCP.equals, personId);
        return caltableHelper.query(selectProperties, new QFilter[]{idFilter});
    }

    /**
     * 根据停发单，插入停发档案
     * @param currDate 当前时间
     * @param currUserId 当前用户id
     * @param onHoldObjects 停发单
     */
    public static void insertOnHoldFile(Date currDate, Long currUserId, DynamicObject[] onHoldObjects) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        // Creates one new hold file per bill, in the same order, and saves all of them in a single
        // call.
        DynamicObject[] onHoldFileDatas = new DynamicObject[onHoldObjects.length];
        for (int i = 0; i < onHoldObjects.length; i++) {
            DynamicObject onHoldObj = onHoldObjects[i];
            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            // Each new file starts in the hold status whatever the bill's own status is; its
            // dates, description and allow-calc flag are copied from the bill.
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            dynamicObject.set("description", onHoldObj.getString("remark"));
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            // The bill's salaryfile and cause may be a loaded reference or a raw id. instanceof
            // takes the id from a reference; otherwise the raw value is copied as is.
            dynamicObject.set("salaryfile", onHoldObj.get("salaryfile") instanceof DynamicObject ? onHoldObj.getLong("salaryfile.id") : onHoldObj.get("salaryfile"));
            dynamicObject.set("cause", onHoldObj.get("cause") instanceof DynamicObject ? onHoldObj.getLong("cause.id") : onHoldObj.get("cause"));
            dynamicObject.set("releasedate", onHoldObj.getDate("releasedate"));
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", currDate);
            dynamicObject.set("isallowcal", onHoldObj.get("isallowcal"));
            onHoldFileDatas[i] = dynamicObject;
        }
        // 批量插入
        onHoldFileHelper.save(onHoldFileDatas);
    }

    /**
     * 同步更新核算人员的停发状态，停发开始日期晚于任务结束日期时置空
     * @param calTableIdSet              核算人员
     * @param cacheOnHoldBillMap         <核算人员id,停发开始日期>
     */
    public static void updateCalTable(Set<Long> calTableIdSet, Map<Long, Date> cacheOnHoldBillMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // The task end date is loaded with each calc person so the hold start date can be compared
        // in memory without another query.
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier,caltask.ENDDATE", new QFilter[]{new QFilter("id", QCP.in, calTableIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Each calc person is first set to hold, and the date check below may then clear it.
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            Long calPersonId = obj.getLong("id");
            Date onHoldStartDate = cacheOnHoldBillMap.get(calPersonId);
            if (onHoldStartDate != null) {
                Date endDate = obj.getDate("caltask.ENDDATE");
                // A hold starting one day after the task's end date clears the status to a blank
                // char. A start on or before the end date, or a missing date on either side, keeps
                // the hold status.
                if (endDate != null && onHoldStartDate.getTime() > endDate.getTime()) {
                    obj.set("onholdstatus", ' ');
                }
            }
        }
        // One update call saves every loaded row.
        helper.update(dynamicObjects);
    }

    /**
     * 按薪资档案同步更新核算人员的停发状态，已有按核算任务停发的核算人员跳过
     * @param salaryFileIdSet         薪资档案id
     * @param cacheSalaryFileMap      <薪资档案id,停发日期>
     * @return 核算人员的停发状态
     */
    public static Map<Long, String> updateCalTableBySalaryFile(Set<Long> salaryFileIdSet, Map<Long, Date> cacheSalaryFileMap) {
        // The result maps calc person id to the status text written: " " when the date rule
        // cleared it, or the hold code as a string. It feeds updatePayDetailByCalPerson and
        // updateAllotDetailByCalPerson.
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(16);
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter onHoldFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        // First finds calc tasks that already have their own hold bill for these salary files
        // (caltask.id > 0). Calc persons in those tasks are left to that bill.
        onHoldFilter.and("caltask.id", QCP.greater_than, 0);
        DynamicObject[] onHoldTaskInfos = onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[]{onHoldFilter});
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            // Builds a map from salary file id to the set of held task ids. The put after each add
            // keeps a newly created set in the map.
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier,caltask.ENDDATE,caltask.id,salaryfile",
                new QFilter[]{new QFilter("salaryfile.id", QCP.in, salaryFileIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                // A calc person whose task is already held by its own bill keeps its current
                // status and is left out of the result map.
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }

            // Other calc persons are set to hold. They enter the result map only when both a hold
            // start date for the salary file and a task end date exist. A calc person lacking
            // either is still saved as held, but it is not passed on to pay details or allocations
            // by the ByCalPerson methods.
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            Date onHoldStartDate = cacheSalaryFileMap.get(salaryFileId);
            if (onHoldStartDate != null) {
                Date endDate = obj.getDate("caltask.ENDDATE");
                if (endDate != null) {
                    // Same rule as updateCalTable: a start after the task end clears the status
                    // and records " ", otherwise the hold code is recorded.
                    if (endDate != null && onHoldStartDate.getTime() > endDate.getTime()) {
                        obj.set("onholdstatus", ' ');
                        calPersonOnHoldMap.put(obj.getLong("id"), " ");
                    } else {
                        calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()));
                    }
                }
            }
        }
        helper.update(dynamicObjects);
        return calPersonOnHoldMap;
    }

    /**
     * 同步更新分摊的停发状态
     * @param currDate            当前时间
     * @param currUserId          当前用户id
     * @param calTableIdSet       核算人员集合
     */
    public static void updateAllotDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        // Allocation rows in the abandon status are excluded, so setting a hold never overwrites
        // an abandoned row.
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        for (DynamicObject obj : dynamicObjects) {
            // Each matching row gets the hold status, the given modify time and the given user as
            // modifier.
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步更新分摊的停发状态
     * @param currDate            当前时间
     * @param currUserId          当前用户id
     * @param salaryFileIdSet       薪资档案集合
     */
    public static void updateAllotDetailBySalaryFile(Date currDate, Long currUserId, Set<Long> salaryFileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        // Same as updateAllotDetail, but rows are matched by salary file rather than calc person,
        // so every non-abandoned allocation row of the file changes.
        QFilter qFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步更新分摊的停发状态
     *
     * @param currDate             当前时间
     * @param currUserId           当前用户id
     * @param calPersonOnHoldMap   核算人员的停发状态
     */
    public static void updateAllotDetailByCalPerson(Date currDate, Long currUserId, Map<Long, String> calPersonOnHoldMap) {
        // Only calc persons in the map are touched. Each row gets the status string chosen for its
        // calc person, which may be " " to clear the hold.
        QFilter qFilter = new QFilter("caltableid", QCP.in, calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[] {qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步更新代发清单的停发状态
     *
     * @param currDate            当前时间
     * @param currUserId          当前用户id
     * @param calTableIdSet       核算人员集合
     */
    public static void updatePayDetail(Date currDate, Long currUserId, Set<Long> calTableIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Pay detail rows are matched on calpersonid, and abandoned rows are excluded as in the
        // allocation updates.
        QFilter qFilter = new QFilter("calpersonid", QCP.in, calTableIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 同步更新代发清单的停发状态
     *
     * @param currDate             当前时间
     * @param currUserId           当前用户id
     * @param calPersonOnHoldMap   核算人员的停发状态
     */
    public static void updatePayDetailByCalPerson(Date currDate, Long currUserId, Map<Long, String> calPersonOnHoldMap) {
        // Copies the map keys into a set for the IN filter.
        Set<Long> calPersonIds = new HashSet<>(calPersonOnHoldMap.size());
        for (Map.Entry<Long, String> entry : calPersonOnHoldMap.entrySet()) {
            calPersonIds.add(entry.getKey());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", QCP.in, calPersonIds);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = helper.query("id,onholdstatus,modifytime,modifier,calpersonid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            // Each row takes the status that updateCalTableBySalaryFile chose for its calc person,
            // so pay details follow the calc person's date-based result.
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        helper.update(dynamicObjects);
    }

    /**
     * 打开页面
     * @param personId 人员id
     * @param view 视图
     */
    public static void showOnholdPreviewPage(Long personId, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the preview form inside the abstractFlex container of the current view, not as a
        // new window, and passes the person id as the custom parameter personid.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("abstractFlex");
        showParameter.setFormId("hsas_onholdpreview");
        showParameter.setCustomParam("personid", personId);
        //设置发送到前端
        showParameter.setSendToClient(true);
        //显示表单
        view.showForm(showParameter);
    }

    /**
     * <p>编辑状态的处理：
     * 1、 薪资档案、核算人员的停发状态已超过解薪状态时，设置对应行的停发字段不可编辑
     * 2、 缓存中没有核算人员数据时，清空核算人员分录
     * </p>
     * @param model - 模型
     * @param view - 视图
     * @param personId - 人员id
     */
    public static void updateEditStatus(IDataModel model, IFormView view, Long personId) {
        DynamicObjectCollection salaryEntity = model.getEntryEntity("salaryentry");
        // The cache is read from the personinfo_appcache app cache under the view's page id, the
        // same place saveOrSubmitOnHoldInfo reads from and writes back to.
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        // Assumes the page cache has already been filled and that the person's entry comes back as
        // a LinkedHashMap. A missing person entry ends the method with no change to the view.
        LinkedHashMap<String, Object> personJsonInfo = (LinkedHashMap<String, Object>) onholdInfoAppcheJSONObject.get(personId);
        if (personJsonInfo == null) {
            return;
        }

        List<LinkedHashMap> salaryfileList = (List<LinkedHashMap>) personJsonInfo.get("salaryfileList");
        // Row i of salaryentry is paired with cache entry i. The cached list must therefore be in
        // entry row order and at least as long as the entry.
        for (int i = 0; i < salaryEntity.size(); i++) {
            LinkedHashMap<String, Object> salaryfileInfo = salaryfileList.get(i);
            // The status is stored as a string such as "00", which parses to 0. A status above the
            // release code locks the start date, allow-calc, reason and release date fields of
            // that row.
            Integer salaryfileStatus = Integer.valueOf((String) salaryfileInfo.get("salaryfileStatus"));
            if (salaryfileStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                view.setEnable(false, i,
                    new String[] {
                        "salaryonholdstartdate", "salaryisallowcal",
                        "salaryonholdreason", "salaryreleasedate"});
            }
        }

        List<LinkedHashMap> caltableList = (List<LinkedHashMap>) personJsonInfo.get("caltableList");
        // With no cached calc persons, the calc person entry is emptied and refreshed. The method
        // then returns before the salary entry refresh at the end.
        if (caltableList == null || caltableList.size() == 0) {
            view.getModel().deleteEntryData("caltableentry");
            view.updateView("caltableentry");
            return;
        }
        int cacheCalTableSize = caltableList.size();
        DynamicObjectCollection caltableEntity = model.getEntryEntity("caltableentry");
        for (int i = 0; i < caltableEntity.size(); i++) {
            // Entry rows past the end of the cached list are left as they are.
            if (i < cacheCalTableSize) {
                DynamicObject caltableObj = caltableEntity.get(i);
                LinkedHashMap<String, Object> catableInfo = caltableList.get(i);
                Boolean caltableOnHoldStatus = caltableObj.getBoolean("caltableonholdstatus");
                // The reason field is editable only while the row's hold checkbox is ticked.
                view.setEnable(caltableOnHoldStatus, i, new String[] {"caltableonholdreason"});

                Integer caltableStatus = Integer.valueOf((String) catableInfo.get("caltableStatus"));
                // A status above release locks both the checkbox and the reason, overriding the
                // line above for that row.
                if (caltableStatus > OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                    view.setEnable(false, i,
                        new String[] {"caltableonholdstatus", "caltableonholdreason"});
                }
            }
        }
        view.updateView("caltableentry");
        view.updateView("salaryentry");
    }

    /**
     * 提交、保存功能确认按钮
     * @param view - 视图
     * @param isSave - 是否是保存：true=保存， false=提交
     * @param selectedPersonIdList - 选中的人员id
     */
    public static void confirmOperate(IFormView view, boolean isSave, List<String> selectedPersonIdList) {
        // Passes straight through to saveOrSubmitOnHoldInfo with the arguments reordered.
        saveOrSubmitOnHoldInfo(view, selectedPersonIdList, isSave);
    }

    /**
     * 保存或提交停发信息，并保存附件、显示操作结果
     * @param view 视图
     * @param selectedPersonIdList 选中的人员id集合
     * @param isSave 是否是保存， true：保存，  false：提交
     */
    public static void saveOrSubmitOnHoldInfo(IFormView view, List<String> selectedPersonIdList, boolean isSave) {
        ISWCAppCache appCache = SWCAppCache.get("personinfo_appcache");
        String pageId = view.getPageId();
        // The object read here is the whole page cache; the service picks what to process using
        // selectedPersonIdList.
        JSONObject onholdInfoAppcheJSONObject = appCache.get(pageId, JSONObject.class);
        OnHoldBillService onHoldService = new OnHoldBillService();
        Map<String, Object> resultMap = isSave ? onHoldService.saveOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList, pageId)
            : onHoldService.submitOnHold(onholdInfoAppcheJSONObject, selectedPersonIdList, pageId);
        // The object handed to the service is written back under the page id, so any changes the
        // service made to it are seen by later requests on this page.
        appCache.put(pageId, onholdInfoAppcheJSONObject);

        List<Long> savePkIds = (List<Long>) resultMap.get("SavePkIds");
        // With no saved bill id, temporary attachments are saved against the page id alone.
        // Otherwise they are saved against a JSON string holding PkId and PageId, which ties them
        // to the first saved bill.
        if (savePkIds == null || savePkIds.isEmpty()) {
            AttachmentFieldServiceHelper.saveTempAttachments(view.getPageId());
        } else {
            Map<String, Object> param = new HashMap<>(16);
            Long onHoldId = savePkIds.get(0);
            param.put(PKID, onHoldId);
            param.put(PAGEID, view.getPageId());
            AttachmentFieldServiceHelper.saveTempAttachments(SerializationUtils.toJsonString(param));
            // The form takes the first saved bill's id and that bill's attachment ids, read from
            // fbasedataid_id of each attachment row, so the attachment field shows what was
            // stored.
            view.getModel().setValue("id", onHoldId);
            DynamicObject onHoldInfo = queryOnHoldById(onHoldId);
            DynamicObjectCollection objColl = (DynamicObjectCollection) onHoldInfo.get("attachment");
            Long[] attIds = new Long[objColl.size()];
            int index = 0;
            for (DynamicObject obj : objColl) {
                attIds[index++] = obj.getLong("fbasedataid_id");
            }
            view.getModel().setValue("attachment", attIds);
            view.updateView("attachment");
        }

        // The operation key picks the texts: donothing_save for save, donothing_formsubmit for
        // submit.
        showEditResultMsg(resultMap, isSave ? "donothing_save" : "donothing_formsubmit", view);
    }

    /**
     * 根据operateKey，返回对应的显示内容
     * @param operateKey - 操作key
     * @return Map
     */
    public static Map<String, String> getEditContentByOperateKey(String operateKey) {
        Map<String, String> contentMap = new HashMap<>(16);
        String message = "";
        String operateName = "";
        String operateSuccessTip = "";
        // Keys not listed fall to default, and the map then holds three empty strings.
        switch (operateKey) {
            case "caltable_deleteentry":
                // 核算人信息 + 删除操作，编号 = caltable_deleteentry
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                    "OnHoldDetailHelper_2", "swc-hsas-business");
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business");
                break;
            case "salaryfile_deleteentry":
                // 薪资档案 + 删除操作，编号 = salaryfile_deleteentry
                message = ResManager.loadKDString("共选择{0}条停缓发记录，{1}条成功，{2}条失败。",
                    "OnHoldDetailHelper_2", "swc-hsas-business");
                operateName = ResManager.loadKDString("删除停缓发", "OnHoldDetailHelper_3", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("删除成功", "OnHoldDetailHelper_4", "swc-hsas-business");
                break;
            case "donothing_save":
                // 编号 = donothing_save
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                    "OnHoldDetailHelper_9", "swc-hsas-business");
                operateName = ResManager.loadKDString("保存停缓发", "OnHoldDetailHelper_5", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("保存成功", "OnHoldDetailHelper_6", "swc-hsas-business");
                break;
            case "donothing_formsubmit":
                // 编号 = donothing_formsubmit
                message = ResManager.loadKDString("共选择{0}人({1}条停缓发记录)，{2}条成功，{3}条失败。",
                    "OnHoldDetailHelper_9", "swc-hsas-business");
                operateName = ResManager.loadKDString("生效停缓发", "OnHoldDetailHelper_7", "swc-hsas-business");
                operateSuccessTip = ResManager.loadKDString("生效成功", "OnHoldDetailHelper_8", "swc-hsas-business");
                break;
            default:
                break;
        }
        // Returned keys carry the operation key as prefix, e.g. "donothing_save_message", so
        // callers must build lookup keys the same way.
        contentMap.put(operateKey + "_message", message);
        contentMap.put(operateKey + "_operateName", operateName);
        contentMap.put(operateKey + "_operateSuccessTip", operateSuccessTip);
        return contentMap;
    }

    /**
     * 根据错误提示，显示对应的提示
     * @param resultMap - 提示结果
     * @param operateKey - 操作的key
     * @param view - 视图
     */
    public static void showEditResultMsg(Map<String, Object> resultMap, String operateKey, IFormView view) {
        Map<String, String> contentByOperateKey = getEditContentByOperateKey(operateKey);
        // A null error set counts as full success. The counts are read only when errors exist, and
        // they must then be present because they are unboxed into ints below.
        Set<String> errorMsgSet = (Set<String>) resultMap.get("errorMsgSet");
        if (errorMsgSet == null) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
            return;
        }
        List<String> errorMsgList = new ArrayList<>(errorMsgSet);
        Integer successCount = (Integer) resultMap.get("successCount");
        Integer totalRecordCount = (Integer) resultMap.get("totalRecordCount");
        Integer totalPersonCount = (Integer) resultMap.get("totalPersonCount");
        if (errorMsgList.isEmpty()) {
            view.showSuccessNotification(contentByOperateKey.get(operateKey + "_operateSuccessTip"));
        } else if (totalRecordCount == 1 && errorMsgList.size() == 1) {
            view.showErrorNotification(errorMsgList.get(0));
        } else {
            // Failures are total minus successes: 5 records with 3 successes give 2. For the save
            // and submit texts, the persons, 5, 3 and 2 fill placeholders {0} to {3}.
            int failCount = (totalRecordCount) - (successCount);
            String message = MessageFormat.format(contentByOperateKey.get(operateKey + "_message"), totalPersonCount,
                totalRecordCount,
                    successCount, failCount);
            FormShowParameter parameters =
                SWCShowFormServiceHelper.getOperationResultParameter(contentByOperateKey.get(operateKey + "_operateName"), message,
                    errorMsgList);
            view.showForm(parameters);
        }
    }

    /**
     * 打开人员下未添加的薪资档案F7
     * @param formView - view
     * @param pluginName - 回调插件名
     * @param personId - 人员id
     */
    public static void openSalaryfileListF7(IFormView formView, String pluginName, Long personId) {
        // Opens the salary file list in multi-select mode.
        ListShowParameter showParam = ShowFormHelper.createShowListForm("hsas_onholdsalaryfilef7", true);
        // Offers only the person's enabled files in status "C" that are not already in the salary
        // entry. The selection returns to pluginName under the action id hsas_onholdsalaryfilef7.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter auditFilter = new QFilter("status", QCP.equals, "C");
        QFilter qFilter = new QFilter("employee.id", QCP.equals, personId);
        qFilter.and(auditFilter);
        qFilter.and(enableFilter);

        DynamicObjectCollection salaryEntryColl = formView.getModel().getEntryEntity("salaryentry");
        if (salaryEntryColl != null && salaryEntryColl.size() >0){
            Set<Long> salaryFileIdSet = new HashSet<>(salaryEntryColl.size());
            for (DynamicObject salaryEntryObj : salaryEntryColl) {
                Long salaryFileId = salaryEntryObj.getLong("salaryfileinfo.id");
                salaryFileIdSet.add(salaryFileId);
            }
            // This condition is added only when the entry has rows, so the filter never carries an
            // empty NOT IN list.
            qFilter.and(new QFilter("id", QCP.not_in, salaryFileIdSet));
        }

        showParam.getListFilterParameter().setFilter(qFilter);
        showParam.setCloseCallBack(new CloseCallBack(pluginName, "hsas_onholdsalaryfilef7"));
        formView.showForm(showParam);
    }

    /**
     * Serialize the given object to the byte array.
     * @param value the object to serialize
     * @return an array of bytes representing the object
     */
    public static Object serialize(Serializable value) {
        // Uses standard Java serialization through commons-lang3. The resulting byte[] is returned
        // typed as Object.
        return org.apache.commons.lang3.SerializationUtils.serialize(value);
    }

    /**
     * Deserialize the byte array into an object.
     * @param value a serialized object
     * @return the result of deserializing the bytes
     */
    public static Serializable deserialize(byte[] value) {
        // A null input returns null. Any other input is deserialized and cast to Serializable, and
        // a cast or stream failure propagates to the caller.
        return (value == null) ? null : (Serializable) org.apache.commons.lang3.SerializationUtils.deserialize(value);
    }

    /**
     * Returns a one-key map {"fc": color} for a status code string. Release, hold, stop pay and
     * abandon each get their own color; any other value, including null, gets the default.
     */
    public static Map<String, Object> getOnHoldStatusStyle(String onHoldStatus) {
        Map<String, Object> styleMap = new HashMap<>(2);
        String color = "#333333";
        if (String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus)) {
            color = "#276FF5";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()).equals(onHoldStatus)) {
            color = "#FF991C";
        } else if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            color = "#FD6C6A";
        } else if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onHoldStatus)) {
            color = "#999999";
        }
        styleMap.put("fc", color);
        return styleMap;
    }

    /**
     * 错误提示消息排序
     *
     * @param errorMsgList 错误提示消息集合
     */
    public static void errorMsgListSort(List<String> errorMsgList) {
        // Sorts the list in place by the text from the first full-width comma '，' onward, ignoring
        // what comes before it, so "B，a" sorts before "A，x". Every message must contain that
        // comma, or substring(-1) throws StringIndexOutOfBoundsException.
        Collections.sort(errorMsgList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String preErrroMsg = o1.substring(o1.indexOf('，'));
                String behindErrroMsg = o2.substring(o2.indexOf('，'));
                return preErrroMsg.compareTo(behindErrroMsg);
            }
        });
    }

    /**
     * 界面展示-解薪操作的确认提示
     * @param view            视图模型
     * @param selectedRowsId  选中行的Id
     */
    public static void confirmRelPerson(IFormView view, List<Long> selectedRowsId) {
        // With zero selected rows neither branch runs and nothing is shown.
        int selectedSize = selectedRowsId.size();
        if (selectedSize == 1) {
            DynamicObject dynamicObject = queryOnHoldByPkId(selectedRowsId.get(0));
            if (dynamicObject == null) {
                // 数据已不存在，请刷新页面。
                view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "OnHoldBillHelper_20", "swc-hsas-business"));
                return;
            }
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            String msg;
            // A bill with a calc task shows the task number; a bill without one shows its salary
            // file number instead.
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                // {0}({1})，核算任务编码为{2}的解薪操作，确认继续吗？
                msg = ResManager.loadKDString("您正在进行{0}({1})，核算任务编码为{2}的解薪操作，确认继续吗？",
                    "OnHoldBillHelper_12", "swc-hsas-business", new Object[] {personName, personNum, calTaskNum});
            } else {
                // {0}({1})，人员薪资档案为{2}的解薪操作，确认继续吗？
                msg = ResManager.loadKDString("您正在进行{0}({1})，人员薪资档案为{2}的解薪操作，确认继续吗？",
                    "OnHoldBillHelper_13", "swc-hsas-business", new Object[]{personName, personNum, salaryFileNum});
            }

            // The user's answer comes back through the confirm callback with id donothing_release.
            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_release"));
        } else if (selectedSize > 1) {
            // For several rows, a generic message is shown with one detail line per bill from
            // getTipMsgBeforeOp. Bills no longer in the database simply produce no line.
            String tipsBeforeRelease = getTipMsgBeforeOp(selectedRowsId);
            // 您正在进行解薪操作，确认继续吗？
            String msg = ResManager.loadKDString("您正在进行解薪操作，确认继续吗？", "OnHoldBillHelper_14", "swc-hsas-business");
            view.showConfirm(msg, tipsBeforeRelease, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("donothing_release"));
        }
    }

    /**
     * 界面展示-终止发放的提示信息
     * @param view            视图模型
     * @param selectedRowsId  选中行的Id
     */
    public static void confirmStopPerson(IFormView view, List<Long> selectedRowsId) {
        // Same flow as confirmRelPerson, with stop-pay texts and the callback id
        // donothing_stoppay.
        int selectedSize = selectedRowsId.size();
        if (selectedSize == 1) {
            DynamicObject dynamicObject = queryOnHoldByPkId(selectedRowsId.get(0));
            if (dynamicObject == null) {
                // 数据已不存在，请刷新页面。
                view.showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "OnHoldBillHelper_20", "swc-hsas-business"));
                return;
            }
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");

            String msg = null;
            if (SWCStringUtils.isNotEmpty(calTaskNum)) {
                // you're going to {0}({1}) the end payment operation of Calculation Task No. - {2}. Operation will make you
                // not be able to perform salary calculation and payment of related Calculation Tasks. Confirm?
                msg = ResManager.loadKDString("您正在进行{0}({1})，核算任务编码为{2}的终止发放操作，操作后对应的核算任务不可再进行核算及发放，确认继续吗？",
                    "OnHoldBillHelper_17", "swc-hsas-business", new Object[] {personName, personNum, calTaskNum});
            } else {
                // you're going to {0}({1}) the end payment operation of Salary File No. - {2}. Confirm?
                msg = ResManager.loadKDString("您正在进行{0}({1})，人员薪资档案为{2}的终止发放操作，确认继续吗？", "OnHoldBillHelper_18",
                    "swc-hsas-business", new Object[]{personName, personNum, salaryFileNum});
            }

            view.showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_stoppay"));
        } else if (selectedSize > 1) {
            String tipsBeforeStopPay = getTipMsgBeforeOp(selectedRowsId);
            // 您正在进行终止发放操作，操作后对应的核算任务及薪资档案不可再进行核算及发放，确认继续吗？
            String msg = ResManager.loadKDString("您正在进行终止发放操作，操作后对应的核算任务及薪资档案不可再进行核算及发放，确认继续吗？",
                "OnHoldBillHelper_19", "swc-hsas-business");
            view.showConfirm(msg, tipsBeforeStopPay, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("donothing_stoppay"));
        }
    }

    /**
     * 获取解薪和终止页面展示的将要进行操作的人员信息
     * @param selectedRowsId  选中行的Id
     * @return 将要进行操作的人员信息
     */
    public static String getTipMsgBeforeOp(List<Long> selectedRowsId) {
        StringBuilder tipBuilder = new StringBuilder();
        // Lines follow the order the query returns, not the order the rows were selected.
        DynamicObject[] dynamicObjects = queryOnholdObjsByIdList(selectedRowsId);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String personName = dynamicObject.getString("person.person.name");
            String personNum = dynamicObject.getString("person.empnumber");
            String calTaskNum = dynamicObject.getString("caltask.number");
            String salaryFileNum = dynamicObject.getString("salaryfile.number");
            // Dates are formatted as yyyy/MM/dd. A missing end date leaves the text after "~"
            // empty.
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy/MM/dd");
            Date endDate = dynamicObject.getDate("enddate");
            String endDateStr = "";
            if (endDate != null) {
                endDateStr = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy/MM/dd");
            }
            // The task line shows a start~end range, while the salary file line shows only the
            // start date. Each line ends with CRLF.
            if (!SWCStringUtils.equals(null, calTaskNum)) {
                // {0}({1}):核算任务({2})的停缓发区间{3}~{4}。
                tipBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}({1}):核算任务({2})的停缓发区间{3}~{4}。",
                    "OnHoldBillHelper_15", "swc-hsas-business"),
                    personName, personNum, calTaskNum, startDate, endDateStr));
                tipBuilder.append("\r\n");
            } else {
                // {0}({1}):人员薪资档案({2})的停缓发开始日期{3}。
                tipBuilder.append(MessageFormat.format(ResManager.loadKDString("{0}({1}):人员薪资档案({2})的停缓发开始日期{3}。",
                    "OnHoldBillHelper_16", "swc-hsas-business"),
                    personName, personNum, salaryFileNum, startDate));
                tipBuilder.append("\r\n");
            }
        }
        return tipBuilder.toString();
    }

    /**
     * 根据停发单ID集合获取对应的停发单数据
     * @param pKIdList  停发单集合
     * @return 相应的停发单数据数组
     */
    public static DynamicObject[] queryOnholdObjsByIdList(List<Long> pKIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", QCP.in, pKIdList);
        // The tip reads the person's name through person.person.name.
        String selectedProperties = "id,person.person.name,person.empnumber,caltask.number,salaryfile.number,startdate,enddate";
        return onHoldHelper.query(selectedProperties, new QFilter[]{qFilter});
    }

    /**
     * 停发单id查询出停发单
     * @param pKIdList    停发单的Id的list
     * @return            对应id的停发单
     */
    public static DynamicObject[] queryOnHoldsByIds(List<Long> pKIdList) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", QCP.in, pKIdList);
        // Reads only the id, calc person, task, amount, currency and pay item fields of each bill.
        String selectedProperties = "id,caltableid,caltask,calamount,calcurrency,payoutitem";
        return onHoldHelper.query(selectedProperties, new QFilter[]{qFilter});
    }

    /**
     * 更新数据库中的停发数据，如果新状态为解薪则重新计算实发工资
     * @param dynamicObjects     停发单信息
     * @param newStatusCode      停发状态
     */
    public static void updateOnHoldStatus(DynamicObject[] dynamicObjects, int newStatusCode) {
        int selectedSize = dynamicObjects.length;
        // 需要计算实发工资的核算人员
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        // 停发单关联的核算人员
        Set<Long> updateCaltabIdSet = new HashSet<>(selectedSize);
        // 按薪资档案停发的薪资档案
        Set<Long> salaryFileIdSet = new HashSet<>(selectedSize);
        // 按核算人员停发的薪资档案
        Set<Long> salaryFileIdSet2 = new HashSet<>(selectedSize);
        // 薪资档案的停发单数据
        List<DynamicObject> onHoldSalaryFileObjList = new ArrayList<>(selectedSize);
        for (DynamicObject onHoldObj : dynamicObjects) {
            Long calTableId = onHoldObj.getLong("caltableid");
            // A positive caltableid marks a bill bound to one calc person; zero marks a bill on a
            // whole salary file.
            if (calTableId > 0) {
                calTableIdSet.add(calTableId);
                updateCaltabIdSet.add(calTableId);
                salaryFileIdSet2.add(onHoldObj.getLong("salaryfile.id"));
            } else {
                salaryFileIdSet.add(onHoldObj.getLong("salaryfile.id"));
                onHoldSalaryFileObjList.add(onHoldObj);
            }
        }
        // 更新停发单状态，同时更新实发工资表
        calTableIdSet.addAll(queryCalPersonIdByFileIds(salaryFileIdSet2));
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        // Amounts are set on the bill objects and saved first. The status update then saves the
        // same objects again with status, modify time and modifier.
        updateOnHoldBillReleaseCalAmount(dynamicObjects, newStatusCode, calTableIdSet);
        updateOnHoldBillStatus(dynamicObjects, newStatusCode, currDate, userId);
        // 更新薪资档案状态
        updateOnHoldFileStatus(salaryFileIdSet, onHoldSalaryFileObjList, newStatusCode, currDate, userId);
        // 如果按薪资档案停发，需要处理下核算人员的状态
        if (salaryFileIdSet.size() > 0) {Map<Long, String> calPersonOnHoldMap = updateCalTableStatusBySalaryFile(salaryFileIdSet, newStatusCode, onHoldSalaryFileObjList);
            // 如果由于停发区间导致核算人员的停发状态为空，则代发清单和工资分摊的停发状态也需要置为空
            if (calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
                updatePayDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId, newStatusCode);
                updateAllotDetailStatusByCalPerson(calPersonOnHoldMap, currDate, userId);
            }
        }
        // When no calc person is involved, the calc-person-level updates below are skipped.
        if (CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
        // 更新核算人员状态
        updateCalTableStatus(updateCaltabIdSet, newStatusCode);
        // 更新代发清单状态
        updatePayDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
        // 更新分摊状态
        updateAllotDetailStatus(updateCaltabIdSet, currDate, userId, newStatusCode);
    }

    /**
     * 更新停发单状态
     * @param dynamicObjects 停发单信息
     * @param newStatusCode  停发状态
     * @param currDate       当前时间
     * @param currUserId     当前用户
     */
    public static void updateOnHoldBillStatus(DynamicObject[] dynamicObjects, int newStatusCode, Date currDate, Long currUserId) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("status", newStatusCode);
            dynamicObject.set("modifytime", currDate);
            dynamicObject.set("modifier", currUserId);
        }
        onHoldHelper.update(dynamicObjects);
    }

    /**
     * 更新停发单中的实发工资
     * @param dynamicObjects    停发单信息
     * @param newStatusCode     停发状态
     * @param calPersonIdSet    核算人员
     */
    public static void updateOnHoldBillReleaseCalAmount(DynamicObject[] dynamicObjects, int newStatusCode, Set<Long> calPersonIdSet) {
        // Amounts are recomputed only for a release, and only when at least one calc person is
        // involved.
        if (OnHoldStatusEnum.STATUS_RELEASE.getCode() != newStatusCode || calPersonIdSet.isEmpty()) {
            return;
        }
        int calPersonLen = dynamicObjects.length;
        List<Long> calRuleIdList = new ArrayList<>(calPersonLen);
        List<Long> payRollGroupVids = new ArrayList<>(calPersonLen);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The bills must carry caltask.calrulev.id and caltask.payrollgroupv.id, as
            // queryOnHoldByDataEntities selects.
            long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
            Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
            calRuleIdList.add(calRuleVid);
            payRollGroupVids.add(payRollGroupVid);
        }
        Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calRuleIdList);
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap = queryPayRollGroupIdRefPayRollGroupObjMap(payRollGroupVids);

        List<Long> calTableIds = new ArrayList<>(calPersonIdSet.size());
        // Fills calTableIds as a side effect and returns a map from calc person id to result id,
        // both as strings.
        Map<String, String> calPersonTableIdMap = queryCalTableIdsByCalPersonId(calPersonIdSet, calTableIds);
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIds);

        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (DynamicObject dynamicObject : dynamicObjects) {
            long calRuleVid = dynamicObject.getLong("caltask.calrulev.id");
            Long payRollGroupVid = dynamicObject.getLong("caltask.payrollgroupv.id");
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupVid);
            // Follows the chain bill caltableid → calresultid → calc table object. A salary-file
            // bill has caltableid 0, finds no calc table, and ends with null amount and currency.
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calPersonTableIdMap.get(dynamicObject.getString("caltableid")));
            Map<String, String> actualSalaryInfoMap = getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
            dynamicObject.set("releasecalamount", actualSalaryInfoMap.get("calAmount"));
            dynamicObject.set("calcurrency", actualSalaryInfoMap.get("calcurrency"));
        }
        onHoldHelper.update(dynamicObjects);
    }


    /**
     * 根据核算人员，查询核算结果
     * @param calPersonIdSet 核算人员
     * @param calTableIds 核算结果
     * @return map
     */
    private static Map<String, String> queryCalTableIdsByCalPersonId(Set<Long> calPersonIdSet, List<Long> calTableIds) {
        // calTableIds is an out parameter, filled in the same loop as the map.
        Map<String, String> calPersonTableIdMap = Maps.newHashMapWithExpectedSize(calPersonIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersonDys = helper.query("id, calresultid", new QFilter("id", QCP.in, calPersonIdSet).toArray());
        for(DynamicObject calPersonDy : calPersonDys) {
            calPersonTableIdMap.put(calPersonDy.getString("id"), calPersonDy.getString("calresultid"));
            calTableIds.add(calPersonDy.getLong("calresultid"));
        }
        return calPersonTableIdMap;
    }

    /**
     * 更新薪资档案状态
     * @param salaryFileIdSet             薪资档案id集合
     * @param onHoldSalaryFileObjList     停发单数据
     * @param newStatusCode               停发状态
     * @param currDate                    当前时间
     * @param currUserId                  当前用户id
     */
    public static void updateOnHoldFileStatus(Set<Long> salaryFileIdSet, List<DynamicObject> onHoldSalaryFileObjList, int newStatusCode, Date currDate, Long currUserId) {
        if (salaryFileIdSet.isEmpty() && onHoldSalaryFileObjList.isEmpty()) {
            return;
        }
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        DynamicObject[] onHoldFileObjs = onHoldFileHelper.query("id,status,startdate,enddate,salaryfile.id,createtime,modifytime,modifier", new QFilter[]{salaryFileIdFilter});
        // Each file gets the key salary file id + start date text + end date text, and
        // buildResultMap keeps the newest created file per key.
        Map<String, DynamicObject> result = buildResultMap(onHoldFileObjs);

        StringBuilder key = new StringBuilder();
        for (DynamicObject dynamicObject : onHoldSalaryFileObjList) {
            Date onHoldBillStartDate = dynamicObject.getDate("startdate");
            Date onHoldBillEndDate = dynamicObject.getDate("enddate");
            String onHoldBillSalFileId = dynamicObject.getString("salaryfile.id");

            key.delete(0, key.length());
            // The bill's key is built the same way. A bill therefore matches a hold file only when
            // the id and both dates agree, and two null end dates both append "null" and so match.
            key.append(onHoldBillSalFileId).append(onHoldBillStartDate).append(onHoldBillEndDate);
            DynamicObject onHoldFileObj = result.get(key.toString());
            // A bill with no matching hold file is skipped without error.
            if(SWCObjectUtils.isEmpty(onHoldFileObj)) {
                continue;
            }
            onHoldFileObj.set("status", newStatusCode);
            onHoldFileObj.set("modifytime", currDate);
            onHoldFileObj.set("modifier", currUserId);
        }
        // Every queried file is passed to update, including those this loop did not change.
        onHoldFileHelper.update(onHoldFileObjs);
    }

    /**
     * 按薪资档案+开始日期+结束日期分组，取每组最新创建的停发档案
     * @param onHoldFileObjs 停发档案
     * @return 分组后的停发档案
     */
    public static Map<String, DynamicObject> buildResultMap(DynamicObject[] onHoldFileObjs) {
        Map<String, DynamicObject> result = new HashMap<String, DynamicObject>(onHoldFileObjs.length);
        StringBuilder key = new StringBuilder();
        for (DynamicObject onHoldFileObj : onHoldFileObjs) {
            key.delete(0, key.length());
            Date onHoldFileStartDate = onHoldFileObj.getDate("startdate");
            Date onHoldFileEndDate = onHoldFileObj.getDate("enddate");
            String onHoldFileSalFileId = onHoldFileObj.getString("salaryfile.id");

            key.append(onHoldFileSalFileId).append(onHoldFileStartDate).append(onHoldFileEndDate);

            // The first file for a key is kept, and a later one replaces it only if its createtime
            // is strictly later. Files created at T1 and then T2 leave T2; equal times keep the
            // first. createtime must not be null, since before() is called on it.
            if(SWCObjectUtils.isEmpty(result.get(key.toString()))) {
                result.put(key.toString(), onHoldFileObj);
                continue;
            }

            Date createTimeOld = result.get(key.toString()).getDate("createtime");
            Date createTimeNew = onHoldFileObj.getDate("createtime");

            if (createTimeOld.before(createTimeNew)) {
                result.put(key.toString(), onHoldFileObj);
            }
        }
        return result;
    }

    /**
     * 更新核算人员状态
     * @param calTableIdSet              核算人员id集合
     * @param newStatusCode              新状态
     */
    public static void updateCalTableStatus(Set<Long> calTableIdSet, int newStatusCode) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus", new QFilter[]{new QFilter("id", QCP.in, calTableIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            // Each calc person in the set gets the new code, with no date check.
            obj.set("onholdstatus", newStatusCode);
        }
        calTableHelper.update(dynamicObjects);
    }

    /**
     * 按薪资档案更新核算人员状态
     * @param salaryFileIdSet          薪资档案
     * @param newStatusCode            停发状态
     * @param onHoldSalaryFileObjList  薪资档案相关的停发单
     * @return 核算人员应更新的停发状态
     */
    public static Map<Long, String> updateCalTableStatusBySalaryFile(Set<Long> salaryFileIdSet, int newStatusCode, List<DynamicObject> onHoldSalaryFileObjList) {
        Map<Long, String> calPersonOnHoldMap = new HashMap<>(salaryFileIdSet.size());
        SWCDataServiceHelper onHoldBillHepler = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter onHoldFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        onHoldFilter.and("caltask.id", QCP.greater_than, 0);
        DynamicObject[] onHoldTaskInfos = onHoldBillHepler.query("caltask.id,salaryfile.id", new QFilter[]{onHoldFilter});
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,onholdstatus,caltask.ENDDATE,caltask.id,salaryfile",
            new QFilter[]{new QFilter("salaryfile.id", QCP.in, salaryFileIdSet)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return calPersonOnHoldMap;
        }
        // Applies the same task-level exclusion as updateCalTableBySalaryFile: calc persons in
        // tasks that have their own bill are skipped.
        Map<Long, Set<Long>> onHoldTaskMap = new HashMap<>(16);
        if (onHoldTaskInfos != null && onHoldTaskInfos.length > 0) {
            for (DynamicObject onHoldTaskInfo : onHoldTaskInfos) {
                Long salaryFileId = onHoldTaskInfo.getLong("salaryfile.id");
                Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
                if (calTaskIdSet == null) {
                    calTaskIdSet = new HashSet<>(16);
                }
                Long calTaskId = onHoldTaskInfo.getLong("caltask.id");
                calTaskIdSet.add(calTaskId);
                onHoldTaskMap.put(salaryFileId, calTaskIdSet);
            }
        }

        // If several bills share a salary file, the last one in the list sets the start date used
        // below.
        Map<Long, Date> onHoldStartDateMap = new HashMap<>(onHoldSalaryFileObjList.size());
        for (DynamicObject onHoldSalaryFileObj : onHoldSalaryFileObjList) {
            Long salaryFileId = onHoldSalaryFileObj.getLong("salaryfile.id");
            Date onHoldStartDate = onHoldSalaryFileObj.getDate("startdate");
            onHoldStartDateMap.put(salaryFileId, onHoldStartDate);
        }
        for (DynamicObject obj : dynamicObjects) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            Set<Long> calTaskIdSet = onHoldTaskMap.get(salaryFileId);
            if (calTaskIdSet != null && calTaskIdSet.size() > 0) {
                Long calTaskId = obj.getLong("caltask.id");
                if (calTaskIdSet.contains(calTaskId)) {
                    continue;
                }
            }

            // Unlike updateCalTableBySalaryFile, a calc person with no start date or no task end
            // date is not changed here, though it is still passed to update.
            Date onHoldStartDate = onHoldStartDateMap.get(salaryFileId);
            if (onHoldStartDate != null) {
                Date taskEndDate = obj.getDate("caltask.ENDDATE");
                if (taskEndDate != null) {
                    // A start after the task end clears the status to a blank char and records "
                    // ". Otherwise the new code is set and recorded as a string.
                    if (onHoldStartDate.getTime() > taskEndDate.getTime()) {
                        obj.set("onholdstatus", ' ');
                        calPersonOnHoldMap.put(obj.getLong("id"), " ");
                    } else {
                        obj.set("onholdstatus", newStatusCode);
                        calPersonOnHoldMap.put(obj.getLong("id"), String.valueOf(newStatusCode));
                    }
                }
            }
        }
        calTableHelper.update(dynamicObjects);
        return calPersonOnHoldMap;
    }

    /**
     * 根据薪资档案获取核算人员
     * @param salaryFileIdSet 薪资档案id
     * @return 核算人员id
     */
    private static Set<Long> queryCalPersonIdByFileIds(Set<Long> salaryFileIdSet) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        // Reads ids only. A null or empty result yields an empty set.
        DynamicObject[] objects = onHoldFileHelper.queryOriginalArray("id",  salaryFileIdFilter.toArray());
        Set<Long> calPersonIds = new HashSet<>(16);
        if (objects != null && objects.length > 0) {
            for (DynamicObject object : objects) {
                calPersonIds.add(object.getLong("id"));
            }
        }
        return calPersonIds;
    }

    /**
     * 更新代发清单状态
     * @param calPersonIdSet             核算人员集合
     * @param currDate                   当前时间
     * @param currUserId                 当前用户id
     * @param newStatusCode              停发状态
     */
    public static void updatePayDetailStatus(Set<Long> calPersonIdSet, Date currDate, Long currUserId, int newStatusCode) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", QCP.in, calPersonIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // Abandoning also marks the row abandoned and records the PAY_RELIEF_UNAUDIT reason
            // description.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新代发清单状态
     * @param salaryFileIdSet            薪资档案集合
     * @param currDate                   当前时间
     * @param currUserId                 当前用户id
     * @param newStatusCode              停发状态
     */
    public static void updatePayDetailStatusBySalaryFile(Set<Long> salaryFileIdSet, Date currDate, Long currUserId, int newStatusCode) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Matches pay details through salaryfilehis.id rather than calc person.
        QFilter qFilter = new QFilter("salaryfilehis.id", QCP.in, salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新代发清单状态
     * @param calPersonOnHoldMap         核算人员的停发状态
     * @param currDate                   当前时间
     * @param currUserId                 当前用户id
     * @param newStatusCode              停发状态
     */
    public static void updatePayDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate, Long currUserId, int newStatusCode) {
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", QCP.in, calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = payDetailHelper.query("id,onholdstatus,modifytime,modifier,abandonedstatus,abandonedres,calpersonid",
                new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("calpersonid");
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
            // The status written comes from the map, but the abandon marking depends on
            // newStatusCode.
            if (OnHoldStatusEnum.ABANDON.getCode() == newStatusCode) {
                obj.set("abandonedstatus", Boolean.TRUE);
                obj.set("abandonedres", PayDetailAbandonReasonEnum.PAY_RELIEF_UNAUDIT.getDesc());
            }
        }
        payDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新分摊状态
     * @param calTableIdSet              核算人员集合
     * @param currDate                   当前时间
     * @param currUserId                 当前用户id
     * @param newStatusCode              停发状态
     */
    public static void updateAllotDetailStatus(Set<Long> calTableIdSet, Date currDate, Long currUserId, int newStatusCode) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIdSet);
        // Same exclusion of abandoned allocation rows as in the pay detail updates.
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新分摊状态
     * @param salaryFileIdSet            薪资档案集合
     * @param currDate                   当前时间
     * @param currUserId                 当前用户id
     * @param newStatusCode              停发状态
     */
    public static void updateAllotDetailStatusBySalaryFile(Set<Long> salaryFileIdSet, Date currDate, Long currUserId, int newStatusCode) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            obj.set("onholdstatus", newStatusCode);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 更新分摊状态
     * @param calPersonOnHoldMap  核算人员关联的停发状态
     * @param currDate            当前时间
     * @param currUserId          当前用户id
     */
    public static void updateAllotDetailStatusByCalPerson(Map<Long, String> calPersonOnHoldMap, Date currDate, Long currUserId) {
        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calPersonOnHoldMap.keySet());
        qFilter.and(new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode())));
        DynamicObject[] dynamicObjects = allotDetailHelper.query("id,onholdstatus,modifytime,modifier,caltableid", new QFilter[]{qFilter});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject obj : dynamicObjects) {
            Long calPersonId = obj.getLong("caltableid");
            // Each row takes the status string recorded for its calc person, including " " where
            // the date rule cleared it.
            String onHoldStatus = calPersonOnHoldMap.get(calPersonId);
            obj.set("onholdstatus", onHoldStatus);
            obj.set("modifytime", currDate);
            obj.set("modifier", currUserId);
        }
        allotDetailHelper.update(dynamicObjects);
    }

    /**
     * 根据停发单，查询数据库中的停发单信息
     * @param dataEntities    停发单数据
     * @return 查询出的停发单数据(更新前)
     */
    public static DynamicObject[] queryOnHoldByDataEntities(DynamicObject[] dataEntities) {
        // Collects the ids of the given entities. The method returns the stored versions of these
        // bills before any update, with the fields that updateOnHoldStatus and
        // updateOnHoldBillReleaseCalAmount read.
        Set<Object> onHoldIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            onHoldIdSet.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter qFilter = new QFilter("id", QCP.in, onHoldIdSet);
        String selectProperties = "id,status,salaryfile,caltableid,modifytime,modifier,"
                + "startdate,enddate,caltask.calrulev.id,caltask.payrollgroupv.id,releasecalamount,calcurrency";
        return helper.query(selectProperties, new QFilter[]{qFilter});
    }

    /**
     * 将字典key排序
     *
     * @param dataMap 要排序的字典
     * @return 已排序的字典
     */
    public static Map<String, List<String>> getKeySortedMap(LinkedHashMap<String, List<String>> dataMap) {
        Map<String, List<String>> sortedLinkedMap = new LinkedHashMap<>();
        // Sorts by natural String order, so "10" comes before "9". The LinkedHashMap keeps that
        // order for the caller.
        dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(map -> sortedLinkedMap.put(map.getKey(), map.getValue()));
        return sortedLinkedMap;
    }

    /**
     * 合并错误提示值列表
     *
     * @param dataMap 待处理的字典
     * @return 已合并完成的列表
     */
    public static List<String> mergeMapValues(Map<String, List<String>> dataMap) {
        // Values are concatenated in the map's iteration order. Passing the result of
        // getKeySortedMap yields errors grouped in key order.
        List<String> errorList = new ArrayList<>(10);
        if (dataMap == null || dataMap.isEmpty()) {
            return errorList;
        }
        for (Map.Entry<String, List<String>> entry : dataMap.entrySet()) {
            errorList.addAll(entry.getValue());
        }
        return errorList;
    }

    /**
     * 查询要设置的核算人员数据
     *
     * @param calPersonArr 核算人员
     * @return 要设置的核算人员数据
     */
    public static TableValueSetter getSetter(DynamicObject[] calPersonArr) {
        // The field order here must match the value order in addRow below: 13 fields and 13
        // values.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltableinfo");
        setter.addField("caltableonholdstatus");
        setter.addField("orgname");
        setter.addField("calpayoutitem");
        setter.addField("caltableamount");
        setter.addField("caltablecalamount");
        setter.addField("payrolldate");
        setter.addField("caltablestartdate");
        setter.addField("caltableenddate");
        setter.addField("calcount");
        setter.addField("caltaskent");
        setter.addField("salaryfileent");
        setter.addField("caltablecalcurrency");
        int calPersonLen = calPersonArr.length;
        Map<Long, Long> calPersonIdRefCalRuleVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        List<Long> calTableIdList = new ArrayList<>(calPersonLen);
        Map<Long, Long> calPersonIdRefPayRollGroupVidMap = Maps.newHashMapWithExpectedSize(calPersonLen);
        for (DynamicObject calPersonObj : calPersonArr) {
            long calRuleVid = calPersonObj.getLong("caltask.calrulev.id");
            Long calTableId = calPersonObj.getLong("calresultid");
            Long payRollGroupVid = calPersonObj.getLong("caltask.payrollgroupv.id");
            Long calPersonId = calPersonObj.getLong("id");
            calPersonIdRefPayRollGroupVidMap.put(calPersonId, payRollGroupVid);
            calPersonIdRefCalRuleVidMap.put(calPersonId, calRuleVid);
            // A zero result id is not queried, so that calc person later gets no calc table and no
            // amount.
            if (calTableId.intValue() != 0) {
                calTableIdList.add(calTableId);
            }
        }
        // 计算规则中实发工资的薪资项
        Map<String, String> calRuleNetSalaryItemInfoMap = queryCalRuleIdRefNetSalaryItemInfoMap(calPersonIdRefCalRuleVidMap.values());
        // OnHoldDetailHelper supplies the net pay item ids and their precision info, which are
        // used to format the displayed amount.
        Set<Long> salaryItemIdSet = OnHoldDetailHelper.getSalaryItemIdSet(calRuleNetSalaryItemInfoMap);
        Map<String, DynamicObject> salaryItemDataPrecisionInfoMap = OnHoldDetailHelper.getSalaryItemDataPrecisionInfoMap(salaryItemIdSet);
        // 薪资组信息
        Map<Long, DynamicObject> payRollGroupIdRefPayRollGroupObjMap = queryPayRollGroupIdRefPayRollGroupObjMap(calPersonIdRefPayRollGroupVidMap.values());
        Map<String, DynamicObject> calTableIdRefCalTableObjMap = queryCalTableIdRefCalTableObjMap(calTableIdList);
        for (DynamicObject calPersonObj : calPersonArr) {
            // 核算人员
            Long calPersonId = calPersonObj.getLong("id");
            // 核算结果Id
            String calTableId = calPersonObj.getString("calresultid");
            DynamicObject calTable = calTableIdRefCalTableObjMap.get(calTableId);

            Long payRollGroupId = calPersonIdRefPayRollGroupVidMap.get(calPersonId);
            DynamicObject payRollGroup = payRollGroupIdRefPayRollGroupObjMap.get(payRollGroupId);
            // 发薪日期
            Date payrollDate = calPersonObj.getDate("caltask.payrolldate");
            // 开始日期
            Date startDate = calPersonObj.getDate("caltask.STARTDATE");
            // 结束日期
            Date endDate = calPersonObj.getDate("caltask.ENDDATE");
            int calCount = calPersonObj.getInt("caltask.calcount");
            // 核算任务
            String calTaskId = calPersonObj.getString("caltask.id");
            // 薪资档案
            String salaryFileId = calPersonObj.getString("salaryfile.id");
            Long calRuleVid = calPersonIdRefCalRuleVidMap.get(calPersonId);
            // 实发工资薪资项id
            String calRuleNetSalaryItemId = "";
            // 核算金额显示值
            String calPersonAmount = "";
            // 核算金额
            BigDecimal calAmount = BigDecimal.ZERO;
            // 计算币别
            long calCurrencyId = 0L;
            // 实发工资金额及其对应的薪资项
            if (calRuleVid != null) {
                String calRuleNetSalaryItemInfo = calRuleNetSalaryItemInfoMap.get(calRuleVid.toString());
                if (SWCStringUtils.isNotEmpty(calRuleNetSalaryItemInfo)) {
                    calRuleNetSalaryItemId =
                        calRuleNetSalaryItemInfo.substring(0, calRuleNetSalaryItemInfo.indexOf("||"));
                    Map<String, String> actualSalaryInfoMap =
                        getNetSalaryAmountInfo(calRuleVid, calRuleNetSalaryItemInfoMap, calTable, payRollGroup);
                    String calTableAmount = actualSalaryInfoMap.get("calAmount");
                    if (SWCStringUtils.isNotEmpty(calTableAmount)) {
                        // Parses the plain amount string, e.g. "1000", into a BigDecimal; an empty
                        // string leaves zero.
                        calAmount = new BigDecimal(calTableAmount);
                    }
                    // The display text is built by OnHoldDetailHelper.getCalPersonAmount from the
                    // amount map and the item's precision.
                    calPersonAmount = OnHoldDetailHelper.getCalPersonAmount(actualSalaryInfoMap,
                        salaryItemDataPrecisionInfoMap, calRuleNetSalaryItemId);
                    String calcurrency = actualSalaryInfoMap.get("calcurrency");
                    if (!StringUtil.isEmpty(calcurrency)) {
                        // Parses the currency id string; it stays 0 when no currency was found.
                        calCurrencyId = Long.parseLong(calcurrency);
                    }
                }
            }

            // 组织
            String orgName = calPersonObj.getString("org.name");
            // Each row starts with its hold checkbox ticked (true), matching the second field
            // added above.
            setter.addRow(new Object[] {calPersonId, true, orgName, calRuleNetSalaryItemId, calPersonAmount, calAmount,
                payrollDate, startDate, endDate, calCount, calTaskId, salaryFileId, calCurrencyId});
        }
        return setter;
    }
}
