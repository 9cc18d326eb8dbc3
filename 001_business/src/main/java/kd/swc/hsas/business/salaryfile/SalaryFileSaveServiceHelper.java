/*
 * Saves a batch of salary-file rows, each given as a map of field values, and reports a per-row
 * outcome in the same maps. Each row passes through input checks, conversion into a
 * hsas_salaryfile entity object with looked-up reference records, checks on that object, and a
 * choice between creating a record, changing a draft, or changing an audited record. The rows are
 * then saved through the platform operations, followed by number and pay-setting follow-ups. The
 * row maps are the shared state: "success" stays null while a row is pending and becomes FALSE
 * with a "message" when the row fails, "fileDy" holds the entity object, and "opType" holds the
 * chosen action. Stages mark failures rather than throwing, and filterRights drops failed rows
 * before the next stage.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

 /**
  * Has no instance state; each call works only on the list passed in, so one instance can serve
  * successive calls.
  */
 public class SalaryFileSaveServiceHelper
 {
   private static final Log LOG = LogFactory.getLog(SalaryFileSaveServiceHelper.class);
 
 
    /**
     * Keys and option values used in the row maps and the result map; the methods below write the
     * same strings inline.
     */
    private static final String KEY_SUCCESS = "success";
 
    private static final String KEY_SUCCESS_ROWS = "successRows";
    
    private static final String KEY_FAIL_ROWS = "failRows";
    
    private static final String KEY_WAITDEAL_ROWS = "waitDealRows";
 
    private static final String KEY_MSG = "message";
 
    private static final String KEY_DATA = "data";
 
    private static final String OPTYPE = "opType";
 
    private static final String OPTYPE_NEW = "new";
 
    private static final String OPTYPE_MODIFY = "modify";
 
    private static final String OPTYPE_CHANGE = "saveafteraudit";
 
    /**
     * Upper bound on rows accepted by one saveSalaryFile call.
     */
    private static final int BATCH_SIZE_MAX = 10000;
 
    /**
     * Chunk size used with Lists.partition, so one platform operation call never receives more
     * than 500 rows.
     */
    private static final int BATCH_SIZE = 500;
 
 
 
   /**
    * Returns a map with "success", plus "data" (the cleaned rows) on success or "message" on
    * failure, and always the three row counts from statParams. With more than 10000 rows nothing
    * is processed, but the finally block still counts them all as waiting. For example, 10001 rows
    * give waitDealRows 10001.
    */
   public Map<String, Object> saveSalaryFile(List<Map<String, Object>> params)
   {
     Map<String, Object> result = new HashMap<>();
 
     
     try {
       if (params.size() > BATCH_SIZE_MAX) {
         result.put("success", Boolean.FALSE);
         String overMaxSize = ResManager.loadKDString("超过最大处理数。", "SalaryFileSaveServiceHelper_3", "swc-hsas-business", new Object[0]);
         result.put("message", overMaxSize);
         
         return result;
       } 
       params = dealSaveSalaryFile(params);
       
       // Strips fileDy and entity field values so the caller gets back only the identifying keys
       // and the outcome of each row.
       clearResultData(params);
       result.put("success", Boolean.TRUE);
       result.put("data", params);
     }
     catch (Exception ex) {
       LOG.error("SalaryFileSaveServiceHelper...saveSalaryFile...runerror...", ex);
       result.put("success", Boolean.FALSE);
       // On an exception the rows keep whatever success and message earlier stages wrote, so
       // statParams still counts partial progress.
       result.put("message", ex.getMessage());
     } finally {
       // Runs on every path, including the early return, and can turn a TRUE overall flag into
       // FALSE.
       statParams(result, params);
     } 
 
     
     return result;
   }
   
   /**
    * 统计
    */
   private void statParams(Map<String, Object> result, List<Map<String, Object>> params) {
	   // A row's null success means no stage decided it, so it counts as waiting. For example,
	   // rows with TRUE, FALSE and null give 1, 1 and 1, and overall success becomes FALSE.
	   int succ = 0;
	   int fail = 0;
	   int wait = 0;
	for (Map<String, Object> param : params) {
		Boolean isSuccc = null;
		isSuccc = (Boolean)param.get("success");
		if(isSuccc == null) {
			wait ++;
		}else if(isSuccc) {
			succ ++;
		}else {
			fail ++;
		}
	}
	result.put("successRows", succ);
	result.put("failRows", fail);
	result.put("waitDealRows", wait);
	// The overall flag stays TRUE only when every row succeeded; one failed or still-pending row
	// is enough to flip it.
	if(fail + wait >= 1) {
		result.put("success", Boolean.FALSE);
	}
	
   }
   
   /**
    * 去掉临时字段
    */
   private void clearResultData(List<Map<String, Object>> paramRights) {
	   // Keeps the five identifying keys and removes every other key named after an entity field,
	   // plus that name with "id" appended. Keys that are not field names, such as success and
	   // message, stay on the row.
	   Set<String> ignoreField = new HashSet<>(16);
       ignoreField.add("number");
       ignoreField.add("employee");
       ignoreField.add("org");
       ignoreField.add("payrollregion");
       ignoreField.add("payrollgroup");
	   Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
	for (Map<String, Object> re : paramRights) {
		re.remove("fileDy");
		for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
			String pkey = prop.getKey();
			if (ignoreField.contains(pkey)) {
	              continue;
	          } 
			re.remove(pkey);
			// Also clears variants such as "depempid" for the field "depemp".
			re.remove(pkey + "id");
		}
	}
   }
   
   /**
    * Runs the stages in a fixed order. validateParams must come first because it turns base-data
    * values into Long, and convertToFileDy only accepts Long ids. filterRights returns a new list
    * each time, but the maps themselves are shared, so marks made later still show in params. That
    * is why the method returns the original list, failed rows included.
    */
   private List<Map<String, Object>> dealSaveSalaryFile(List<Map<String, Object>> params) {
     LOG.info("call...saveSalaryFile...bgein...params.size={}...", Integer.valueOf(params.size()));
     // The full payload is logged only for small calls of up to 30 rows, which keeps logs bounded.
     if (params.size() <= 30) {
       LOG.info("call...saveSalaryFile...bgein...params.size={}...params= {}", Integer.valueOf(params.size()), SerializationUtils.toJsonString(params));
     }
     
     List<Map<String, Object>> paramRights = params;
     
     validateParams(paramRights);
     
     paramRights = filterRights(paramRights);
     
     convertToFileDy(paramRights);
     
     paramRights = filterRights(paramRights);
 
     
     // completeFileDy sets defaults such as status before validateFileDy reads the object.
     completeFileDy(paramRights);
     
     validateFileDy(paramRights);
     
     paramRights = filterRights(paramRights);
 
     
     // Batch n holds each employee's n-th file by bsed, so two files of one employee never go into
     // the same save call.
     Map<Integer, List<Map<String, Object>>> splitParamRights = splitParamsByEmpid(paramRights);
     for (Map.Entry<Integer, List<Map<String, Object>>> entry : splitParamRights.entrySet()) {
       List<Map<String, Object>> tmpList = new ArrayList<>(entry.getValue().size());
       tmpList.addAll(entry.getValue());
       // Lists.partition yields consecutive sublists of up to 500 rows; for example, 1200 rows
       // become 500, 500 and 200.
       List<List<Map<String, Object>>> tmpListSplit = Lists.partition(tmpList, BATCH_SIZE);
       for (List<Map<String, Object>> minList : tmpListSplit) {
         batchSaveSalaryFile(minList);
       }
     } 
     
     // Rows that failed to save are dropped, so the follow-ups only see rows that were saved or
     // that no operation marked.
     paramRights = filterRights(paramRights);
     
     afterSaveSalaryFile(paramRights);
 
     
     LOG.info("call...saveSalaryFile...end.....params.size={}...", Integer.valueOf(params.size()));
     
     return params;
   }
 
   
   /**
    * The number check runs first; both steps rely on the ids that the save stage put on the rows
    * and objects.
    */
   private void afterSaveSalaryFile(List<Map<String, Object>> paramRights) {
     LOG.info("call...saveSalaryFile...afterSaveSalaryFile..1...paramRights.size={}...", Integer.valueOf(paramRights.size()));
     
     afterSaveSalaryFileForNewNumber(paramRights);
 
     
     LOG.info("call...saveSalaryFile...afterSaveSalaryFile..2...paramRights.size={}...", Integer.valueOf(paramRights.size()));
     
     afterSaveSalaryFileForPaySetting(paramRights);
     
     LOG.info("call...saveSalaryFile...afterSaveSalaryFile..3...paramRights.size={}...", Integer.valueOf(paramRights.size()));
   }
   
   
   /**
    * Splits saved ids by the caller's isHandUpdateBankCard flag and calls UpdatePaySettingService
    * once for each group, passing true or false. A value that is present and does not parse as
    * true goes to the false group. For example, "no" goes to the false group, while "TRUE" or a
    * missing value goes to the true group. Each call gets a record id taken from the current time
    * in milliseconds.
    */
   private void afterSaveSalaryFileForPaySetting(List<Map<String, Object>> paramRights) {
    
     List<Long> salaryFileIds = new ArrayList<>(10);
 
     
     List<Long> salaryFileIdsFalse = new ArrayList<>(10);
 
 
     
     for (Map<String, Object> param : paramRights) {
       DynamicObject fileDy = (DynamicObject)param.get("fileDy");
       // For modified rows fileDy is the stored object; for new rows completeWaitAddParams set its
       // id, so the id is available here in both cases.
       Long id = Long.valueOf(fileDy.getLong("id"));
       Object isHandUpdateBankCard = param.get("isHandUpdateBankCard");
       if (isHandUpdateBankCard != null && !Boolean.parseBoolean(String.valueOf(isHandUpdateBankCard))) {
         salaryFileIdsFalse.add(id);
       } else {
         salaryFileIds.add(id);
       } 
     } 
     
     UpdatePaySettingService service = new UpdatePaySettingService();
     
     String recordId = String.valueOf(System.currentTimeMillis());
     service.updatePaySetting(salaryFileIds, recordId, Boolean.valueOf(true));
 
     
     String recordIdFalse = String.valueOf(System.currentTimeMillis());
     service.updatePaySetting(salaryFileIdsFalse, recordIdFalse, Boolean.valueOf(false));
   }
 
 
   
   /**
    * For new rows only, reads back the stored number and, when the caller sent a different
    * non-empty number, reports the stored one. For example, sending "SF001" when "SF002" was
    * stored gives the message "newNumber:SF002".
    */
   private void afterSaveSalaryFileForNewNumber(List<Map<String, Object>> paramRights) {
     Set<Object> newIds = paramRights.stream().filter(param -> "new".equals(param.get("opType"))).map(param -> param.get("id")).collect(Collectors.toSet());
     
     SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
     QFilter filter = new QFilter("id", "in", newIds);
     DynamicObject[] fileDys = fileHelper.query("id,number", new QFilter[] { filter });
     
     Map<Long, String> idNumberMap = Arrays.<DynamicObject>stream(fileDys).collect(Collectors.toMap(dy -> Long.valueOf(dy.getLong("id")), dy -> dy.getString("number")));
 
 
     
     for (Map<String, Object> param : paramRights) {
       Object number = param.get("number");
       // The row id is a Long written by completeWaitAddParams, which matches the map's key type;
       // rows that are not new find no entry and are skipped.
       String numberDB = idNumberMap.get(param.get("id"));
       if (number != null && numberDB != null && !SWCStringUtils.isEmpty(String.valueOf(number)) && 
         
         !String.valueOf(number).equals(numberDB))
       {
         
         param.put("message", "newNumber:" + numberDB);
       }
     } 
   }
 
 
   
   /**
    * Every row that survives filterRights after adjustOpType carries an opType from one of its
    * four branches, so groupingBy sees no null key. Saves run in the order new, modify, then
    * saveafteraudit with status "C".
    */
   private void batchSaveSalaryFile(List<Map<String, Object>> paramRights) {
     LOG.info("call...saveSalaryFile...batchSaveSalaryFile..1...paramRights.size={}...", Integer.valueOf(paramRights.size()));
     
     adjustOpType(paramRights);
     
     paramRights = filterRights(paramRights);
     
     Map<String, List<Map<String, Object>>> waitParamsMap = paramRights.stream()
       .collect(Collectors.groupingBy(param -> (String)param.get("opType")));
     
     List<Map<String, Object>> waitAddParams = waitParamsMap.get("new");
     List<Map<String, Object>> waitModifyParams = waitParamsMap.get("modify");
     List<Map<String, Object>> waitChangeParams = waitParamsMap.get("saveafteraudit");
 
     
     // Ids have to be assigned before executeOp, because executeOp keys rows by the object id and
     // new rows without ids would all share id 0.
     completeWaitAddParams(waitAddParams);
     
     LOG.info("call...saveSalaryFile...batchSaveSalaryFile..3...paramRights.size={}...", Integer.valueOf(paramRights.size()));
     
     executeOpForSave("new", waitAddParams);
     
     LOG.info("call...saveSalaryFile...batchSaveSalaryFile..4...waitAddParams.size={}...", Integer.valueOf((waitAddParams == null) ? 0 : waitAddParams.size()));
     
     executeOpForSave("modify", waitModifyParams);
     
     LOG.info("call...saveSalaryFile...batchSaveSalaryFile..5...waitModifyParams.size={}...", Integer.valueOf((waitModifyParams == null) ? 0 : waitModifyParams.size()));
     
     executeOp("saveafteraudit", waitChangeParams, "C");
     
     LOG.info("call...saveSalaryFile...batchSaveSalaryFile..6...waitChangeParams.size={}...", Integer.valueOf((waitChangeParams == null) ? 0 : waitChangeParams.size()));
   }
 
 
   
   /**
    * Groups rows by the object's status and saves the "A" rows and the "C" rows in separate calls,
    * passing that status as an option. A row with any other status is not sent to either call and
    * keeps success unset, so statParams counts it as waiting.
    */
   private void executeOpForSave(String opType, List<Map<String, Object>> waitParams) {
     if (waitParams == null || waitParams.size() == 0) {
       return;
     }
     Map<String, List<Map<String, Object>>> waitParamsMap = waitParams.stream()
       .collect(Collectors.groupingBy(param -> ((DynamicObject)param.get("fileDy")).getString("status")));
     
     List<Map<String, Object>> draftParams = waitParamsMap.get("A");
     executeOp("save", draftParams, "A");
     
     List<Map<String, Object>> auditParams = waitParamsMap.get("C");
     executeOp("save", auditParams, "C");
   }
   
   /**
    * Reserves one id per row with a single DB.genLongIds call and uses ids[i] only when the object
    * has no id yet (0). It copies the final id back to the row, which the number and pay-setting
    * follow-ups read, and stamps the current user as creator and modifier.
    */
   private void completeWaitAddParams(List<Map<String, Object>> paramRights) {
     if (paramRights == null || paramRights.size() == 0) {
       return;
     }
     Long userId = RequestContext.get().getCurrUserId();
     
     long[] ids = DB.genLongIds("hsas_salaryfile", paramRights.size());
     
     for (int i = 0; i < paramRights.size(); i++) {
       Map<String, Object> param = paramRights.get(i);
       DynamicObject fileDy = (DynamicObject)param.get("fileDy");
       
       Long id = Long.valueOf(fileDy.getLong("id"));
       if (id == null || id.longValue() == 0L) {
         fileDy.set("id", Long.valueOf(ids[i]));
       }
       
       param.put("id", Long.valueOf(fileDy.getLong("id")));
      
       fileDy.set("creator", userId);
       fileDy.set("modifier", userId);
     } 
   }
 
 
   
   /**
    * Looks up existing records in three queries: by id, by number among current versions, and by
    * the employee/org/payroll-region/payroll-group combination among current versions not in
    * status "E". Which lookup decides each row depends on whether the row has an id, a number,
    * both or neither. A match hands the row to adjustOpTypeForHasDB; no match makes it "new". The
    * one exception is a row with both an id and a number, where the id finds nothing but the
    * number is already used: that row fails with the duplicate-number message.
    */
   private void adjustOpType(List<Map<String, Object>> paramRights) {
     Set<Object> idSet = paramRights.stream().map(param -> param.get("id")).collect(Collectors.toSet());
     
     Set<Object> numberSet = paramRights.stream().map(param -> param.get("number")).collect(Collectors.toSet());
     
     Set<Object> employeeSet = paramRights.stream().map(param -> param.get("employee")).collect(Collectors.toSet());
     
     Set<Object> orgSet = paramRights.stream().map(param -> param.get("org")).collect(Collectors.toSet());
     
     Set<Object> payrollregionSet = paramRights.stream().map(param -> param.get("payrollregion")).collect(Collectors.toSet());
     
     Set<Object> payrollgroupSet = paramRights.stream().map(param -> param.get("payrollgroup")).collect(Collectors.toSet());
 
     
     QFilter statusFilter = new QFilter("status", "!=", "E");
     QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
     SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
     String selectProperties = SWCHisBaseDataHelper.getSelectProperties(helper.getEntityName());
     
     QFilter filter = new QFilter("id", "in", idSet);
     DynamicObject[] dys = helper.query(selectProperties, new QFilter[] { filter });
     // The merge function keeps the first record when ids repeat, so toMap never throws on
     // duplicate keys.
     Map<Long, DynamicObject> dysIdMap = Arrays.<DynamicObject>asList(dys).stream().collect(Collectors.toMap(dy -> Long.valueOf(dy.getLong("id")), dy -> dy, (t1, t2) -> t1));
 
 
     
     QFilter numberFilter = new QFilter("number", "in", numberSet);
     DynamicObject[] numberDys = helper.query(selectProperties, new QFilter[] { numberFilter, hisCurrFilter });
     Map<String, DynamicObject> dysNumberMap = Arrays.<DynamicObject>asList(numberDys).stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (t1, t2) -> t1));
 
 
     
     QFilter mainFilter = new QFilter("employee.id", "in", employeeSet);
     mainFilter.and("org.id", "in", orgSet);
     mainFilter.and("payrollregion.id", "in", payrollregionSet);
     mainFilter.and("payrollgroup.id", "in", payrollgroupSet);
     // Each field is filtered with its own IN list, so the result can pair one row's employee with
     // another row's org. The exact match is made afterwards through the string key.
     DynamicObject[] mainDys = helper.query(selectProperties, new QFilter[] { mainFilter, statusFilter, hisCurrFilter });
     Map<String, DynamicObject> dysMainMap = Arrays.<DynamicObject>asList(mainDys).stream().collect(Collectors.toMap(dy -> getUniqueFieldsKey(dy), dy -> dy, (t1, t2) -> t1));
 
 
     
     String msg = ResManager.loadKDString("“档案编码” 值 “{0}” 已存在，请输入其他值。", "SalaryFileSaveValidator_11", "swc-hsas-opplugin", new Object[0]);
     
     for (int i = 0; i < paramRights.size(); i++) {
       Map<String, Object> param = paramRights.get(i);
       
       Long id = (Long)param.get("id");
       String number = (String)param.get("number");
       
       if (id != null && SWCStringUtils.isEmpty(number)) {
         DynamicObject dyDB = dysIdMap.get(id);
         if (dyDB == null) {
           param.put("opType", "new");
         } else {
           adjustOpTypeForHasDB(param, dyDB);
         } 
       } 
 
       
       if (id != null && SWCStringUtils.isNotEmpty(number)) {
         DynamicObject dyDB = dysIdMap.get(id);
         DynamicObject dyDBNumber = dysNumberMap.get(number);
         if (dyDB == null) {
           
            if (dyDBNumber != null) {
              param.put("success", Boolean.FALSE);
                param.put("message", MessageFormat.format(msg, number));
                continue;
            }else {
            	param.put("opType", "new");
            }
          
                
         } else {
           adjustOpTypeForHasDB(param, dyDB);
         } 
       } 
 
       
       if (id == null && SWCStringUtils.isNotEmpty(number)) {
         DynamicObject dyDB = dysNumberMap.get(number);
         if (dyDB == null) {
           param.put("opType", "new");
         } else {
           adjustOpTypeForHasDB(param, dyDB);
         } 
       } 
       
       if (id == null && SWCStringUtils.isEmpty(number)) {
         String mainKey = String.valueOf(param.get("employee")) + '.' + param.get("org") + '.' + param.get("payrollgroup") + '.' + param.get("payrollregion");
         DynamicObject dyDB = dysMainMap.get(mainKey);
         if (dyDB == null) {
           param.put("opType", "new");
         } else {
           adjustOpTypeForHasDB(param, dyDB);
         } 
       } 
     } 
   }
 
   
   /**
    * Joins the four reference ids with dots in the order employee, org, payrollgroup,
    * payrollregion. The mainKey built in adjustOpType must use the same order to match.
    */
   private String getUniqueFieldsKey(DynamicObject salaryFileDyobj) {
     String personId = salaryFileDyobj.getString("employee.id");
     String orgId = salaryFileDyobj.getString("org.id");
     String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");
     String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");
     
     StringBuilder sb = new StringBuilder();
     sb.append(personId).append('.').append(orgId).append('.').append(payRollGroupId).append('.').append(payRollRegionId);
     return String.valueOf(sb);
   }
 
 
 
   
   /**
    * Fails the row if its identifying combination differs from the stored record's. Otherwise the
    * row takes the stored id and the stored object becomes the row's fileDy, after the incoming
    * values are passed over through transferDynamicObject with the ignoreField names excluded. A
    * stored draft ("A") becomes "modify" and a stored audited record ("C") becomes
    * "saveafteraudit". Any other stored status fails, with a specific message for "B" and for "E".
    */
   private void adjustOpTypeForHasDB(Map<String, Object> param, DynamicObject dyDB) {
     DynamicObject fileDy = (DynamicObject)param.get("fileDy");
 
 
     
     Set<String> ignoreField = new HashSet<>(16);
     ignoreField.add("boid");
     ignoreField.add("number");
     ignoreField.add("employee");
     ignoreField.add("org");
     ignoreField.add("payrollregion");
     ignoreField.add("payrollgroup");
     ignoreField.add("status");
     ignoreField.add("createtime");
     
     // Both objects hold the references as loaded objects after convertToFileDy, so comparing
     // "employee.id" and the other ids compares real ids.
     if (!getUniqueFieldsKey(dyDB).equals(getUniqueFieldsKey(fileDy))) {
       param.put("success", Boolean.FALSE);
       String errorMsg = ResManager.loadKDString("不允许修改“档案编号”、“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”。", "SalaryFileSaveServiceHelper_1", "swc-hsas-business", new Object[0]);
       
       param.put("message", errorMsg);
       
       return;
     } 
     
     param.put("id", Long.valueOf(dyDB.getLong("id")));
     
     String status = dyDB.getString("status");
     String paramStatus = fileDy.getString("status");
     if ("A".equals(status)) {
       param.put("opType", "modify");
       SWCHisBaseDataHelper.transferDynamicObject(fileDy, dyDB, ignoreField, null);
       if ("C".equals(paramStatus)) {
         // Status is in ignoreField, so this explicit set is the only way a stored draft is
         // promoted to "C" when the caller asks for it.
         dyDB.set("status", paramStatus);
       }
       param.put("fileDy", dyDB);
     } else if ("C".equals(status)) {
       param.put("opType", "saveafteraudit");
       SWCHisBaseDataHelper.transferDynamicObject(fileDy, dyDB, ignoreField, null);
       param.put("fileDy", dyDB);
     } else {
       param.put("success", Boolean.FALSE);
       String msg = ResManager.loadKDString("该薪资档案当前状态不能修改。", "SalaryFileSaveServiceHelper_4", "swc-hsas-business", new Object[0]);
       if ("B".equals(status)) {
         msg = ResManager.loadKDString("该薪资档案已提交，不能修改。", "SalaryFileSaveServiceHelper_5", "swc-hsas-business", new Object[0]);
       } else if ("E".equals(status)) {
         msg = ResManager.loadKDString("该薪资档案已废弃，不能修改。", "SalaryFileSaveServiceHelper_6", "swc-hsas-business", new Object[0]);
       } 
       param.put("message", msg);
     } 
 
     
     Long userId = RequestContext.get().getCurrUserId();
     
     fileDy.set("modifier", userId);
   }
   
   // The n-th file of an employee (ordered by bsed) goes into batch n.
   private Map<Integer, List<Map<String, Object>>> splitParamsByEmpid(List<Map<String, Object>> paramRights) {
     // Sorts this filtered list in place by bsed, ascending. The caller's original list keeps its
     // order. List.sort is stable, so rows with equal or missing dates keep their relative order.
     paramRights.sort((o1, o2) -> {
           if (o1 == null || o2 == null || o1.get("fileDy") == null || o2.get("fileDy") == null) {
             return 0;
           }
           Date o1Bsed = ((DynamicObject)o1.get("fileDy")).getDate("bsed");
           Date o2Bsed = ((DynamicObject)o2.get("fileDy")).getDate("bsed");
           return (o1Bsed == null || o2Bsed == null) ? 0 : o1Bsed.compareTo(o2Bsed);
         });
 
     
     Map<Integer, List<Map<String, Object>>> batchDyMap = new HashMap<>(16);
     Map<Long, Integer> batchRls = new HashMap<>(16);
     
     for (Map<String, Object> dy : paramRights) {
       Long employeeId = (Long)dy.get("employee");
       
       Integer batch = batchRls.get(employeeId);
       if (batch == null) {
         // The counter starts at -1 so an employee's first file lands in batch 0. For example,
         // employee 7 with January and March files and employee 8 with a February file give batch
         // 0 = [7-Jan, 8-Feb] and batch 1 = [7-Mar].
         batch = Integer.valueOf(-1);
       }
       
       batch = Integer.valueOf(batch.intValue() + 1);
       batchRls.put(employeeId, batch);
       
       List<Map<String, Object>> dys = batchDyMap.get(batch);
       if (dys == null) {
         dys = new ArrayList<>(10);
       }
       dys.add(dy);
       batchDyMap.put(batch, dys);
     } 
     
     return batchDyMap;
   }
 
   
   /**
    * Keeps rows that are pending (null) or succeeded and returns a new list that holds the same
    * map objects.
    */
   private List<Map<String, Object>> filterRights(List<Map<String, Object>> params) {
     return params.stream().filter(param -> (param.get("success") == null || (Boolean)param.get("success"))).collect(Collectors.toList());
   }
 
 
   
   /**
    * Checks each row in turn and stops at that row's first error, so only one message is reported
    * per row. The checks are: id at most 19 characters, employee present and not numerically zero,
    * bsed present, and then for each entity field with a value, base-data values must parse as
    * long and text values must fit the field's maximum length.
    */
   private void validateParams(List<Map<String, Object>> params) {
     String msgEmployee = ResManager.loadKDString("计薪人员未填写。", "SalaryFileSaveServiceHelper_7", "swc-hsas-business", new Object[0]);
     
     String msgBsed = ResManager.loadKDString("生效日期未填写。", "SalaryFileSaveServiceHelper_8", "swc-hsas-business", new Object[0]);
     
     String overMaxLengthMsg = ResManager.loadKDString("“{0}”的值超过{1}位最大长度。", "SalaryFileSaveServiceHelper_12", "swc-hsas-business", new Object[0]);
     
     String dataTypeErrMsg = ResManager.loadKDString("“{0}”的值转换失败，请检查数据类型和长度。", "SalaryFileSaveServiceHelper_13", "swc-hsas-business", new Object[0]);
 
     
     Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
     
     for (Map<String, Object> param : params) {
       Object valId = param.get("id");
       // A non-negative long has at most 19 digits, so a longer value cannot be an id.
       if (valId != null && String.valueOf(valId).length() > 19) {
         param.put("success", Boolean.FALSE);
         param.put("message", MessageFormat.format(overMaxLengthMsg, new Object[] { "id", Integer.valueOf(19) }));
       } else {
         Object valEmp = param.get("employee");
         if (valEmp == null) {
           param.put("success", Boolean.FALSE);
           param.put("message", msgEmployee);
         } else if (String.valueOf(valEmp).length() <= 19 && NumberUtils.toLong(String.valueOf(valEmp), -1L) == 0L) {
           param.put("success", Boolean.FALSE);
           param.put("message", msgEmployee);
         } else {
           Object valBsed = param.get("bsed");
           if (valBsed == null) {
             param.put("success", Boolean.FALSE);
             param.put("message", msgBsed);
           } else {
             
             for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
               String pkey = prop.getKey();
               IDataEntityProperty propval = prop.getValue();
               
               Object pValue = param.get(pkey);
               if (pValue != null)
               {
                 
                 if (propval instanceof BasedataProp) {
                   try {
                     // Replaces the value in the row with a Long, for example "123" becomes 123L;
                     // convertToFileDy depends on this type.
                     param.put(pkey, Long.valueOf(Long.parseLong(String.valueOf(pValue))));
                   } catch (Exception ex) {
                     LOG.error("validateParams error...", ex);
                     
                     param.put("success", Boolean.FALSE);
                     param.put("message", MessageFormat.format(dataTypeErrMsg, new Object[] { propval.getDisplayName().getLocaleValue() }));
                     // Stops at the first bad field so its message is not overwritten by a later
                     // one.
                     break;
                   }
                 
                 }
                 else if (propval instanceof TextProp) {
                   int maxLength = ((TextProp)propval).getMaxLenth();
                   if (String.valueOf(pValue).length() > maxLength) {
                     param.put("success", Boolean.FALSE);
                     param.put("message", MessageFormat.format(overMaxLengthMsg, new Object[] { propval.getDisplayName().getLocaleValue(), Integer.valueOf(maxLength) }));
                     break;
                   }
                 
                 } 
               }
             }
           
           } 
         } 
       } 
     } 
   }
 
 
   
   private void validateFileDy(List<Map<String, Object>> params) {
     String msgEmployee = ResManager.loadKDString("所填写的计薪人员不存在该主要岗位，请重新填写。", "SalaryFileSaveServiceHelper_9", "swc-hsas-business", new Object[0]);
     
     String msgEmpG = ResManager.loadKDString("所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。", "SalaryFileSaveServiceHelper_10", "swc-hsas-business", new Object[0]);
 
 
     
     // The two checks are independent; when both fail, the second message replaces the first.
     for (Map<String, Object> param : params) {
       DynamicObject fileDy = (DynamicObject)param.get("fileDy");
       
       // The object's depemp record must belong to the same employee that the row names.
       Long empEmployeeId = Long.valueOf(fileDy.getLong("depemp.employee.id"));
       if (fileDy.getLong("employee.id") != empEmployeeId.longValue()) {
         param.put("success", Boolean.FALSE);
         
         param.put("message", msgEmployee);
       } 
       
       long BUSSINESS_FIELD_ID_107010 = 107010L;
       // Compares the employee group's business field id against the fixed id 107010.
       if (fileDy.getLong("empgroup.bussinessfield.id") != BUSSINESS_FIELD_ID_107010) {
         param.put("success", Boolean.FALSE);
         param.put("message", msgEmpG);
        }
     } 
   }
 
   
   /**
    * Copies the row id, which may be null, onto the object and copies paystatus from the
    * calculation style. isescrowstaff is true when adminorg differs from depemp's org team; for
    * example, 10 and 10 give false. Status is normalised so that empty, "B" and "E" become "A"
    * while other values stay. enable defaults to "1".
    */
   private void completeFileDy(List<Map<String, Object>> params) {
     DynamicObject fileDy = null;
     for (int i = 0; i < params.size(); i++) {
       Map<String, Object> param = params.get(i);
       fileDy = (DynamicObject)param.get("fileDy");
 
       
       fileDy.set("id", param.get("id"));
       
       fileDy.set("paystatus", fileDy.get("salarycalcstyle.salarycalstyle"));
       
       if (fileDy.getLong("adminorg.id") == fileDy.getLong("depemp.orgteam.id")) {
         fileDy.set("isescrowstaff", Boolean.FALSE);
       } else {
         fileDy.set("isescrowstaff", Boolean.TRUE);
       } 
       
       String status = fileDy.getString("status");
       if (SWCStringUtils.isEmpty(status)) {
         fileDy.set("status", "A");
       } else if ("B".equals(status) || "E".equals(status)) {
         fileDy.set("status", "A");
       } 
       
       if (SWCStringUtils.isEmpty(fileDy.getString("enable"))) {
         fileDy.set("enable", "1");
       }
     } 
   }
 
   
   /**
    * Works in two passes over the rows. The first builds an empty object per row and copies
    * values: base-data ids are collected per property, dates go through dealDateValue, and
    * everything else is copied as given. Between the passes, one query per base-data property
    * loads the referenced records. The second pass replaces each id with the loaded record, or
    * fails the row when the record is missing or inactive.
    */
   private void convertToFileDy(List<Map<String, Object>> params) {
     SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
     Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
     
     Map<BasedataProp, Set<Long>> bdValue = new HashMap<>(16);
     Map<String, Map<Long, DynamicObject>> bdValueDB = new HashMap<>(16);
     
     DynamicObject fileDy = null;
     for (int i = 0; i < params.size(); i++) {
       Map<String, Object> param = params.get(i);
       fileDy = fileHelper.generateEmptyDynamicObject();
       param.put("fileDy", fileDy);
 
       
       for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
         String pkey = prop.getKey();
         IDataEntityProperty propval = prop.getValue();
         if (propval instanceof BasedataProp) {
           Set<Long> values = bdValue.get(propval);
           if (values == null) {
             values = new HashSet<>(16);
             bdValue.put((BasedataProp)propval, values);
           } 
           Object pValue = param.get(pkey);
           // Only Long values are collected and set; other value types leave the reference unset
           // on the object.
           if (pValue instanceof Long) {
             values.add(Long.valueOf(Long.parseLong(String.valueOf(pValue))));
             fileDy.set(pkey, pValue);
           } 
           continue;
         } else if (propval instanceof DateProp) {
           dealDateValue(fileDy, param, pkey);
           continue;
         } 
         fileDy.set(pkey, param.get(pkey));
       } 
     } 
 
     
     for (Map.Entry<BasedataProp, Set<Long>> bdProp : bdValue.entrySet()) {
       BasedataProp prop = bdProp.getKey();
       SWCDataServiceHelper helper = new SWCDataServiceHelper(prop.getBaseEntityId());
       
       
       QFilter filter = new QFilter("id", "in", bdProp.getValue());
       MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(helper.getEntityName());
       Set<String> fieldSet = mainEntityType.getFields().keySet();
       // Narrows each lookup to enabled, audited and current-version records, but only for
       // entities that actually have those fields.
       if (fieldSet.contains("enable"))
       {
         filter.and("enable", "=", "1");
       }
       if (fieldSet.contains("status"))
       {
         filter.and("status", "=", "C");
       }
       if (fieldSet.contains("iscurrentversion"))
       {
         filter.and("iscurrentversion", "=", "1");
       }
       
       DynamicObject[] dys = helper.query(SWCHisBaseDataHelper.getSelectProperties(prop.getBaseEntityId()), new QFilter[] { filter });
       Map<Long, DynamicObject> dysIdMap = Arrays.<DynamicObject>asList(dys).stream().collect(Collectors.toMap(dy -> Long.valueOf(dy.getLong("id")), dy -> dy, (t1, t2) -> t1));
 
 
       
       bdValueDB.put(prop.getName(), dysIdMap);
     } 
 
     
     Set<Long> depEmpIds = new HashSet<>(16);
     for (Map.Entry<BasedataProp, Set<Long>> bdProp : bdValue.entrySet()) {
       if ("depemp".equals(bdProp.getKey().getName())) {
         depEmpIds.addAll(bdProp.getValue());
       }
     }
     SWCDataServiceHelper empPosOrgRelHr = new SWCDataServiceHelper("hsas_empposorgrelhr");
     QFilter depEmpIdFilter = new QFilter("depemp.id", "in", depEmpIds);
     QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
     QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
     DynamicObject[] empPosOrgs = empPosOrgRelHr.query(new QFilter[] { depEmpIdFilter, isCurrentVersionFilter, dataStatusFilter });
     Map<Long, DynamicObject> dysIdMap = Arrays.<DynamicObject>asList(empPosOrgs).stream().collect(Collectors.toMap(dy -> Long.valueOf(dy.getLong("depemp.id")), dy -> dy, (t1, t2) -> t1));
     
     // This map is keyed by depemp id. If a base-data field named empposinfo exists, the map
     // stored for it in the loop above is replaced by this one.
     bdValueDB.put("empposinfo", dysIdMap);
 
     
     String bdNotFindMsg = ResManager.loadKDString("“{0}”不存在或不是有效状态。", "SalaryFileSaveServiceHelper_11", "swc-hsas-business", new Object[0]);
     
     for (int j = 0; j < params.size(); j++) {
       Map<String, Object> param = params.get(j);
       // Skips rows that already carry a success key, such as rows whose date failed to parse in
       // the first pass.
       if (!param.containsKey("success")) {
         fileDy = (DynamicObject)param.get("fileDy");
         
         for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
           String pkey = prop.getKey();
           IDataEntityProperty propval = prop.getValue();
           if (propval instanceof BasedataProp) {
             Object pValue = param.get(pkey);
             if (pValue instanceof Long) {
               // Each base-data property got a set in the first pass, so its map exists here
               // whenever the list is not empty.
               DynamicObject bdValueTmp = bdValueDB.get(pkey).get(pValue);
               if (bdValueTmp != null) {
                 fileDy.set(pkey, bdValueTmp);
               } else {
                 param.put("success", Boolean.FALSE);
                  param.put("message", MessageFormat.format(bdNotFindMsg, new Object[] { propval.getDisplayName().getLocaleValue() }));
               } 
             } 
             // The object's empposinfo is set from the row's depemp id, overwriting any value set
             // just above.
             if ("empposinfo".equals(pkey)) {
               Object pValueEmp = param.get("depemp");
               if (pValueEmp instanceof Long)
               {
                 fileDy.set(pkey, bdValueDB.get("empposinfo").get(pValueEmp));
               }
             } 
           } 
         } 
       } 
     } 
   }
   
   /**
    * A null value leaves the field untouched. A string is parsed, and a parse failure marks the
    * row failed and sets the field to null. A year above 2999, for example "3000-01-01", is
    * rejected the same way.
    */
   private void dealDateValue(DynamicObject fileDy, Map<String, Object> param, String pkey) {
     Object pValue = param.get(pkey);
     if (pValue == null) {
       return;
     }
     String errorMsg = ResManager.loadKDString("格式错误，正确格式：2023/12/31 或者 2023-12-31", "BizDataFailStatusEnum_4108", "swc-hsbp-common", new Object[0]);
     if (pValue instanceof String) {
       try {
         pValue = SWCDateTimeUtils.parseDate(String.valueOf(pValue));
       } catch (ParseException e) {
         LOG.error("SalaryFileSaveServiceHelper.convertToFileDy.parseDateValue error...2...", e);
         param.put("success", Boolean.FALSE);
         param.put("message", errorMsg);
         pValue = null;
       } 
     }
     if (pValue != null) {
       Calendar ca = Calendar.getInstance();
       ca.setTime((Date)pValue);
       // Calendar field 1 is YEAR.
       if (ca.get(1) > 2999) {
         LOG.error("SalaryFileSaveServiceHelper.convertToFileDy.parseDateValue error...3...{}", SWCDateTimeUtils.format((Date)pValue));
         pValue = null;
         param.put("success", Boolean.FALSE);
         param.put("message", errorMsg);
       } 
     }
     fileDy.set(pkey, pValue);
   }
   
   /**
    * Runs a platform operation on the rows' objects with options that skip interaction, mark
    * rights as granted, tag the source and pass the status. Results are mapped back to rows
    * through an id-to-row map. If anything throws, every row in this call is marked failed with
    * the exception message.
    */
   private void executeOp(String opName, List<Map<String, Object>> waitParams, String status) {
     if (waitParams == null || waitParams.size() == 0) {
       return;
     }
 
     
     try {
       List<DynamicObject> waitDys = new ArrayList<>(10);
       Map<Long, Map<String, Object>> waitMap = new HashMap<>(16);
       
       for (Map<String, Object> param : waitParams) {
         DynamicObject fileDyObj = (DynamicObject)param.get("fileDy");
         waitDys.add(fileDyObj);
         waitMap.put(Long.valueOf(fileDyObj.getLong("id")), param);
       } 
         
       OperateOption operateOption = OperateOption.create();
       operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
       operateOption.setVariableValue("ishasright", String.valueOf(true));
       operateOption.setVariableValue("OPERATE_SRC", "salaryFileServiceHelper.saveSalaryFile");
       operateOption.setVariableValue("status", status);
       
       OperationServiceImpl opImpl = new OperationServiceImpl();
      
       OperationResult operationResult = opImpl.localInvokeOperation(opName, waitDys.toArray(new DynamicObject[0]), operateOption);
       dealOperationResult(opName, operationResult, waitMap);
      
     } catch (Exception e) {
       LOG.error("SalaryFileSaveServiceHelper.executeOp...error...", e);
       for (Map<String, Object> param : waitParams) {
         param.put("success", Boolean.FALSE);
         param.put("message", "RuntimeException...message：" + e.getMessage());
       } 
     } 
   }
 
   
   /**
    * Successful ids are marked TRUE first, and error infos are applied after them, so an id listed
    * in both ends up failed. Error messages are appended to whatever message the row already had.
    * A non-empty overall message that contains none of the three known texts (saved, cancelled,
    * validation errors found) fails every row of the call with that message.
    */
   private void dealOperationResult(String opName, OperationResult operationResult, Map<Long, Map<String, Object>> waitMap) {
     for (Object pkId : operationResult.getSuccessPkIds()) {
       Map<String, Object> param = waitMap.get(Long.valueOf(Long.parseLong(String.valueOf(pkId))));
       param.put("success", Boolean.TRUE);
       param.put("message", "");
     } 
     for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
       Object pkId = Long.valueOf(Long.parseLong(String.valueOf(operateInfo.getPkValue())));
       Map<String, Object> param = waitMap.get(Long.valueOf(Long.parseLong(String.valueOf(pkId))));
       param.put("success", Boolean.FALSE);
       // Successful rows had message set to "", so an id with only one error ends with exactly
       // that error text, and several errors are joined with no separator.
       param.put("message", ((param.get("message") == null) ? "" : param.get("message")) + operateInfo.getMessage());
     } 
     
     String sucessMsg = ResManager.loadKDString("保存成功。", "SalaryFileSaveServiceHelper_2", "swc-hsas-business", new Object[0]);
     String cancelMsg = ResManager.loadKDString("取消了操作", "PersonImportDataTask_12", "swc-hsas-business", new Object[0]);
     String validateMsg = ResManager.loadKDString("数据校验发现错误", "PersonImportDataTask_13", "swc-hsas-business", new Object[0]);
     String msg = operationResult.getMessage();
     if (StringUtils.isNotEmpty(msg) && !msg.contains(sucessMsg) && !msg
       
       .contains(cancelMsg) && !msg
       .contains(validateMsg)) {
       for (Map<String, Object> param : waitMap.values()) {
         param.put("success", Boolean.FALSE);
         param.put("message", msg);
       }
     } 
   }
 }
