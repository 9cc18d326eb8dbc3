/*
 * Saves salary files by loading extra fields, registering validators and filling derived fields on
 * each row before the transaction. After the transaction it rewrites the records linked to each
 * file that passed validation. When the "import" option is "1", the rows are split into batches by
 * number. For each batch, status A rows are saved onto their stored files, and status C rows
 * become time versions with person change events. Otherwise only the linked employment and
 * managing-scope records are rebuilt. When the "status" option is C, personal certificate records
 * are also recomputed.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

/**
 * 薪资档案保存
 */
public class SalaryFileSaveOp extends SWCCoreBaseBillOp {

    private static Log log = LogFactory.getLog(SalaryFileSaveOp.class);

    /**
     * Adds these paths, including nested ones such as employee.person and depemp.laborrelrecord,
     * to the fields loaded with each entity, so the validators and the steps below can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("paystatus");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("employee.person");
        fieldKeys.add("person");
        fieldKeys.add("salarycalcstyle.ctrlstrategy");
        fieldKeys.add("useorg");
        fieldKeys.add("employee");
        fieldKeys.add("empposinfo");
        fieldKeys.add("depemp");
        fieldKeys.add("depemp.startdate");
        fieldKeys.add("depemp.enddate");
        fieldKeys.add("depemp.laborrelrecord");
        fieldKeys.add("payrollgroup");
        fieldKeys.add("payrollgroup.firstbsed");
        fieldKeys.add("payrollregion");
        fieldKeys.add("person.personindexid");
        fieldKeys.add("employee.person.personindexid");
        fieldKeys.add("empgroup.bussinessfield");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SalaryFileCommonValidator());
        args.addValidator(new SalaryFileSaveValidator());

        // 状态为C时校验个人证件
        String statusParam = this.getOption().getVariableValue("status", null);
        if (statusParam != null && "C".equals(statusParam)) {
            args.addValidator(new PersonCertValidator());
        }
        // The base class's validators are registered after the salary-file ones above.
        super.onAddValidators(args);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取入参中的操作标识，若标识为校验（validate）则取消所有批处理
        String validate = this.operateOption.getVariables().get("op");
        if (SWCStringUtils.equals("validate", validate)) {
            // Cancelling only flags the operation; the field filling below still runs on every
            // row.
            e.setCancel(true);
        }

        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        for (DynamicObject dataEntity : selectedRows) {
            // Each row's salaryfile field is set to its own primary key, so the file refers to
            // itself.
            dataEntity.set("salaryfile", dataEntity.getPkValue());
            // 姓名
            DynamicObject person = dataEntity.getDynamicObject("person");
            if (person == null) {
                // Person falls back to the employee's person when empty; this must come before the
                // name is copied through person.name on the next line.
                dataEntity.set("person", dataEntity.get("employee.person"));
            }
            dataEntity.set("name", dataEntity.get("person.name"));
            // 劳动关系记录
            dataEntity.set("laborrelrecord", dataEntity.get("depemp.laborrelrecord"));
            // 启用状态，未指定时默认为启用
            if (SWCStringUtils.isEmpty(dataEntity.getString("enable"))) {
                dataEntity.set("enable", "1");
            }
        }
        // 设置薪资档案的任职经历
        SalaryFileHelper.setEmpposinfo(e.getDataEntities());
        // 设置管理范围
        SalaryFileHelper.setManagingScope(e.getDataEntities());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base class handling runs first; the rest works only on rows that passed validation.
        super.endOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        List<DynamicObject> successDys = getSuccessDys(selectedRows);

        String isImport = this.operateOption.getVariables().get("import");
        // In import mode each batch is saved by a separate call, so two rows sharing a number
        // never reach the same save.
        if (SWCStringUtils.equals("1", isImport)) {
            Map<Integer, List<DynamicObject>> batchDyMap = splitSuccessDysByBoid(successDys);
            for (Map.Entry<Integer, List<DynamicObject>> entry : batchDyMap.entrySet()) {
                dealSaveOpForImport(entry.getValue());
            }
        } else {
            dealSaveOpForAddNew(successDys);

            // 状态为C时按人员计算个人证件记录
            String statusParam = this.getOption().getVariableValue("status", null);
            if (statusParam != null && "C".equals(statusParam)) {
                // Person ids are taken from every row passed in, one entry per row, not only from
                // the successful ones.
                List<Long> pIds = Arrays.stream(selectedRows).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());

                PersonCertCommonHelper.calPersonCertByPersonId(pIds);
            }
        }
    }

    /**
     * 从传参中排除校验失败的数据
     * @param selectedRows
     * @return 校验成功的数据集合
     */
    private List<DynamicObject> getSuccessDys(DynamicObject[] selectedRows) {
        // 排除校验失败的数据
        HashSet<Integer> errorIndexs = getOperationResult().getValidateResult().getErrorDataIndexs();

        // 最终数据集合，去重
        List<DynamicObject> successDys = new ArrayList<>(10);

        // A row is kept when its index is not in the error set, and it is skipped if an equal
        // object was already kept. Example: three rows with error indexes {1} keep rows 0 and 2.
        for (int i = 0; i < selectedRows.length; i++) {
            if (!errorIndexs.contains(i)) {
                if (!successDys.contains(selectedRows[i])) {
                    successDys.add(selectedRows[i]);
                }
            }
        }

        return successDys;
    }

