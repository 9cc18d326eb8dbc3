/*
 * Loads payroll calculation data with SWCDataServiceHelper queries and reshapes it into arrays and
 * maps for overwriting calculation results. The data covers selected calculation persons, the
 * salary items of a task's calculation rule version, a parameter map for a pre-tax calculation
 * run, and the sort columns of a task's person list view. The methods share no state and can be
 * called in any order. The two salary item methods work in two passes: first they read entries of
 * an hsas_calrule version into per-item string maps, then they add type and precision attributes
 * from hsbs_salaryitem.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverService {

    private static final Log logger = LogFactory.getLog(CalResultCoverService.class);

    /**
     * 根据列表选择的行Id集合获取核算人员的计算状态、个税状态、停缓发状态等数据
     * @param selectedRowIdList 核算人员Id集合
     * @return 核算人员数据
     */
    public DynamicObject[] getCalPersonData(List<Long> selectedRowIdList)
    {
        //获取计算状态、个税状态和停缓发状态
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Dotted paths such as salaryfile.id and caltask.country.id read fields of referenced
        // objects in the same query.
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        return calPersonHelper.query(fields, new QFilter[] { idCondition });
    }

    /**
     * 根据计算任务获取薪酬项目信息
     * @param taskId 计算任务Id
     * @return itemid:"",itemname:"",allowresultcover:"",calblock:"",datatype:"",scale:"",datalength:"",dataround:""
     */
    public Map<String,Map<String,String>> getTaskRuleSalaryItemInfo(long taskId){
        // Keyed by salary item name, not id. Two rule entries with the same name merge into one
        // map: the later entry's itemid and allowresultcover win, while itemIdList keeps both ids.
        Map<String,Map<String,String>> salaryItemMap = new HashMap<>(16);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        //获取计算规则
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // A task with no rule version, or with a non-positive version id, yields an empty map
        // without querying hsas_calrule.
        if(calRuleHisObj==null||calRuleHisObj.getLong("id")<=0){
            return salaryItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleHisObj.getLong("id"));
        if(calRulev==null||SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))){
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        String itemName;
        long itemId;
        Map<String,String> itemMap;
        List<Long> itemIdList = new ArrayList<>(10);
        for(DynamicObject item:calRuleItemEntry){
            itemName = item.getString("salaryitem.name");
            if(SWCStringUtils.isEmpty(itemName)){
                continue;
            }
            itemId = item.getLong("salaryitem.id");
            String cValue;
            // Reuses the map already stored under this name, or starts a new one when the name is
            // first seen.
            itemMap = salaryItemMap.getOrDefault(itemName,new HashMap<>(16));
            itemMap.put("itemname",itemName);
            itemMap.put("itemid",String.valueOf(itemId));
            cValue = item.getString("allowresultcover");
            itemMap.put("allowresultcover",(cValue));
            salaryItemMap.put(itemName,itemMap);
            itemIdList.add(itemId);
        }
        //获取薪酬项目上的信息
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround";
        QFilter filter = new QFilter("id", "in", itemIdList);
        DynamicObjectCollection dynamicObjects = salaryItemHelper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        // When no salary item rows come back, each map holds only itemname, itemid and
        // allowresultcover.
        if(dynamicObjects==null||dynamicObjects.size()==0){
            return salaryItemMap;
        }
        for(DynamicObject obj:dynamicObjects){
            // The second pass matches by name, so it depends on hsbs_salaryitem names equalling
            // the salaryitem.name values read from the rule entries.
            itemMap = salaryItemMap.get(obj.getString("name"));
            itemMap.put("calblock",obj.getString("calblock"));
            itemMap.put("datatype",obj.getString("datatype.storagetype"));
            // Every attribute is stored as a String, so callers must parse scale and datalength
            // themselves.
            itemMap.put("scale",obj.getString("dataprecision.scale"));
            itemMap.put("datalength",obj.getString("datalength"));
            itemMap.put("dataround",obj.getString("dataround"));
        }
        return salaryItemMap;
    }

    /**
     * 封装计算规则所需的CalParamMap
     * @param personIdList 人员Id集合
     * @param calPayRollTaskId 计算任务Id
     * @return CalParamMap
     */
    public Map<String, Object> assembleCalParamMap(List<Long> personIdList,Long calPayRollTaskId) {
        Map<String, Object> calParamMap = new HashMap<>(16);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Keeps only rule entries whose salary item has calblock "0". The query selects
        // calruleitementry.id, so it returns one row per matching entry, and that row count later
        // becomes salaryItemCount.
        qFilter.and("calruleitementry.salaryitem.calblock", "=", "0");
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection(
                "id,name,calruleitementry.id", new QFilter[]{qFilter});

        // 薪酬核算区间
        String calTaskStartDate = SWCDateTimeUtils.format(task.getDate("STARTDATE"), "yyyy-MM-dd");
        String calTaskEndDate = SWCDateTimeUtils.format(task.getDate("ENDDATE"), "yyyy-MM-dd");
        //是否处理薪酬折算
        Boolean isHandleProration = task.getBoolean("ishandleproration");
        // 给CalParamMap塞值
        calParamMap.put("calTaskId", calPayRollTaskId);
        // 计算总人数
        calParamMap.put("totalCount", personIdList.size());
        // 未参与计算人数
        calParamMap.put("unCalCount", 0);
        // 参与计算人数
        calParamMap.put("calCount", personIdList.size());
        // 计算规则的薪酬项目数
        calParamMap.put("salaryItemCount", calRuleData.size());
        calParamMap.put("calRuleHisId", calRuleHisObj.getLong("id"));
        calParamMap.put("startdate", calTaskStartDate);
        calParamMap.put("enddate", calTaskEndDate);
        // Always marks the run as a pre-tax calculation, whatever the task holds.
        calParamMap.put("calType", "preTaxCal");
        calParamMap.put("ishandleproration", isHandleProration);
        // The tax item scheme version id is stored as a String, while calRuleHisId is stored as a
        // long.
        calParamMap.put("taxitemschemev", String.valueOf(task.getLong("taxitemschemev.id")));
        return calParamMap;
    }

    /**
     * 获取计算任务的数据
     * @param calTaskId 计算任务Id
     * @return 计算任务数据
     */
    public DynamicObject getCalTaskInfo(Long calTaskId){
        SWCDataServiceHelper calPayrollHelper =new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,name,period.name";
        // Only id, number, name and the period name are loaded, so other task fields are not
        // available on the result.
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * 封装前端要覆写的薪酬项目
     * @param calRuleVid 计算规则版本ID
     * @return Map<Long,Map<String,String>>(薪酬项目ID，薪酬项目属性)
     */
    public Map<Long,Map<String,String>> assembleCoverSalaryItemMap(Long calRuleVid){
        // A LinkedHashMap keeps the rule entries' order. Unlike getTaskRuleSalaryItemInfo, this
        // map is keyed by salary item id, so items that share a name stay separate.
        Map<Long,Map<String,String>> salaryItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if(calRulev==null||SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))){
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        long itemId;
        Map<String,String> itemMap;
        for(DynamicObject item:calRuleItemEntry){
            // Only entries whose allowresultcover is "1" are kept. Entries without a salary item
            // (id 0) are skipped, so the later id lookup never receives 0.
            if(SWCStringUtils.equals("1",item.getString("allowresultcover"))){
                itemId = item.getLong("salaryitem.id");
                if(itemId==0L){
                    continue;
                }
                itemMap = salaryItemMap.getOrDefault(itemId,new HashMap<>(16));
                itemMap.put("itemname",item.getString("salaryitem.name"));
                itemMap.put("itemid",String.valueOf(itemId));
                salaryItemMap.put(itemId,itemMap);
            }
        }
        //获取薪酬项目上的信息
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        // If no entry allows overwriting, the key set is empty and the "in" filter receives an
        // empty collection.
        QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
        DynamicObjectCollection dynamicObjects = salaryItemHelper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        if(dynamicObjects==null||dynamicObjects.size()==0){
            return salaryItemMap;
        }
        for(DynamicObject obj:dynamicObjects){
            // Rows are matched back by id, and dataround is read as the referenced object's id,
            // not as the value that getTaskRuleSalaryItemInfo reads.
            itemMap = salaryItemMap.get(obj.getLong("id"));
            itemMap.put("calblock",obj.getString("calblock"));
            itemMap.put("datatype",obj.getString("datatype.storagetype"));
            itemMap.put("scale",obj.getString("dataprecision.scale"));
            itemMap.put("datalength",obj.getString("datalength"));
            itemMap.put("dataround",obj.getString("dataround.id"));
        }
        return salaryItemMap;
    }

    //获取计算任务人员列表视图中的排序字段信息，key为排序优先级
    public Map<String,String> getPersonSortColumnInfo(Long calTaskId){
        // Keys are sort priorities as strings and values are "field|direction"; for example,
        // priority 1 on field name with sort 2 gives "1" -> "name|desc".
        Map<String,String> sortMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calTaskId);
        String fields = "id,callistviewv.columnentryentity.field,callistviewv.columnentryentity.sort,"
                + "callistviewv.columnentryentity.sortpriority";
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields,
                new QFilter[]{filter});
        if(dynamicObjects==null||dynamicObjects.size()==0){
            return sortMap;
        }
        // The query returns one row per list-view column entry. Columns with a sort priority of
        // zero or less are not sort columns and are dropped.
        List<DynamicObject> objectList = dynamicObjects.stream().filter(obj->obj.getInt("callistviewv.columnentryentity.sortpriority")>0)
                .collect(Collectors.toList());
        if(SWCListUtils.isEmpty(objectList)){
            return sortMap;
        }
        String field;
        String sortPriority;
        for(DynamicObject dyObj:objectList){
            field = dyObj.getString("callistviewv.columnentryentity.field");
            int sort = dyObj.getInt("callistviewv.columnentryentity.sort");
            sortPriority = dyObj.getString("callistviewv.columnentryentity.sortpriority");
            // Sort value 1 means ascending and 2 means descending. Any other value adds nothing,
            // and a repeated priority overwrites the earlier column. The result is a HashMap, so
            // callers must order the entries by key themselves.
            if(sort==1){
                sortMap.put(sortPriority, field+"|asc");
            }else if(sort==2){
                sortMap.put(sortPriority, field+"|desc");
            }
        }
        return sortMap;
    }
}
