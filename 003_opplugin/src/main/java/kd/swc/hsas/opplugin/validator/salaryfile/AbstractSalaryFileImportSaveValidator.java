/*
 * Checks imported rows that point at a salary file. For each row it confirms the file exists, that
 * its status is not E or B, that the current user has permission on it, and that the row's
 * description is at most 255 characters. initialize loads money-type salary items keyed by number,
 * plus the user's permitted orgs, employee groups, payroll groups and countries. verifyPermOrgs
 * reads that state, so initialize must run first. It also fills three per-batch lookup maps for
 * subclasses. Each failed check adds its own fatal message, so one row can collect several.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public abstract class AbstractSalaryFileImportSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(AbstractSalaryFileImportSaveValidator.class);

    /**
     * Used as the datatype.id filter in initSalaryItemMap, so only salary items of this data type
     * end up in salaryItemMap.
     */
    protected static final Long MONEY_TYPE_ID = 1020L;
    protected static final int MAX_LENGTH = 13;
    protected static final String YEARTYPE = "0";
    protected static final String PAYTYPE = "1";
    protected static final String SALARYFILE = "salaryfile";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String SALARYITEM = "salaryitem";
    protected static final String ORGID = "org.id";
    protected static final String ADMINORGID = "adminorg.id";
    protected static final String EMPGROUPID = "empgroup.id";
    protected static final String PAYROLLGROUPID = "payrollgroup.id";
    protected static final String DESCRIPTION = "description";
    /**
     * These three sets start empty and are replaced in initialize. If a helper returns null,
     * verifyPermOrgs skips that check. An empty set instead rejects every row for a user without
     * all-org permission.
     */
    protected Set<Long> importPermissionEmpGroupIdList = new HashSet<>();
    protected Set<Long> payRollGroupIdsByPermissionIdList = new HashSet<>();
    protected Set<Long> countrySetByPermItemList = new HashSet<>();


    @Override
    public void initialize() {

        // Loaded once per validator initialization and then shared by every row of the batch.
        this.salaryItemMap = this.initSalaryItemMap();
        // 授权数据权限
        this.hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", getEntityKey());

        long userId = RequestContext.get().getCurrUserId();

        importPermissionEmpGroupIdList = SWCPermissionServiceHelper.getEmpgrpSetByPermItem( userId //CurrUserId
                , "/UHMBBGZQ65X" // appId
                , "hsas_salaryfile" // entity
                , "4730fc9f000003ae" // PermItem
        );

        // The payroll group set and the country set are both derived from the same permission item
        // id.
        payRollGroupIdsByPermissionIdList = SalaryFilePermissionHelper
                .getPayRollGroupIdsByPermissionId("4715a0df000000ac");

        countrySetByPermItemList = SalaryFilePermissionHelper
                .getCountrySetByPermItem("4715a0df000000ac");

    }

    /**
     * 校验权限
     */
    protected void verifyPermOrgs(ExtendedDataEntity[] dataEntities) {
        // Recreated on each call, so the maps hold only the rows of the current batch.
        payrollGroupIdSet = new HashSet<>(16);
        payrollGroupIdMap = new HashMap<>(16);
        fileNumberPersonIdMap = new HashMap<>(16);

        // If this returns null, every row of a user without all-org permission fails the data-rule
        // check further down.
        List<QFilter> resultFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                "hsas_salaryfile",
                "4730fc9f000003ae");
        // Ids of the batch's salary files that satisfy the data rules.
        Set<Long> dataRuleFileIds = new HashSet<>(16);
        // The data-rule query runs only for users without all-org permission. It is a single query
        // for the whole batch, not one per row.
        if (resultFilter != null && hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            Set<Long> fileIds = new HashSet<>(16);
            for (ExtendedDataEntity entity : dataEntities) {
                DynamicObject fileDyObj = entity.getDataEntity().getDynamicObject(SALARYFILE);
                if (fileDyObj != null) {
                    fileIds.add(fileDyObj.getLong("id"));
                }
            }
            // The id filter is added to a copy, so resultFilter keeps the filters exactly as
            // returned.
            List<QFilter> fileFilters = new ArrayList<>(resultFilter);
            fileFilters.add(new QFilter("id", "in", fileIds));
            DynamicObject[] ruleFiles = new SWCDataServiceHelper("hsas_salaryfile").query("id",
                    fileFilters.toArray(new QFilter[0]));
            for (DynamicObject ruleFile : ruleFiles) {
                dataRuleFileIds.add(ruleFile.getLong("id"));
            }
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject salaryFileDyObj = dataEntity.getDynamicObject(SALARYFILE);
            if (salaryFileDyObj == null) {
                String errorMsg = ResManager.loadKDString("薪酬档案不存在", "AbstractSalaryFileImportSaveValidator_0", "swc-hsas-opplugin", new Object[0]);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            } else {
                String salaryFileStatus = salaryFileDyObj.getString("status");
                String salaryFileNumber = salaryFileDyObj.getString("number");
                // Status E or B adds an error, but processing continues. The permission checks
                // still run, so the row may collect more messages.
                if ("E".equals(salaryFileStatus)) {
                    String errorMsg = ResManager.loadKDString("档案已废弃，无法引入薪资发放设置。", "AbstractSalaryFileImportSaveValidator_7", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                } else if ("B".equals(salaryFileStatus)) {
                    String errorMsg = ResManager.loadKDString("档案已提交，无法引入薪资发放设置。", "AbstractSalaryFileImportSaveValidator_8", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }

                long orgId = salaryFileDyObj.getLong("org.id");
                salaryFileDyObj.getLong("adminorg.id");
                long empGroupId = salaryFileDyObj.getLong("empgroup.id");
                long countryId = salaryFileDyObj.getLong("payrollregion.id");
                Long payRollGroupId = salaryFileDyObj.getLong("payrollgroup.id");

                // This continue skips the rest of this row, so the row is not added to the lookup
                // maps.
                if (null == hasPermOrgResult) {
                    String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    continue;
                }

                // Users with all-org permission skip all five checks below. Each failing check
                // adds the same message, so a row can receive it up to five times.
                boolean isAllUser = hasPermOrgResult.hasAllOrgPerm();
                if (!isAllUser) {
                    if (resultFilter == null || !dataRuleFileIds.contains(salaryFileDyObj.getLong("id"))) {
                        String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (importPermissionEmpGroupIdList != null) {
                        boolean contains = importPermissionEmpGroupIdList.contains(// EmployeegroupID
                                empGroupId);
                        if (!contains) {
                            String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    if (hasPermOrgs == null) {
                        hasPermOrgs = new ArrayList<>();
                    }
                    // A null org list is treated as empty, which means every org id fails this
                    // check.
                    Set<Long> hasPermOrgSets = new HashSet<>(hasPermOrgs);
                    if (!hasPermOrgSets.contains(orgId)) {
                        String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    if (countrySetByPermItemList != null) {
                        boolean contains = countrySetByPermItemList.contains(// countryId
                                countryId);
                        if (!contains) {
                            String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                    if (payRollGroupIdsByPermissionIdList != null) {
                        boolean contains = payRollGroupIdsByPermissionIdList.contains(// payRollGroupId
                                payRollGroupId);
                        if (!contains) {
                            String errorMsg = ResManager.loadKDString("当前用户无该薪酬档案的权限，请确认后再导入", "AbstractSalaryFileImportSaveValidator_2", "swc-hsas-opplugin", new Object[0]);
                            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                        }
                    }
                }
                // Any row that has a file and a non-null hasPermOrgResult reaches this point, even
                // if errors were added above. Rows with the same person id overwrite each other.
                // For example, person 7 on files A then B leaves 7 mapped to B.
                Long payrollgroupId = salaryFileDyObj.getLong(PAYROLLGROUPID);
                Long personId = salaryFileDyObj.getLong("person.id");
                payrollGroupIdSet.add(payrollgroupId);
                payrollGroupIdMap.put(salaryFileNumber, payrollgroupId);
                fileNumberPersonIdMap.put(personId, salaryFileNumber);

                String description = dataEntity.getString("description");
                // The limit counts Java chars: 255 passes and 256 fails. A null or empty
                // description is not checked.
                if (SWCStringUtils.isNotEmpty(description) && description.length() > 255) {
                    String errorMsg = ResManager.loadKDString("备注的内容不能超过255个字", "AbstractSalaryFileImportSaveValidator_3", "swc-hsas-opplugin", new Object[0]);
                    this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 初始化薪酬项目
     */
    private Map<String, DynamicObject> initSalaryItemMap() {
        // When several items share a number, only the first one returned by the query is kept,
        // because containsKey blocks later entries.
        Map<String, DynamicObject> salaryItemResultMap = new HashMap<>();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        // Only items whose data type id is MONEY_TYPE_ID and whose status is C are loaded.
        QFilter filter = new QFilter("datatype.id", "=", MONEY_TYPE_ID);
        filter.and("status", "=", "C");
        // Items must match both the data type and status C. Besides number, only the payout,
        // fixed, enable and status fields are loaded for later checks.
        DynamicObject[] personals = helper.query(
                "number" + ",ispayoutitem,isfixeditem,enable,status",
                new QFilter[]{filter});
        for (DynamicObject dynamicObject : personals) {
            String salaryfileid = dynamicObject.getString("number");
            if (!salaryItemResultMap.containsKey(salaryfileid)) {
                salaryItemResultMap.put(salaryfileid, dynamicObject);
            }
        }
        return salaryItemResultMap;
    }

    /**
     * These fields are filled in initialize and verifyPermOrgs, then read by subclasses after
     * verifyPermOrgs has run.
     */
    protected Map<String, DynamicObject> salaryItemMap;
    protected HasPermOrgResult hasPermOrgResult;
    protected Set<Long> payrollGroupIdSet;
    protected Map<String, Long> payrollGroupIdMap;
    protected Map<Long, String> fileNumberPersonIdMap;
}