    /**
     * 根据编码将数据转换为批次map
     * result key 批次号，value 当前批次数据集合
     * 编码为空的数据统一分配给“0”号批次，
     * 同一编码的第n条数据分配给第n-1号批次
     *
     * @param successDys 排除校验失败的数据
     * @return 批次map
     */
    private Map<Integer, List<DynamicObject>> splitSuccessDysByBoid(List<DynamicObject> successDys) {
        // 最终map
        Map<Integer, List<DynamicObject>> batchDyMap = new HashMap<>(16);
        // 已经处理出的编码与其最后批次号
        Map<String, Integer> numberBatchRls = new HashMap<>(16);
        // Each row's number is looked up in the map of last batch numbers, starting from -1 when
        // unseen. Example: numbers F1, F1, empty, F2 give F1→0, F1→1, empty→0 and F2→0, so the
        // batches are {0: [F1, empty, F2], 1: [F1]}.
        for (DynamicObject dy : successDys
            ) {
            String number = dy.getString("number");
            Integer batch = numberBatchRls.get(number);
            if (batch == null) {
                batch = -1;
            }
            // Rows with an empty number all go to batch 0 and leave the number map unchanged.
            if (StringUtils.isEmpty(number)) {
                batch = 0;
            } else {
                numberBatchRls.put(number, ++batch);
            }
            List<DynamicObject> dys = batchDyMap.get(batch);
            if (dys == null) {
                dys = new ArrayList<>(10);
            }
            dys.add(dy);
            batchDyMap.put(batch, dys);
        }

        return batchDyMap;
    }

    /**
     * 单个新增处理后的逻辑
     *
     * @param successDys 排除校验失败的数据
     */
    private void dealSaveOpForAddNew(List<DynamicObject> successDys) {
        refreshSalaryFileEmpAndScopeForWaitAudit(successDys);
    }

    /**
     * Builds one employment-relation row for every file, and a managing-scope row only for files
     * that have a scope. Both sets then replace the stored rows of these files.
     */
    private void refreshSalaryFileEmpAndScopeForWaitAudit(List<DynamicObject> fileList) {
        List<DynamicObject> manageScopeList = new ArrayList<>(10);
        List<DynamicObject> empposorgrelList = new ArrayList<>(10);
        List<Long> salaryFileIds = new ArrayList<>(10);

        for (DynamicObject dataEntity : fileList) {
            salaryFileIds.add(dataEntity.getLong("id"));

            empposorgrelList.add(getEmpposorgrelObj(dataEntity));

            // 获得授权实体
            DynamicObject manageScope = getManageScopeObj(dataEntity);
            if (manageScope != null) {
                manageScopeList.add(manageScope);
            }
        }

        // Both calls get every file id, so the old scope rows of a file without a managing scope
        // are still deleted.
        saveByOperation("hsas_empposorgrel", salaryFileIds, empposorgrelList);
        saveByOperation("hsas_filemanagingscope", salaryFileIds, manageScopeList);

    }

