/*
 * Backend transaction plugin that creates a delivery confirmation bill from a batch of payroll
 * calculation person records, or adds the batch to an existing one. beginOperationTransaction
 * loads the bill template to decide whether entries follow pay details. It then sorts the selected
 * persons into either a pay-detail map or a one-entry-per-person map, and calls
 * creatNewApproveBill. That method reuses the bill whose number is cached for the task on the
 * page, or builds a new one. It then inserts entries with raw SQL, updates person states, saves
 * the header and links pay details, while person and salary-file counts accumulate across batches
 * in the same page cache.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.NeedUpdateCalPersonDTO;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveCreateBillValidator;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * Description:  交付确认单创建后台事务操作插件<br>
 */
public class CalApproveBillCreateOp extends AbstractOperationServicePlugIn {

    /**
     * Used by creatNewApproveBill to log how long each write step takes.
     */
    private static final Log log = LogFactory.getLog(CalApproveBillCreateOp.class);

    /**
     * Adds the fields read later so they are loaded with each person record: calresultid for the
     * entry rows, calstatus for the audit reset, and the salary file's employee and file ids for
     * the bill totals.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 组织
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("payrollgroup.name");
        fieldKeys.add("salaryfile.employee.id");

        fieldKeys.add("empnumber");
        fieldKeys.add("name");
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.number");
        fieldKeys.add("salaryfile.status");
        fieldKeys.add("calstatus");
        fieldKeys.add("onholdstatus");
        fieldKeys.add("paystatus");
        fieldKeys.add("calresultid");
        fieldKeys.add("salaryfilev");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new CalApproveCreateBillValidator());
    }

    /**
     * Reads approveBillTplId, pageid and taskId from the operation variables. The pay-detail test
     * inside the loop does not depend on the record, so all records land in the same map. They go
     * to the pay-detail map when the template is pay-detail based and at least one pay detail was
     * found, and to the plain map otherwise.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        SWCDataServiceHelper apvSchemeHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        Boolean isPayDetail = ApproveBillService.isPayDetail(apvSchemeHelper.loadSingle(approveBillTplId));
        DynamicObject[] dataEntities = e.getDataEntities();
        // Holds the ids of all selected records, not only unpaid ones, and is used to look up pay
        // details per person; payDetails maps person id to its pay-detail ids.
        Set<Long> unPayDetailCalPersonIds = Arrays.stream(dataEntities).map(calPerson -> calPerson.getLong("id")).collect(Collectors.toSet());
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
        // 按发放明细生成交付确认单明细的薪酬核算人员
        Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap = new HashMap<>(10);
        // 不按发放明细生成交付确认单明细的薪酬核算人员
        Map<Long, Long> needUpdateCalPersonMap = new HashMap<>(10);
        // 需要将审核状态更新为 0 的交付确认单明细（按核算人员）
        List<Long> needUpdateApproveBillEntList = new ArrayList<>(10);
        NeedUpdateCalPersonDTO needUpdateCalPersonDTO = null;
        for (DynamicObject dynamicObject : dataEntities) {
            long id = dynamicObject.getLong("id");
            long calResultId = dynamicObject.getLong("calresultid");
            if (!CollectionUtils.isEmpty(payDetails) && isPayDetail) {
                // A person with no pay details gets a null set here, and the insert step then
                // writes one entry with pay detail 0 for it.
                Set<Long> payDetailIdSet = payDetails.get(id);
                needUpdateCalPersonDTO = new NeedUpdateCalPersonDTO(calResultId, payDetailIdSet);
                needUpdateCalPersonCalPayDetailMap.put(id, needUpdateCalPersonDTO);
            } else {
                needUpdateCalPersonMap.put(id, calResultId);
            }
            // Persons previously rejected in approval are remembered so that their bill entries
            // can have the audit status reset after the bill is written.
            String calstatus = dynamicObject.getString("calstatus");
            if (CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calstatus)) {
                needUpdateApproveBillEntList.add(id);
            }
        }

        String pageId = variables.get("pageid");
        // The page cache keeps the bill number and the running person and file sets between calls
        // for the same task on the same page.
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        try {
            // 新建交付确认单
            creatNewApproveBill(dataEntities, appCache, needUpdateCalPersonCalPayDetailMap, needUpdateCalPersonMap, isPayDetail);
        } catch (Exception exception) {
            // A non-null result marks a numbering-rule failure. The same error is attached to
            // every record, the operation is marked failed and the entity array is emptied so
            // later stages process nothing, and the audit reset below is skipped. Any other
            // exception is rethrown unchanged.
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo != null) {
                for (DynamicObject dataEntity : dataEntities) {
                    getOperationResult().addErrorInfo(buildErrMessage(dataEntity, (KDException) exception));
                }

                getOperationResult().setShowMessage(true);
                getOperationResult().setSuccess(false);
                e.setDataEntities(new DynamicObject[0]);
                return;
            }
            throw exception;
        }

        // Runs only when bill creation finished without an exception.
        updateApproveBillEntState(needUpdateApproveBillEntList);
    }

    /**
     * Resets fauditstatus to '0' on every bill entry whose calculation person id is listed, using
     * one parameterised IN clause; three ids give 'in (?,?,?)'. An empty list returns early,
     * because an empty IN list would not be valid SQL.
     */
    private void updateApproveBillEntState(List<Long> needUpdateApproveBillEntList) {
        if (needUpdateApproveBillEntList.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder("update t_hsas_approvebillent set fauditstatus = '0' where fcalpersonid in (");
        Object[] entryIds = needUpdateApproveBillEntList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE,stateSql.toString(), entryIds);
    }

