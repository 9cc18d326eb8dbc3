/*
 * Rebuilds and saves pay settings for one batch of salary files as a Callable, so a caller can run
 * several batches and wait on a shared CountDownLatch. call() reads a cancel flag from the hsas
 * app cache and, when not cancelled, runs initData(). initData() gathers salary files, bank cards,
 * active pay rules, current pay settings and person range data into an UpdatePaySettingBuild
 * holder, then turns each kept salary file into an UpdatePaySettingDTO in one of three lists.
 * UpdateStrategyService then processes the DTOs and removes some of them, and savePaySetting()
 * persists the rest through up to three operation calls. The success count, error list and
 * progress in the app cache are written in call()'s finally block whatever the outcome.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateStrategyService;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 异步更新发放设置多线程处理类
 */
public class UpdatePaySettingThread implements Callable<UpdatePaySettingResult> {

    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);

    private static final String OP_FORMSAVE = "save";

    private static final String OP_SAVEAFTERAUDIT = "saveafteraudit";

    /**
     * Context of the submitting request, installed on the worker thread in call(); setDyObjDefVal
     * later reads the current user id from it.
     */
    private RequestContext requestContext;

    /**
     * Key of the progress entry in the app cache; when empty, no progress is written.
     */
    private String recordId;

    /**
     * Shared with the caller and counted down once in call()'s finally block, also on cancel or
     * failure; may be null.
     */
    private CountDownLatch latch;

    // 人员薪资档案数据
    private List<Long> salaryFileIdList;

    // 审核态生成发放设置对象集合
    private List<UpdatePaySettingDTO> updatePaySettingAuditList;
    // 保存态生成发放设置对象集合
    private List<UpdatePaySettingDTO> updatePaySettingSaveList;
    // 审核态没有发放设置对象集合
    private List<UpdatePaySettingDTO> updatePaySettingAuditSaveList;

    /**
     * Only stores its arguments and creates empty lists and counters; all querying and saving
     * happens in call().
     */
    public UpdatePaySettingThread(RequestContext requestContext,
                                  String recordId,
                                  CountDownLatch latch,
                                  List<Long> salaryFileIdList,
                                  Boolean isHandUpdateBankCard) {
        this.requestContext = requestContext;
        this.recordId = recordId;
        this.latch = latch;
        this.salaryFileIdList = salaryFileIdList;
        this.updatePaySettingAuditList = new ArrayList<>(10);
        this.updatePaySettingSaveList = new ArrayList<>(10);
        this.updatePaySettingAuditSaveList = new ArrayList<>(10);
        this.isHandUpdateBankCard = isHandUpdateBankCard;
        this.successNum = 0;
        this.updateErrorResultList = new ArrayList<>(10);
    }

    /**
     * For salary files whose current pay setting was edited by hand: true updates only bank data,
     * false overwrites the whole setting like any other.
     */
    private Boolean isHandUpdateBankCard;

    /**
     * Sum of the success keys reported by the save operations; the fail count is derived from it
     * as batch size minus this value.
     */
    private Integer successNum;

    /**
     * Per-file errors: files skipped for status E or B, errors from UpdateStrategyService, or,
     * after a failure, one generic entry per DTO.
     */
    private List<UpdateErrorResult> updateErrorResultList;

    /**
     * Runs the whole batch on the calling thread and always returns a result with counts set, even
     * when an exception was caught.
     */
    @Override
    public UpdatePaySettingResult call() throws Exception {
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();

        ISWCAppCache appCache = SWCAppCache.get("hsas");

        // Read once before work starts, so setting the flag later does not stop a batch already
        // past this point.
        Boolean isCancel = appCache.get("isCancelUpdatePaySetting", Boolean.class);

        // Reset so the counts reflect only this call.
        successNum = 0;

        try {
            if (isCancel == null || !isCancel) {
                // Must come before any data service call, since queries and the creator fields
                // depend on the caller's context.
                RequestContext.copyAndSet(requestContext);

                // 初始化更新需要的对象
                initData();

                // 根据更新策略初始化更新前对应数据
                UpdateStrategyService service = new UpdateStrategyService();

                // 收集异常情况的对象
                updatePaySettingAuditList.removeIf(service::updatePaySetting);
                // removeIf drops each DTO for which updatePaySetting returns true, so only DTOs
                // still in the three lists reach savePaySetting; the errors the service gathered
                // are merged next.
                updatePaySettingSaveList.removeIf(service::updatePaySetting);
                updatePaySettingAuditSaveList.removeIf(service::updatePaySetting);

                updateErrorResultList.addAll(service.getUpdateErrorResultList());

                // 持久化发放设置对象
                savePaySetting(result);

                // 保存错误信息到结果对象中
                result.setErrorList(updateErrorResultList);

            }
        } catch (Exception e) {
            // A failure in initData, the strategy step or saving leaves success at zero and
            // replaces the error list with generic entries built from the save and audit lists.
            logger.error("Update PaySetting error ", e.getMessage());
            successNum = 0;
            setUpdateErrorResultList();
        } finally {

            // On cancel only the finish count is set; otherwise fail = batch size - successNum,
            // e.g. 10 ids with 7 saved gives 3 failures, which includes files skipped for status E
            // or B and ids with no row.
            if (isCancel != null && isCancel) {
                result.setFinishNum(salaryFileIdList.size());
            } else {
                result.setSuccessNum(successNum);
                result.setFinishNum(salaryFileIdList.size());
                result.setFailNum(salaryFileIdList.size() - successNum);
            }

            // Publishes this batch's result under recordId so progress can be tracked across
            // threads.
            if (SWCStringUtils.isNotEmpty(recordId)) {
                PaySalarySettingHelper.updatePaySettingProgressInfo(appCache, recordId, result);
            }
            // Counted down last, after progress is written, so a waiting caller sees this batch's
            // progress.
            if (latch != null) {
                latch.countDown();
            }
        }
        return result;
    }

    private void initData() {
        // The order matters: queryRecentSalaryFile fills the salary file map and person id set
        // that queryRecentPaySetting and getPersonFileInfo filter on, and every map must be filled
        // before createUpdateEntity reads them.
        UpdatePaySettingBuild paySettingBuild = new UpdatePaySettingBuild();

        // 薪资档案 + 薪资项目 + 人员银行卡
        queryRecentSalaryFile(paySettingBuild);

        // 发放设置规则
        queryRecentPaySettingRule(paySettingBuild);

        // 发放设置
        queryRecentPaySetting(paySettingBuild);

        // personRangeInfo
        Map<Long, PersonRangeDTO> personFileInfo = getPersonFileInfo(paySettingBuild);

        // 构建待更新的发放设置对象
        createUpdateEntity(paySettingBuild, personFileInfo);

    }

    /**
     * Each kept salary file is routed by a fixed precedence: its hand-modified pay setting first,
     * then its regular current one, otherwise a newly built empty pay setting. Existing settings
     * go to the save or audit list by file status; new ones go to the save list or the audit-save
     * list.
     */
    private void createUpdateEntity(UpdatePaySettingBuild paySettingBuild, Map<Long, PersonRangeDTO> personFileInfo) {
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingBuild.getSalaryFileMapHandPaySetting();

        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingBuild.getSalaryFileMapPaySetting();
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingBuild.getOrgCountryToPayRuleMap();
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingBuild.getSalaryFileIdToSalaryFileMap();
        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingBuild.getPerBankCardIdMap();
        Map<Long, Set<Long>> payRollGroupAndItemMap = paySettingBuild.getPayRollGroupAndItemMap();

        salaryFileIdToSalaryFileMap.forEach((salaryFileId, salaryFile) -> {
            // 人员薪资档案状态
            String salaryFileStatus = salaryFile.getString("status");

            // 个人id
            Long personId = salaryFile.getLong("person.id");

            // 人员薪资档案币种
            DynamicObject calCurrency = salaryFile.getDynamicObject("payrollgroup.currency");

            // 组织和国家, 取命中的规则
            String orgId = salaryFile.getString("org.id");
            String countryId = salaryFile.getString("payrollregion.id");

            // 人员薪资项目
            Set<Long> salaryItemSet = payRollGroupAndItemMap.get(salaryFile.getLong("payrollgroup.id"));

            // Uses the same key built in queryRecentPaySettingRule, e.g. org 100 and region 200
            // give "100-200"; no match leaves payRule null.
            DynamicObject payRule = orgCountryToPayRuleMap.get(orgId + '-' + countryId);

            // 人员银行卡
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId, new ArrayList<>(10));

            // Present for every kept file, because getPersonFileInfo builds one entry per entry of
            // the same salary file map.
            PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);
            UpdatePaySettingDTO dto = null;

            DynamicObject paySettingHand = salaryFileMapHandPaySetting.get(salaryFileId);
            if (paySettingHand != null) {

                // UPDATE_ONLY_BANK is chosen only here, for hand-edited settings; every other path
                // uses UPDATE_COVER.
                UpdatePaySettingEnum settingEnum =isHandUpdateBankCard? UpdatePaySettingEnum.UPDATE_ONLY_BANK : UpdatePaySettingEnum.UPDATE_COVER;
                dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySettingHand, settingEnum
                        , payRule, perBankCardList, calCurrency);
                addListBySalaryFileStatus(salaryFileStatus, dto);
            } else {
                DynamicObject paySetting = salaryFileMapPaySetting.get(salaryFileId);
                if (paySetting != null) {
                    // The first argument FALSE marks an existing setting; the new-setting branch
                    // below passes TRUE.
                    dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting
                            , UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    addListBySalaryFileStatus(salaryFileStatus, dto);
                } else {
                    // Without a matching rule the new setting references pay rule id 0.
                    Long payRuleId = payRule == null ? 0L : payRule.getLong("id");
                    paySetting = createPaySettingEntity(salaryFileId, payRuleId);
                    // The new setting copies the salary file's status, which then decides its list
                    // and therefore the operation used to save it.
                    paySetting.set("status",salaryFileStatus);
                    dto = new UpdatePaySettingDTO(Boolean.TRUE, salaryFile, paySetting
                            , UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    addListBySalaryFileStatusNotPaySetting(salaryFileStatus, dto);
                }
            }
            // dto is non-null here because each of the three branches assigns it.
            dto.setPersonRange(personRangeDTO);
            // salaryItemSet is null when the file's payroll group has no entry in the map built by
            // PaySalarySettingHelper.
            dto.setSalaryItem(salaryItemSet);
        });
    }

    /**
     * Status "A" files go to the save list; every other status that passed
     * salaryFileNotPermValidator goes to the audit list, saved with saveafteraudit.
     */
    private void addListBySalaryFileStatus(String salaryFileStatus, UpdatePaySettingDTO dto) {
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditList.add(dto);
        }
    }

    /**
     * Same split for newly built settings, except non-"A" ones go to
     * updatePaySettingAuditSaveList, saved with the plain save operation but with status C.
     */
    private void addListBySalaryFileStatusNotPaySetting(String salaryFileStatus, UpdatePaySettingDTO dto) {
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditSaveList.add(dto);
        }
    }

    /**
     * Runs up to three operation calls in this order: status "A" files with save, other files with
     * an existing setting with saveafteraudit, and other files without a setting with save plus
     * status C.
     */
    private void savePaySetting(UpdatePaySettingResult result) {

        dealPaySettingData(result, updatePaySettingSaveList, OP_FORMSAVE, false);
        dealPaySettingData(result, updatePaySettingAuditList, OP_SAVEAFTERAUDIT, true);

        dealPaySettingData(result, updatePaySettingAuditSaveList, OP_FORMSAVE, true);
    }

    /**
     * Empty lists are skipped; otherwise the pay setting objects of all DTOs in the list are sent
     * in one operation call.
     */
    private void dealPaySettingData(UpdatePaySettingResult result, List<UpdatePaySettingDTO> updatePaySettingList, String opKey, boolean isAudit) {
        if (!updatePaySettingList.isEmpty()) {
            DynamicObjectCollection auditCol = new DynamicObjectCollection();
            updatePaySettingList.forEach(dto -> {
                auditCol.add(dto.getPaySetting());
            });

            executeOp(opKey, auditCol.toArray(new DynamicObject[0]), result, isAudit);
        }
    }

    /**
     * Builds an unsaved pay setting linked to the salary file and pay rule, with defaults filled
     * from the entity metadata.
     */
    private DynamicObject createPaySettingEntity(Long salaryFileId, Long payRuleId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // 生成新的空对象
        DynamicObject paySetting = helper.generateEmptyDynamicObject();
        DynamicObjectCollection paySettingEntryDyCollection = paySetting.getDynamicObjectCollection("entryentity");

        // 设置 薪资档案、发放设置规则、发放列表信息
        paySetting.set("salaryfile", genEmptyDyObjWithPkId("hsas_salaryfile", salaryFileId));
        // Reference fields get empty objects carrying only the primary key, e.g. pay rule id 0
        // when no rule matched.
        paySetting.set("payrule", genEmptyDyObjWithPkId("hsas_payaccountcfg", payRuleId));
        // The entry collection is the new object's own, still empty at this point.
        paySetting.set("entryentity", paySettingEntryDyCollection);

        // 设置其他字段的默认值
        setDyObjDefVal(paySetting, "hsas_paysetting");

        return paySetting;
    }

    /**
     * Creates an empty object of the given entity and sets only its id, used as a reference value.
     */
    private DynamicObject genEmptyDyObjWithPkId(String entityId, Long pkId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        // 返回一个空的实体类
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        dyobj.set("id", pkId);
        return dyobj;
    }

    /**
     * Fills top-level fields of a new object from metadata; fields whose parent is entryentity are
     * left alone.
     */
    private void setDyObjDefVal(DynamicObject dyobj, String entityId) {
        // 从实体元数据缓存器中，获取元数据
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // 获取该实体的所有属性
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        allFields.forEach((fieldKey, dp) -> {
            // 不包括子实体中的属性
            if (!"entryentity".equals(dp.getParent().getName())) {
                // Date and user props are checked before the general FieldProp branch, so they get
                // the current time and current user instead of a declared default.
                if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                    dyobj.set(fieldKey, new Date());
                } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                    // Relies on the request context copied onto this thread in call().
                    dyobj.set(fieldKey, RequestContext.get().getCurrUserId());
                }
                // 其他字段（普通字段、文本、单选、多选等字段）
                else if (dp instanceof FieldProp) {
                    dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
                }
            }
        });
    }

    /**
     * Saves one array of pay settings under a transaction handle and adds the operation's success
     * keys to successNum and to the result.
     */
    public void executeOp(String opName, DynamicObject[] updatePaySettings, UpdatePaySettingResult result, boolean isAudit) {

        TXHandle txHandle = TX.required();

        try {
            OperateOption operateOption = OperateOption.create();
            // Options passed to the operation: insert mode, and validators skipped.
            operateOption.setVariableValue("opType", "insert");
            operateOption.setVariableValue("ignore_validator", "1");

            if (isAudit) {
                // Audited batches are saved with status C; unaudited ones keep the status they
                // already carry.
                operateOption.setVariableValue("status", "C");
            }

            OperationServiceImpl opImpl = new OperationServiceImpl();

            OperationResult operationResult = opImpl.localInvokeOperation(opName, updatePaySettings, operateOption);

            // Only keys the operation reports as successful are counted, so partial success within
            // an array is reflected.
            successNum += operationResult.getSuccessPkIds().size();

            // The keys are known only after this call: new objects receive their ids during save.
            result.addSuccessIds(operationResult.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList()));

            // Committed only after both counters are updated; a non-Long key throws in the cast
            // above and goes to the catch instead.
            txHandle.commit();
        } catch (Exception e) {
            logger.error("executeOp error, msg: ", e);
            txHandle.markRollback();
            // Resets the success count for the whole call to zero, not just for this array, and
            // rebuilds the error list.
            successNum = 0;
            setUpdateErrorResultList();
        } finally {
            // Closed in every case, after commit or after marking rollback.
            txHandle.close();
        }
    }

    /**
     * 批量查询当前启用并生效的薪资规则数据
     */
    private void queryRecentPaySettingRule(UpdatePaySettingBuild paySettingData) {
        // Only rules with status C, enabled, and current in history are loaded.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        DynamicObject[] query = serviceHelper.query("id,sourcevid,name,useorg,country,opsalaryitem,opsalaryitemdata,oppaymentway,oppaytype,oppayscale,oppayamount,oppaycurrency,oppaycurrencydata,oppaysubject,opentryentity.opbankpurpose,opbankpurposedata,oppayrollacrelation,oppayrollacrelationdata,rulecontent,salaryitem,salaryitemdata,paycurrency,paycurrencydata,paymentway,payscale,payamount,paysubject,paytype,bankpurpose," +
                        "bankpurposedata,payrollacrelation,payrollacrelationdata"
                , new QFilter[]{statusFilter, enableFilter, BaseDataHisHelper.getHisCurrFilter()});

        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingData.getOrgCountryToPayRuleMap();

        for (DynamicObject payRule : query) {
            String orgId = payRule.getString("useorg.id");
            String countryId = payRule.getString("country.id");
            // If two rules share an org and country key, the one later in the query result
            // replaces the earlier one.
            orgCountryToPayRuleMap.put(orgId + '-' + countryId, payRule);
        }

        paySettingData.setOrgCountryToPayRuleMap(orgCountryToPayRuleMap);
    }

    /**
     * 批量获取人员薪资档案(组织 + 发放币种 + 国家)及人员银行卡
     */
    private void queryRecentSalaryFile(UpdatePaySettingBuild paySettingData) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "id,org,status,payrollregion,employee,number,depcytype,payrollgroup,empgroup,payrollregion,person,adminorg.name," +
                "laborrelrecord.lawentity.name";

        // Restricted to this batch's ids; an id with no row produces no entry and ends up counted
        // as a failure.
        QFilter salaryFileFilter = new QFilter("id", "in", salaryFileIdList);

        DynamicObject[] query = helper.query(selectProperties, new QFilter[]{salaryFileFilter});

        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingData.getSalaryFileIdToSalaryFileMap();

        // Keys of the hand-modified setting map, read from the holder as it stands when this
        // method runs.
        Set<Long> salaryFileHandIdSet = paySettingData.getSalaryFileMapHandPaySetting().keySet();

        Set<Long> personIdSet = paySettingData.getPersonIdSet();

        // Both locals refer to the same set from getPersonIdSet, so every kept file's person ends
        // up in it and it feeds both the bank card query and getPersonFileInfo.
        Set<Long> personIdPerBankCardSet = paySettingData.getPersonIdSet();

        Set<Long> payRollGroupIdSet = new HashSet<>(16);

        for (DynamicObject salaryFile : query) {
            Long salaryFileId = salaryFile.getLong("id");
            Long personId = salaryFile.getLong("person.id");
            // Files with status E or B get an error entry and are left out of every map, so they
            // are never saved.
            if (salaryFileNotPermValidator(salaryFile)) {
                continue;
            }
            salaryFileIdToSalaryFileMap.put(salaryFileId, salaryFile);
            if (!salaryFileHandIdSet.contains(salaryFileId)) {
                personIdSet.add(personId);
            }
            personIdPerBankCardSet.add(personId);

            // Collects distinct payroll group ids so items for all groups are fetched in one
            // helper call.
            payRollGroupIdSet.add(salaryFile.getLong("payrollgroup.id"));
        }

        paySettingData.setPayRollGroupAndItemMap(PaySalarySettingHelper.getPayRollGroupAndItemMap(payRollGroupIdSet));

        helper = new SWCDataServiceHelper("hrpi_perbankcard");
        selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid,boid";
        // Only cards that are not deleted and are current in history are loaded.
        QFilter filter = new QFilter("person.id", "in", personIdPerBankCardSet);
        filter.and(new QFilter("isdelete", "=", Boolean.FALSE));
        BaseDataHisHelper.addHisCurrFilter(filter);

        query = helper.query(selectProperties, new QFilter[]{filter});

        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingData.getPerBankCardIdMap();
        for (DynamicObject perBankCard : query) {
            Long personId = perBankCard.getLong("person.id");

            // Groups cards by person; a person with no cards has no entry, and createUpdateEntity
            // then uses an empty list.
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId, new ArrayList<>(10));
            perBankCardList.add(perBankCard);
            perBankCardIdMap.put(personId, perBankCardList);
        }

        // The maps and set were filled in place; these calls store the same instances back.
        paySettingData.setPerBankCardIdMap(perBankCardIdMap);
        paySettingData.setSalaryFileIdToSalaryFileMap(salaryFileIdToSalaryFileMap);
        paySettingData.setPersonIdSet(personIdSet);
    }

    /**
     * 取当前版本的发放设置，按是否手工更新分别存放，手工更新的优先使用
     */
    private void queryRecentPaySetting(UpdatePaySettingBuild paySettingData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");

        // Limited to the kept salary files and to current history versions.
        QFilter salaryFileFilter = new QFilter("salaryfile", "in", paySettingData.getSalaryFileIdToSalaryFileMap().keySet());
        BaseDataHisHelper.addHisCurrFilter(salaryFileFilter);

        // Loads full objects rather than selected columns; these objects go into the DTOs whose
        // pay settings are saved later.
        DynamicObject[] query = helper.loadDynamicObjectArray(new QFilter[]{salaryFileFilter});

        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingData.getSalaryFileMapPaySetting();
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingData.getSalaryFileMapHandPaySetting();

        // Each setting lands in exactly one map by ismanuallymodify; createUpdateEntity checks the
        // hand map first, so a hand-edited setting takes precedence.
        for (DynamicObject paySetting : query) {
            boolean isManuallyModify = paySetting.getBoolean("ismanuallymodify");
            if (isManuallyModify) {
                // If one salary file has several settings in the same group, the last one in the
                // result is kept.
                salaryFileMapHandPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            } else {
                salaryFileMapPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            }
        }

        paySettingData.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
        paySettingData.setSalaryFileMapHandPaySetting(salaryFileMapHandPaySetting);
    }

    /**
     * Runs three person-keyed queries, each limited to current history, keeping the last row per
     * person, then builds one PersonRangeDTO per salary file; a person missing from a source gets
     * null passed for it.
     */
    public Map<Long, PersonRangeDTO> getPersonFileInfo(UpdatePaySettingBuild paySettingData) {
        Map<Long, DynamicObject> salaryFileMap = paySettingData.getSalaryFileIdToSalaryFileMap();

        Set<Long> personIdSet = paySettingData.getPersonIdSet();

        Map<Long, DynamicObject> empentrelMap = new HashMap<>(16);
        SWCDataServiceHelper empentrelHelper = new SWCDataServiceHelper("hsas_empentrel");
        //拿到得人员劳动关系信息、法人信息
        QFilter filter = new QFilter("person.id",
                "in",
                personIdSet);
        // Each of the three queries needs its own filter with the history condition added again.
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] empentrelObjects = empentrelHelper.query(
                /* select */ "enterprise,laborreltype,laborrelstatus,person.id",
                /* filter */ new QFilter[]{filter});
        for (DynamicObject empentrel : empentrelObjects) {
            Long personId = empentrel.getLong("person.id");
            empentrelMap.put(personId, empentrel);
        }
        Map<Long, DynamicObject> empposorgrelMap = new HashMap<>(16);
        SWCDataServiceHelper empposorgrelHelper = new SWCDataServiceHelper("hsas_empposorgrelhr");
        //拿到得人员行政组织、人员所属公司信息、岗位和职务信息
        filter = new QFilter("person.id", "in", personIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] empposorgrelObjects = empposorgrelHelper.query(
                /* select */ "adminorg,company,position.name,job,person.id,adminorg.name",
                /* filter */ new QFilter[]{filter});
        for (DynamicObject empposorgrel : empposorgrelObjects) {
            Long personId = empposorgrel.getLong("person.id");
            empposorgrelMap.put(personId, empposorgrel);
        }
        Map<Long, DynamicObject> pernontspropMap = new HashMap<>(16);
        SWCDataServiceHelper pernontspropHelper = new SWCDataServiceHelper("hsas_pernontsprop");
        //拿到得人员性别、国籍
        filter = new QFilter("person.id",
                "in",
                personIdSet);
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] pernontspropObjects = pernontspropHelper.query(
                /* select */ "gender,nationality,person.id",
                /* filter */ new QFilter[]{filter});
        for (DynamicObject pernontsprop : pernontspropObjects) {
            Long personId = pernontsprop.getLong("person.id");
            pernontspropMap.put(personId, pernontsprop);
        }

        //组装成DTO
        Map<Long, PersonRangeDTO> personRangeMap = new HashMap<>(16);
        // Keyed by salary file id, so two files of one person get separate DTOs built from the
        // same person rows.
        salaryFileMap.forEach((salaryFileId, salaryFile) -> {
            final Long personId = salaryFile.getLong("person.id");

            PersonRangeDTO personRangeDTO = PaySalarySettingHelper.setPersonRangeInfo(salaryFile, empentrelMap.get(personId), empposorgrelMap.get(personId), pernontspropMap.get(personId));

            personRangeMap.put(salaryFileId, personRangeDTO);
        });
        return personRangeMap;
    }


    /**
     * Returns true when the file must be skipped; status E maps to SALARY_FILE_ABANDON and status
     * B to SALARY_FILE_SUBMIT, each recorded as an error first.
     */
    private boolean salaryFileNotPermValidator(DynamicObject salaryFile) {
        String salaryFileStatus = salaryFile.getString("status");
        if ("E".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_ABANDON);
            return true;
        } else if ("B".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_SUBMIT);
            return true;
        }
        return false;
    }

    /**
     * Builds the error entry from the file number and the person's number and name.
     */
    private void setSalaryFilePermError(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum) {
        String number = salaryFile.getString("number");
        String personNumber = salaryFile.getString("person.number");
        String personName = salaryFile.getString("person.name");

        UpdateErrorResult result = new UpdateErrorResult(number, personName, personNumber);
        result.setErrorReason(errorEnum.getDesc());
        result.setErrorEnum(errorEnum);

        updateErrorResultList.add(result);
    }

    /**
     * Clears all earlier errors, including status and strategy errors, then adds one generic
     * ERROR_ENUM entry per DTO in the audit and save lists; updatePaySettingAuditSaveList adds no
     * entries here.
     */
    private void setUpdateErrorResultList() {
        updateErrorResultList.clear();

        setResultToList(updatePaySettingAuditList);
        setResultToList(updatePaySettingSaveList);
    }

    /**
     * Used for both the audit and the save list despite the parameter name.
     */
    private void setResultToList(List<UpdatePaySettingDTO> updatePaySettingSaveList) {
        updatePaySettingSaveList.forEach(dto -> {

            DynamicObject salaryFile = dto.getSalaryFile();
            String number = salaryFile.getString("number");
            String personNumber = salaryFile.getString("person.number");
            String personName = salaryFile.getString("person.name");

            UpdateErrorResult result = new UpdateErrorResult(number, personName, personNumber);
            result.setErrorReason(UpdatePaySettingErrorEnum.ERROR_ENUM.getDesc());
            result.setErrorEnum(UpdatePaySettingErrorEnum.ERROR_ENUM);

            updateErrorResultList.add(result);
        });
    }

    /**
     * Holder passed through initData's steps; getters return the live collections, which the query
     * methods fill in place, and each setter stores an instance back.
     */
    static class UpdatePaySettingBuild {

        // 人员薪资档案
        private Map<Long, DynamicObject> salaryFileIdToSalaryFileMap;

        // 薪资组、薪资项
        private Map<Long, Set<Long>> payRollGroupAndItemMap;

        // 人员档案相关信息personRangeInfo
        private Set<Long> personIdSet;

        // 匹配的薪资规则数据
        private Map<String, DynamicObject> orgCountryToPayRuleMap;

        // 发放设置
        private Map<Long, DynamicObject> salaryFileMapPaySetting;

        // 手工更新过的发放设置
        private Map<Long, DynamicObject> salaryFileMapHandPaySetting;

        // 人员 - 银行卡信息
        private Map<Long, List<DynamicObject>> perBankCardIdMap;


        /**
         * Every collection starts empty and non-null, so the query methods can add to them without
         * checks.
         */
        public UpdatePaySettingBuild() {
            salaryFileIdToSalaryFileMap = new HashMap<>(16);
            payRollGroupAndItemMap = new HashMap<>(16);
            personIdSet = new HashSet<>(16);
            orgCountryToPayRuleMap = new HashMap<>(16);
            salaryFileMapPaySetting = new HashMap<>(16);
            salaryFileMapHandPaySetting = new HashMap<>(16);
            perBankCardIdMap = new HashMap<>(16);
        }

        private Map<String, DynamicObject> getOrgCountryToPayRuleMap() {
            return orgCountryToPayRuleMap;
        }

        public void setOrgCountryToPayRuleMap(Map<String, DynamicObject> orgCountryToPayRuleMap) {
            this.orgCountryToPayRuleMap = orgCountryToPayRuleMap;
        }

        public Map<Long, DynamicObject> getSalaryFileIdToSalaryFileMap() {
            return salaryFileIdToSalaryFileMap;
        }

        public void setSalaryFileIdToSalaryFileMap(Map<Long, DynamicObject> salaryFileIdToSalaryFileMap) {
            this.salaryFileIdToSalaryFileMap = salaryFileIdToSalaryFileMap;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, DynamicObject> getSalaryFileMapHandPaySetting() {
            return salaryFileMapHandPaySetting;
        }

        public void setSalaryFileMapHandPaySetting(Map<Long, DynamicObject> salaryFileMapHandPaySetting) {
            this.salaryFileMapHandPaySetting = salaryFileMapHandPaySetting;
        }

        public Set<Long> getPersonIdSet() {
            return personIdSet;
        }

        public void setPersonIdSet(Set<Long> personIdSet) {
            this.personIdSet = personIdSet;
        }

        public Map<Long, List<DynamicObject>> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, List<DynamicObject>> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        public Map<Long, Set<Long>> getPayRollGroupAndItemMap() {
            return payRollGroupAndItemMap;
        }

        public void setPayRollGroupAndItemMap(Map<Long, Set<Long>> payRollGroupAndItemMap) {
            this.payRollGroupAndItemMap = payRollGroupAndItemMap;
        }

    }

}