    /**
     * Deletes every row of the entity whose salaryfile is in the id list, then saves the new rows
     * through the entity's own save operation. With an empty list nothing is deleted, and the save
     * runs on an empty array.
     */
    private void saveByOperation(String entityName, List<Long> salaryFileIds, List<DynamicObject> objList) {
        QFilter filter = new QFilter("salaryfile", "in", salaryFileIds);
        // 先删除
        SWCDataServiceHelper empHelper = new SWCDataServiceHelper(entityName);
        empHelper.deleteByFilter(new QFilter[]{filter});

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");// NOSONAR
        OperationResult operationResult = opImpl.localInvokeOperation("save", objList.toArray(new DynamicObject[objList.size()]), operateOption);
        // A failed save throws, so the surrounding transaction also undoes the delete above.
        log.info("SalaryFileSaveOp " + entityName + " operationResult" + operationResult.isSuccess());
        if (!operationResult.isSuccess()) {
            // The save's message is turned into an exception so the whole operation fails.
            throw new KDException(new ErrorCode("", operationResult.getMessage()));
        }
    }

    private DynamicObject getManageScopeObj(DynamicObject dataEntity) {
        // 兼容框架 Null转成0L设置的数据库
        Long managingscopeId = dataEntity.getLong("managingscope.id");
        if (0L == managingscopeId) {
            managingscopeId = dataEntity.getLong("managingscope");
        }
        // Only a nonzero scope id yields a record; otherwise null is returned and the caller skips
        // it.
        if (0L != managingscopeId) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_filemanagingscope");
            DynamicObject manageScope = serviceHelper.generateEmptyDynamicObject();
            manageScope.set("salaryfile", dataEntity.getLong("id"));
            manageScope.set("managingscope", managingscopeId);

            return manageScope;
        }
        return null;
    }

    /**
     * @param dataEntity
     * 任职经历不需要更新只需要新增
     */
    private DynamicObject getEmpposorgrelObj(DynamicObject dataEntity) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
        DynamicObject empDyobj = serviceHelper.generateEmptyDynamicObject();

        ORM orm = ORM.create();
        // The id is generated before saving, so each relation row is created with its own new id.
        Long newId = orm.genLongId("hsas_empposorgrel");
        empDyobj.set("id", newId);
        empDyobj.set("salaryfile", dataEntity.getLong("id"));
        // empposinfo was filled on the file by SalaryFileHelper.setEmpposinfo before the
        // transaction.
        empDyobj.set("empposinfo", dataEntity.getLong("empposinfo.id"));

        return empDyobj;
    }

    /**
     * 导入后的变更业务表单新增
     *
     * @param selectedRows
     */
    private void dealSaveOpForImport(List<DynamicObject> selectedRows) {
        // Makes two passes over the batch. The first pass collects the status A ids so their
        // stored files load in one call. The second pass builds the save list from status A rows
        // and the version rows from status C rows.
        SWCDataServiceHelper adminHelper = new SWCDataServiceHelper("haos_adminorghr");
        DynamicObject currUser = new SWCDataServiceHelper("bos_user").generateEmptyDynamicObject();
        // An empty user object holding only the current user's id serves as the creator of each
        // version row.
        currUser.set("id", RequestContext.get().getCurrUserId());
        List<DynamicObject> hisDys = new ArrayList<>(10);
        List<DynamicObject> waitSave = new ArrayList<>(10);
        List<Long> waitModifyFileIds = new ArrayList<>(10);
        List<Long> waitChangeFileIds = new ArrayList<>(10);

        for (DynamicObject row : selectedRows) {
            Long id = row.getLong("id");
            String status = row.getString("status");
            // status为A的数据需要从数据库中加载已有档案
            if ("A".equals(status)) {
                waitModifyFileIds.add(id);
            }
        }

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] dbFileDys = fileHelper.loadDynamicObjectArray(waitModifyFileIds.toArray(new Long[waitModifyFileIds.size()]));

        // Stored files are indexed by id so each row can find its counterpart; ids with no stored
        // file are simply absent.
        Map<Long, DynamicObject> dbFileDyMap = Arrays.stream(dbFileDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

        for (DynamicObject row : selectedRows) {
            Long id = row.getLong("id");

            String status = row.getString("status");

            if ("A".equals(status)) {

                DynamicObject adminDy = adminHelper.generateEmptyDynamicObject();
                // adminorg is replaced by an empty object holding just the row's admin org id, so
                // the save refers to the org by id.
                adminDy.set("id", row.getLong("adminorg.id"));
                row.set("adminorg", adminDy);
                DynamicObject dbFile = dbFileDyMap.get(id);
                // With no stored file the imported row itself is saved. Otherwise the helper
                // copies the row onto the stored file using the listed keys, and the stored object
                // is saved instead.
                if (dbFile == null) {
                    waitSave.add(row);
                } else {
                    Set<String> keySet = new HashSet<>(2);
                    keySet.add("employee");
                    keySet.add("boid");
                    keySet.add("status");
                    keySet.add("sourcevid");
                    keySet.add("creator");
                    keySet.add("createtime");
                    SWCHisBaseDataHelper.transferDynamicObject(row, dbFile, keySet, null);
                    waitSave.add(dbFile);
                }
            }

            // A status C row is copied into a new empty object of the same entity type. It is
            // marked C, points to the file through boid, and gets the current user and time,
            // becoming a version row.
            if ("C".equals(status)) {
                // 如果 status为C,执行时点记录功能
                waitChangeFileIds.add(row.getLong("id"));
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(row.getDataEntityType().getName());
                DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
                SWCHisBaseDataHelper.transferDynamicObject(row, hisDyn, null, null);

                hisDyn.set("status", "C");
                hisDyn.set("boid", row.getLong("id"));
                hisDyn.set("creator", currUser);
                hisDyn.set("createtime", new Date());

                hisDys.add(hisDyn);
            }
        }

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // Only status A rows are in this save; if there are none, it runs on an empty array.
        OperationResult operationResult = opImpl.localInvokeOperation("save", waitSave.toArray(new DynamicObject[waitSave.size()]), operateOption);

        if (operationResult == null) {
            return;
        }

        log.info("dealSaveOpForImport   operationResult.isSuccess= {0}", operationResult.isSuccess());
        log.info("dealSaveOpForImport   operationResult.getMessage= {0}", operationResult.getMessage());

        StringBuilder sb = new StringBuilder();
        // All error and validation messages are joined with ';'. For example, messages a and b
        // become "a;b".
        for (IOperateInfo operateInfo : operationResult.getAllErrorOrValidateInfo()) {
            if (sb.length() >= 1) {
                sb.append(';');
            }
            sb.append(operateInfo.getMessage());
        }
        log.info("dealSaveOpForImport   operationResult.sb.toString= {0}", sb.toString());

        if (operationResult == null) {
            throw new KDException(new ErrorCode("", "Batch save error."));
        } else if (!operationResult.isSuccess() && sb.length() >= 1) {
            throw new KDException(new ErrorCode("", sb.toString()));
        } else if (!operationResult.isSuccess()) {
            throw new KDException(new ErrorCode("", operationResult.getMessage()));
        }

        // 刷新薪资档案登记数据
        refreshSalaryFileEmpAndScopeForWaitAudit(waitSave);

        // Without status C rows the work ends after the status A refresh.
        if (hisDys.size() == 0) {
            return;
        }

        // 保存时态数据
        HisResponse<VersionChangeRespData> res = BaseDataHisHelper.saveTimeVersion(hisDys.toArray(new DynamicObject[hisDys.size()]), true);

        // Version save errors are logged and stop event creation.
        log.info("dealSaveOpForImport   saveTimeVersion getErrorMessage={0}", res.getErrorMessage());
        if (!StringUtils.isEmpty(res.getErrorMessage())) {
            throw new KDException(new ErrorCode("", res.getErrorMessage()));
        }

        // 创建任务产生人事事件
        SalaryFileServiceHelper.genPersonChangeForSalaryFile(hisDys);
        // 刷新变更档案的登记数据
        SWCSalaryFileServiceHelper.refreshSalaryFileEmpAndScope(waitChangeFileIds, false);

        // 按人员计算个人证件记录
        List<Long> pIds = hisDys.stream().map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

}