    /**
     * Sets fcalstatus to the code '11' for the given person ids. It builds the placeholder list
     * the same way as updateApproveBillEntState and does nothing for an empty set.
     */
    private void updateCalPersonState(Set<Long> calPersonIdList) {

        if (calPersonIdList.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder("update t_hsas_calperson_s set fcalstatus = '11' where fid in (");
        Object[] entryIds = calPersonIdList.toArray();
        for (int i = 0; i < entryIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < entryIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(')');
        SWCDbUtil.update(SWCConstants.SWC_ROUETE,stateSql.toString(), entryIds);
    }

    /**
     * The order of steps matters. Entries are inserted under the bill id before the header is
     * saved, person states are changed next, and then the header is saved. Last, for pay-detail
     * templates, pay details are tied to the bill id and the person ids, with each step's duration
     * logged.
     */
    protected void creatNewApproveBill(DynamicObject[] dataEntities, ISWCAppCache appCache
            , Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap,
            Map<Long, Long> needUpdateCalPersonMap, Boolean isPayDetail) {

        // The person ids come from whichever map is filled while the other is empty. If both or
        // neither are filled, the set stays empty and no person state or pay detail is updated;
        // when a map is chosen, the set is that map's key view.
        Set<Long> calPersonIdList = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap) &&
               CollectionUtils.isEmpty( needUpdateCalPersonMap)) {
            calPersonIdList = needUpdateCalPersonCalPayDetailMap.keySet();
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap) &&
                CollectionUtils.isEmpty( needUpdateCalPersonCalPayDetailMap)) {
            calPersonIdList = needUpdateCalPersonMap.keySet();
        }

        // Totals are computed before the bill is chosen, so both a reused and a new bill get
        // counts that include this batch.
        Map<String, Integer> personNumAndTime = getPersonNumAndFileNum(dataEntities, appCache);

        DynamicObject approveBillDy;
        // 同一核算任务已生成的交付确认单编号保存在页面缓存中，存在则沿用该单据
        Map<String, String> variables = this.getOption().getVariables();
        String calTaskIdStr = variables.get("taskId");
        String approveBillNo = appCache.get(calTaskIdStr + "approveBillNo", String.class);
        SWCDataServiceHelper approveBillHelper = new SWCDataServiceHelper("hsas_approvebill");
        if (SWCStringUtils.isNotEmpty(approveBillNo)) {
            approveBillDy = approveBillHelper.queryOne("totalpersonnum,totalsalaryfilenum", new QFilter[]{new QFilter("billno", "=", approveBillNo)});

            // A cached number whose bill cannot be found falls back to a new bill, and its number
            // replaces the cached one.
            if (approveBillDy == null) {
                approveBillDy = approveBillHelper.generateEmptyDynamicObject();
                setBillData(approveBillDy, personNumAndTime);
                approveBillNo = approveBillDy.getString("billno");
                appCache.put(calTaskIdStr + "approveBillNo", approveBillNo);

            } else {
                // On a reused bill only the two totals are overwritten with the accumulated
                // counts; the other header fields stay as loaded.
                approveBillDy.set("totalpersonnum", personNumAndTime.get("personIdNum"));
                approveBillDy.set("totalsalaryfilenum", personNumAndTime.get("totalSalaryFileNum"));
            }
        } else {
            // For the first batch of this task on this page, a new bill is filled and its number
            // cached, so later batches add to it.
            approveBillDy = approveBillHelper.generateEmptyDynamicObject();
            setBillData(approveBillDy, personNumAndTime);
            approveBillNo = approveBillDy.getString("billno");
            appCache.put(calTaskIdStr + "approveBillNo", approveBillNo);
        }

        // 保存明细
        long begin = System.currentTimeMillis();
        // The header id was set either by setBillData or by the loaded bill, so entries can
        // reference it before the header save below.
        this.setCalApproveBillEntry(needUpdateCalPersonCalPayDetailMap,needUpdateCalPersonMap, approveBillDy.getLong("id"));
        log.info("inset ent cost :" + (System.currentTimeMillis() - begin));

        // 核算人员状态变更
        begin = System.currentTimeMillis();
        updateCalPersonState(calPersonIdList);
        log.info("update cal cost :" + (System.currentTimeMillis() - begin));
        // 保存新交付确认单主档
        begin = System.currentTimeMillis();
        approveBillHelper.saveOne(approveBillDy);
        log.info("save bill cost :" + (System.currentTimeMillis() - begin));
        begin = System.currentTimeMillis();
        // The list passed here is built from the same key set that drove the person state update.
        if (isPayDetail) {
            ApproveBillService.updatePayDetail(approveBillDy.getLong("id"), new ArrayList<>(calPersonIdList));
        }
        log.info("update detail cost :" + (System.currentTimeMillis() - begin));
    }

    /**
     * Inserts entries from whichever map is filled while the other is empty, using the shared
     * seven-column INSERT with the row builder for that map type. When both or neither map has
     * content, nothing is inserted.
     */
    private void setCalApproveBillEntry(Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap
            , Map<Long, Long> needUpdateCalPersonMap, Long fId) {
        if (!CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)
            && CollectionUtils.isEmpty(needUpdateCalPersonMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(), getInsertPayDetailFieldParam(needUpdateCalPersonCalPayDetailMap, fId));
        } else if (!CollectionUtils.isEmpty(needUpdateCalPersonMap)
                && CollectionUtils.isEmpty(needUpdateCalPersonCalPayDetailMap)) {
            SWCDbUtil.executeBatch(SWCConstants.SWC_ROUETE, getInsertFieldSql(), getInsertFieldParam(needUpdateCalPersonMap, fId));
        }
    }

    /**
     * Counts distinct employees and salary files across all batches of the same task on the same page. For example,
     * batches with employees {1,2} and {2,3} give personIdNum 3.
     */
    private Map<String, Integer> getPersonNumAndFileNum(DynamicObject[] dataEntities, ISWCAppCache appCache) {

        // The sets are read from and written back to cache keys built from the raw taskId string.
        // A task list written in a different order or format therefore starts new counts.
        String calTaskIdStr = this.getOption().getVariables().get("taskId");
        Set<Long> personIdSet = appCache.get(calTaskIdStr + "approvePersonSet", HashSet.class);
        if (null == personIdSet) {
            personIdSet = new HashSet<>(16);
        }
        Set<Long> salaryFileIdSet = appCache.get(calTaskIdStr + "approveFileSet", HashSet.class);
        if (null == salaryFileIdSet) {
            salaryFileIdSet = new HashSet<>(16);
        }
        Map<String, Integer> personNumMap =new HashMap<>();
        for (DynamicObject dynamicObject : dataEntities) {
            Long id = dynamicObject.getLong("id");
            personIdSet.add(dynamicObject.getLong("salaryfile.employee.id"));
            salaryFileIdSet.add(dynamicObject.getLong("salaryfile.id"));
        }
        // The grown sets are stored again so the next batch continues from them; the counts
        // returned are the set sizes after this batch was added.
        appCache.put(calTaskIdStr + "approvePersonSet", personIdSet);
        appCache.put(calTaskIdStr + "approveFileSet", salaryFileIdSet);
        personNumMap.put("personIdNum", personIdSet.size());
        personNumMap.put("totalSalaryFileNum", salaryFileIdSet.size());
        return personNumMap;
    }

    /**
     * Fills a new bill header from the operation variables: its tasks, a number from the org's
     * code rule, a fresh id from DB.genLongId and a default name built from the org name and the
     * current time. The current user becomes creator and modifier, and both billstatus and
     * auditstatus start as 'A'.
     */
    private void setBillData(DynamicObject approveBillDy, Map<String, Integer> personNumAndTime) {

        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String approveBillTplId = variables.get("approveBillTplId");
        String approveBillTplHisId = variables.get("approveBillTplHisId");
        String orgIdStr = variables.get("orgId");
        String payrollgroupIdStr = variables.get("payrollgroupId");
        String orgName = variables.get("orgName");
        String calTaskIdStr = variables.get("taskId");

        // 写入薪酬核算任务
        HSASCalApproveBillHelper.setCalTasks(approveBillDy, calTaskIdStr);

        Integer personNum = personNumAndTime.get("personIdNum");
        Integer totalSalaryFileNum = personNumAndTime.get("totalSalaryFileNum");

        String billNo = CodeRuleHelper.getNumber(approveBillDy, orgIdStr);
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();

        long fId = DB.genLongId("t_hsas_approvebill");
        HSASCalApproveBillHelper calApproveHelper = new HSASCalApproveBillHelper();
        String billName = calApproveHelper.createDefaultBillName(orgName ,nowDate);
        approveBillDy.set("id", fId);
        approveBillDy.set("billno", billNo);
        approveBillDy.set("billname", billName);
        approveBillDy.set("org", orgIdStr);
        // 如果是多个核算任务批量生成，不记录薪资组信息
        if (calTaskIdStr.split(",").length < 2) {
            approveBillDy.set("payrollgroup", payrollgroupIdStr);
        }
        approveBillDy.set("creator", userId);
        approveBillDy.set("modifier", userId);
        approveBillDy.set("createtime", nowDate);
        approveBillDy.set("modifytime", nowDate);
        approveBillDy.set("approvebilltpl", approveBillTplId);
        approveBillDy.set("approvebilltplv", approveBillTplHisId);
        approveBillDy.set("totalpersonnum", personNum);
        approveBillDy.set("totalsalaryfilenum", totalSalaryFileNum);
        approveBillDy.set("billstatus", "A");
        approveBillDy.set("auditstatus", "A");
    }

    /**
     * The seven placeholders follow the column order here and match every Object[] built by the
     * two parameter methods. FCALTABLEID receives the calculation result id, and FPAYDETAILID
     * receives 0 when there is no pay detail.
     */
    private String getInsertFieldSql() {
        StringBuilder sb = new StringBuilder();
        sb.append(" INSERT INTO ").append("T_HSAS_APPROVEBILLENT")
                .append(" (FENTRYID,FID,FSEQ,FAUDITSTATUS,")
                .append("FCALTABLEID,FPAYDETAILID,FCALPERSONID ) ")
                .append(" VALUES ").append(
                " (?,?,?,?,?,?,?) ");
        return sb.toString();
    }

    private List<Object[]> getInsertPayDetailFieldParam(Map<Long, NeedUpdateCalPersonDTO> needUpdateCalPersonCalPayDetailMap, Long fId) {
        // Counts the entries already on the bill. Every row in this batch then gets FSEQ num + 1,
        // so a bill with 5 entries gives all new rows sequence 6.
        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[0], new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonCalPayDetailMap.size());
        int index = 0;
        Iterator<Map.Entry<Long, NeedUpdateCalPersonDTO>> iterator = needUpdateCalPersonCalPayDetailMap.entrySet().iterator();
        // The number of ids needed is the size of each person's pay-detail set, or 1 when the set
        // is null. Example: person A with pay details {d1,d2} and person B with none gives 3 ids
        // and the rows (A,d1), (A,d2), (B,0).
        int size = 0;
        while (iterator.hasNext()) {
            Map.Entry<Long, NeedUpdateCalPersonDTO> next = iterator.next();
            NeedUpdateCalPersonDTO value = next.getValue();
            if (value.getPayDetailIdSet() !=null) {
                size = size + value.getPayDetailIdSet().size();
            } else {
                size = size + 1;
            }
        }
        // All entry ids are reserved in one call and used by index in the map's iteration order.
        long[] ids = DB.genLongIds("t_hsas_approvebillent", size);
        for (Map.Entry<Long, NeedUpdateCalPersonDTO> calPersonCalTableEntry : needUpdateCalPersonCalPayDetailMap.entrySet()) {
            NeedUpdateCalPersonDTO needUpdateCalPersonDTO = calPersonCalTableEntry.getValue();
            if (needUpdateCalPersonDTO != null) {
                Set<Long> detailIdSet = needUpdateCalPersonDTO.getPayDetailIdSet();
                if  (detailIdSet != null) {
                    for (Long detailId : detailIdSet) {
                        // The audit status column gets a single space character.
                        Object[] param = new Object[]{ids[index], fId, (num + 1), ' '
                                , needUpdateCalPersonDTO.getCalResultId(), detailId, calPersonCalTableEntry.getKey()};
                        index++;
                        params.add(param);
                    }
                } else {
                    Object[] param = new Object[]{ids[index], fId, (num + 1), ' '
                            , needUpdateCalPersonDTO.getCalResultId(), 0L, calPersonCalTableEntry.getKey()};
                    index++;
                    params.add(param);
                }

            }
        }
        return params;
    }

    /**
     * Builds one row per person from a single reserved id block: the calculation result id as
     * FCALTABLEID, pay detail 0, and the same FSEQ num + 1 taken from the existing entry count.
     */
    private List<Object[]> getInsertFieldParam(Map<Long, Long> needUpdateCalPersonMap, Long fId) {

        String sqlCount = "select count(a.fentryid) from t_hsas_approvebillent a where FID = " + fId;
        Integer num = DB.query(SWCConstants.SWC_ROUETE, sqlCount, new Object[0], new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt(1);
                }
                return num;
            }
        });
        List<Object[]> params = new ArrayList<>(needUpdateCalPersonMap.size());
        int index = 0;
        long[] ids = DB.genLongIds("t_hsas_approvebillent", needUpdateCalPersonMap.size());
        for (Map.Entry<Long,Long> calPersonCalTableEntry : needUpdateCalPersonMap.entrySet()) {
                    Object[] param = new Object[]{ids[index], fId, num + 1, ' '
                            , calPersonCalTableEntry.getValue(), 0L, calPersonCalTableEntry.getKey()};
                    index++;
                    params.add(param);
                }

        return params;
    }

    /**
     * Builds an Error-level entry that carries the exception's error-code message and the record's
     * primary key, so each record is reported on its own.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDException exp) {

        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(exp.getErrorCode().getMessage());
        validationErrorInfo.setPkValue(obj.getPkValue());
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        return validationErrorInfo;
    }

}
