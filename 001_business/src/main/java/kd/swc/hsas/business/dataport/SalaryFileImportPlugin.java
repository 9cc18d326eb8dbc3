/*
 * Validates and completes payroll-file rows during a person-data import before they are saved.
 * setDataBaseSelectProp widens the columns loaded for related entities so that the nested paths
 * read later, such as "depemp.startdate" or "salarycalcstyle.ctrlstrategy", carry values.
 * afterAssembleData first runs a few batch queries for the whole row list: existing files,
 * abandoned and submitted numbers, primary posts, each employee's files, and the organizations
 * allowed to use each payroll method. It then walks the rows, filling defaults, checking
 * permissions, and reporting row errors through PersonImportLogger. A row whose number matches a
 * stored file with unchanged key fields gets the stored identity copied in, which turns the insert
 * into an update. The nested ImportPermHelper turns a bit mask of failed permission checks into a
 * localized list of field names.
 */
package kd.swc.hsas.business.dataport;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.SWCI18NParam;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 发薪档案引入插件
 * </p>
 */
public class SalaryFileImportPlugin implements IPersonImportPlugin {

    /**
     * 权限辅助类
     *
     */
    static class ImportPermHelper{

        /**
         * Maps each permission bit index (0 to 5) to the field label shown in the error text. Its
         * size (6) also sets the width that returnNoPerm pads the binary string to, so a new
         * permission needs both a new constant and a new entry here.
         */
        private static Map<Integer,SWCI18NParam> map = new HashMap<>(16);

        /**
         * Each flag is 1 shifted left by the index of its label in map. OR-ing flags records
         * several failed checks in one int, for example EMP_GROUP_PERM | EMP_POS_INFO = 33.
         */
        public static final int EMP_GROUP_PERM = 1;

        public static final int ADMIN_ORG_PERM = 1<<1;

        public static final int ORG_PERM = 1<<2;

        public static final int PAY_PROLL_GROUP = 1<<3;

        public static final int PAY_PROLL_REGION = 1<<4;

        public static final int EMP_POS_INFO = 1<<5;

        private ImportPermHelper(){}

        static{
            // These locals only give names to the map keys; each one equals the shift count of the
            // matching flag constant above.
            int empGroupPermIndex = 0;
            int adminOrgPermIndex = 1;
            int orgPermIndex = 2;
            int payRollGroupPermIndex = 3;
            int payRollRegionPermIndex = 4;
            int empPosPermIndex = 5;
            map.put(empGroupPermIndex,new SWCI18NParam("“计薪人员组”、","ImportPermHelper_0","swc-hsas-business"));
            map.put(adminOrgPermIndex,new SWCI18NParam("“挂靠行政组织”、","ImportPermHelper_1","swc-hsas-business"));
            map.put(orgPermIndex,new SWCI18NParam("“算发薪管理组织”、","ImportPermHelper_2","swc-hsas-business"));
            map.put(payRollGroupPermIndex,new SWCI18NParam("“薪资核算组”、","ImportPermHelper_3","swc-hsas-business"));
            map.put(payRollRegionPermIndex,new SWCI18NParam("“发薪管理属地”、","ImportPermHelper_4","swc-hsas-business"));
            map.put(empPosPermIndex,new SWCI18NParam("“主要岗位”、","ImportPermHelper_5","swc-hsas-business"));
        }

        /**
         * 将权限值转为二进制
         * 返回没有权限的类别
         * @param perm 权限值
         * @return
         */
        public static List<Integer> returnNoPerm(int perm){
            // Turns the mask into the list of set bit positions, lowest first. Example: 34 is
            // "100010"; scanning from the right finds bits 1 and 5, so the result is [1, 5], which
            // means the attached admin org and the primary post failed.
            String binAryStr = Integer.toBinaryString(perm);
            //位数缺少量
            int lackedBit = map.size() - binAryStr.length();
            StringBuilder sb = new StringBuilder();
            while(lackedBit-- > 0){
                sb.append('0');
            }
            //缺少的位置补0
            sb.append(binAryStr);
            char[] binAryChar = sb.toString().toCharArray();
            List<Integer> res = new ArrayList<>();
            int maxIndex = binAryChar.length-1;
            // Walking from the last character means position maxIndex - i is the bit weight. That
            // is why the indices line up with the map keys.
            for(int i = maxIndex; i >= 0; i--){
                if(binAryChar[i] == '1'){
                    res.add(maxIndex-i);
                }
            }
            return res;
        }

        /**
         * 得到占位符提示
         * @param list
         * @return
         */
        public static String getPlaceHolderTips(List<Integer> list){
            // Each label ends with the "、" separator, so after joining, deleteCharAt drops only
            // the final separator. The list must be non-empty, because deleteCharAt(-1) would
            // throw; validatePerm only calls this when a check failed.
            StringBuilder placeHolderTips = new StringBuilder();
            for (Integer index : list) {
                placeHolderTips.append(map.get(index).loadKDString());
            }
            return placeHolderTips.deleteCharAt(placeHolderTips.length()-1).toString();
        }
    }

    public static final Log logger = LogFactory.getLog(SalaryFileImportPlugin.class);


    /**
     * Separator between the four ids in the uniqueness key built by getUniqueFieldsKey.
     */
    private final static char UNDER_LINE = '_';
    private final static String QUESTION_MARK = "?";

    private final static String FUSEORGID = "fuseorgid";

    private final static String FDATAID = "fdataid";

    /**
     * The %s is replaced with one "?" per id by getQuerySql. The ids are then bound as parameters
     * by getQueryParam in the same order.
     */
    private static String QUERY_SQL = "select t.fdataid,t.fuseorgid from t_hsas_salarycalcstyle_u t where t.fdataid in ( %s )";

    /**
     * The largest number of payroll-method ids sent in one IN clause by getUseableSalaryCalsList.
     */
    private final static int QUERY_BATCH_COUNT = 100;

    @Override
    public void setDataBaseSelectProp(String entityId, Set<String> selectProps) {
        logger.info("setDataBaseSelectProp...entityId={}", entityId);
        switch (entityId) {
            case "hbss_empgroup": // 计薪人员组
                selectProps.add("bussinessfield");
                break;
            case "hsas_payrollgrp":
                /*
                 * 1、国家地区，2、币别三、首次算薪期间类型，四，创建组织，五，算薪主体
                 */
                selectProps.add("paysubject");// 算薪主体
                selectProps.add("createorg");
                selectProps.add("country");// 国家/地区
                selectProps.add("currency.id");// 币别
                selectProps.add("firstbsed");// 首次算薪日期
                break;
            case "hsas_person":
                selectProps.add("empposinfo.adminorg.id");
                break;
            case "hsas_employee":
                // "person" here is what afterAssembleData copies into the file through the path
                // "employee.person".
                selectProps.add("empnumber");
                selectProps.add("person");// 计薪人员
                break;
            case "hsas_salarycalcstyle":
                // getCondition reads country, countrytype and ctrlstrategy. afterAssembleData
                // copies salarycalstyle into the file's paystatus.
                selectProps.add("country");// 国家/地区
                selectProps.add("countrytype") ;//算薪方式类型
                selectProps.add("ctrlstrategy");// 指定任职组织使用策略


                selectProps.add("salarycalstyle");// 算薪方式来源
                break;
            case "hsas_depemp":// 任职经历
                // orgteam feeds the admin-org fallback, the escrow flag and the primary-post
                // permission check. startdate is the default effective date, and employee.id is
                // compared in validateEmpOwner.
                selectProps.add("orgteam");// 行政组织
                selectProps.add("orgteam.name");// 行政组织名称
                selectProps.add("dutyworkroles.name");// 岗位名称
                selectProps.add("isprimary");// 是否主要岗位
                selectProps.add("otclassify.number");// oa分部
                selectProps.add("employee.id");
                selectProps.add("cmpemp.number");// 员工标识
                selectProps.add("postype.name");// 任职类型
                selectProps.add("startdate");// 岗位开始日期
                selectProps.add("enddate");// 岗位结束日期
                selectProps.add("sysenddate");// 系统结束日期
                selectProps.add("laborrelrecord");// 劳动关系档案

                logger.info("setDataBaseSelectProp...{}", selectProps.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAssembleData(Map<String, Object> data, Map<String, Object> fillData,
            PersonImportLogger importLogger, List<ImportRowInfo> rowInfos) {
        // 获取权限
        //是否超管
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(Long.parseLong(RequestContext.get().getUserId()));

        // Holds the business units the user may use. hasBosOrgPermission checks each row's
        // "org.id" against it.
        HasPermOrgResult hasPermOrgResult = SalaryFilePermissionHelper.getBusinessUnitPermissionResult();

        // The keys used here ("adminOrg", "empGroup", "payRollGroup", "country") are read back by
        // name in validatePerm, so both places must change together.
        Map<String, Set<Long>> userPermissionMap = new HashMap<>(4);

        // All four sets are fetched for the same permission item. A null set counts as no
        // restriction in the matching has* check, while an empty set rejects every row.
        Set<Long> importPermissionOrgIds = SalaryFilePermissionHelper.getOrgIdsByPermissionId("47156aff000000ac");
        Set<Long> importPermissionEmpGroupIds = SalaryFilePermissionHelper.getEmpGroupIdsByPermissionId("47156aff000000ac");
        Set<Long> payRollGroupIdsByPermissionId = SalaryFilePermissionHelper.getPayRollGroupIdsByPermissionId("47156aff000000ac");
        Set<Long> countrySetByPermItem = SalaryFilePermissionHelper.getCountrySetByPermItem("47156aff000000ac");

        userPermissionMap.put("adminOrg",importPermissionOrgIds);
        userPermissionMap.put("empGroup",importPermissionEmpGroupIds);
        userPermissionMap.put("payRollGroup",payRollGroupIdsByPermissionId);
        userPermissionMap.put("country",countrySetByPermItem);

        // The lookups below are done once for all rows, so the per-row loop only reads from
        // in-memory maps and sets.
        DynamicObject[] salaryFileArray = querySalaryFile(rowInfos);
        Set<String> abandonSalaryFile = getAbandonSalaryFileByIds(rowInfos);
        // Submitted numbers are taken from the already loaded current files, so this step runs no
        // query of its own.
        Set<String> submitSalaryFile = getSubmitSalaryFileByIds(salaryFileArray);

        // Map<计薪人员_算发薪管理组织_薪资核算组_发薪管理属地, List<DynamicObject>>
        Map<String, List<DynamicObject>> personFileMap = getSalaryFileKeyMap(salaryFileArray);
        // Map<number,DynamicObject>
        Map<String, DynamicObject> salaryFileNumberMap = getSalaryFileNumberMap(salaryFileArray);

        // Holds primary posts only for employees whose row left the employment record blank.
        Map<Long, DynamicObject> empPosInfoMap = getEmpPosInfoMap(rowInfos);

        // Unlike salaryFileArray, this covers every historical version that is not abandoned.
        // validateEmpPos uses it to find records already tied to another file.
        Map<Long, List<DynamicObject>> userSalaryFileMap = getUserSalaryFileMap(rowInfos);

        // Maps each payroll method id to the set of organizations allowed to use it.
        Map<Long, Set<Long>> useableSalaryCalsList = getUseableSalaryCalsList(rowInfos);

        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            DynamicObject salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            // The order matters. The employment record is filled first because setAdminOrg falls
            // back to its orgteam, and the permission checks read both "adminorg.id" and
            // "depemp.orgteam.id".
            setEmpPosInfo(empPosInfoMap,importLogger, rowInfo);
            setAdminOrg(salaryFileDyobj);

            // 设置发薪状态
            salaryFileDyobj.set("paystatus", salaryFileDyobj.getString("salarycalcstyle.salarycalstyle"));

            boolean isPass = true;
            // validatePerm has already logged the error for a rejected row.
            if(!isSuperUser){
                 isPass = validatePerm(hasPermOrgResult,userPermissionMap,salaryFileDyobj, rowInfo, importLogger);
            }

            // A row that fails permissions skips all the later defaults and checks, so only the
            // permission error is reported for it.
            if (isPass == false) {
                continue;
            }
            // The effective date must be defaulted before validateBred compares it with the expiry
            // date.
            setBsedDate(salaryFileDyobj);
            // 0、判断引入的档案是否是已废弃的，在系统里，status=E 已作废
            validateSalaryFileIsAbandon(abandonSalaryFile, importLogger, rowInfo);
            // 0-1、判断引入的档案是否是已提交的，在系统里，status=B
            validateSalaryFileIsSubmit(submitSalaryFile, importLogger, rowInfo);
            // 0-2 、挂靠行政组织与任职经历的行政组织不一致时，标记为托管发薪
            String orgNEmpGrpAdminOrgId = salaryFileDyobj.getString("adminorg.id");
            // 获取任职经历的行政组织
            String personAdminOrgId = salaryFileDyobj.getString("depemp.orgteam.id");
            //设置计薪人员
            salaryFileDyobj.set("person",salaryFileDyobj.get("employee.person"));
            // Example: the attached admin org resolves to 100 while the employment record's org is
            // 200, so the file is flagged as an escrow staff member. Equal ids, including two
            // blanks, leave the flag untouched.
            if (!SWCStringUtils.equals(personAdminOrgId, orgNEmpGrpAdminOrgId)) {
                salaryFileDyobj.set("isescrowstaff", Boolean.TRUE);
            }
            // 1、判断人员和任职经历是否匹配
            validateEmpOwner(salaryFileDyobj, importLogger, rowInfo);
            // Runs after validateEmpOwner so that both a mismatched owner and a reused employment
            // record can be reported for the same row.
            validateEmpPos(salaryFileDyobj, importLogger, rowInfo, userSalaryFileMap);
            // 2、判断唯一性
            DynamicObject personDBFile = validateUniqueFields(salaryFileDyobj, rowInfo, importLogger, personFileMap,salaryFileNumberMap);
            // 3、判断算发薪方式使用组织合理性
            validateSalaryCountry(salaryFileDyobj, rowInfo, importLogger,useableSalaryCalsList);

            // 4、生效日期早于失效日期
            validateBred(salaryFileDyobj, rowInfo, importLogger);
            // 如果存在旧的发薪档案数据时，修改dy内的数据
            if (personDBFile != null) {
                // 将旧的值设置到新的dy中去，完成修改操作
                dyobjs.put("hsas_salaryfile", personDBFile);
            }

        }
    }


    /**
     * 按权限项查询用户有权限的计薪人员组
     * @param permissionId 权限项ID
     * @return
     */
    private Set<Long> queryEmpGroupIdsByPermissionId(String permissionId) {
        long userId = RequestContext.get().getCurrUserId();
        DimValueResult dimValueResult = SWCPermissionServiceHelper.getDimValueResult(userId,
            "/UHMBBGZQ65X", "hsas_salaryfile", permissionId,"empgroup");
        Set<String> dimValueIds = dimValueResult.getDimValueIds();
        // 此时处理一下，若用户无对计薪人员组的权限，则直接返回空
        if(dimValueIds == null || dimValueIds.isEmpty()){
            return new HashSet<>(16);
        }
        return dimValueIds.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
    }

    /**
     * 设置生效日期： 生效日期没有值的时候，需要取对应人员任职经历中的"开始日期" 的日期
     *
     * @param salaryFileDyobj
     */
    private void setBsedDate(DynamicObject salaryFileDyobj) {

        // An explicit effective date from the sheet is kept. If the employment record is also
        // missing or has no start date, bsed stays null and validateBred skips its check.
        Date date = salaryFileDyobj.getDate("bsed");
        if (date != null) {// 不为空，不处理
            return;
        }
        // 获取任职经历的开始日期
        Date empPosStartDate = salaryFileDyobj.getDate("depemp.startdate");
        salaryFileDyobj.set("bsed", empPosStartDate);

    }

    /**
     * 设置挂靠行政组织时，如果挂靠行政组织为空，则取该员工任职经历下的行政组织
     *
     * @param salaryFileDyobj
     */
    private void setAdminOrg(DynamicObject salaryFileDyobj) {

        // Only the number is tested, so a row that names an admin org by number keeps it as given.
        String adminOrgNumber = salaryFileDyobj.getString("adminorg.number");
        if (SWCStringUtils.isNotEmpty(adminOrgNumber)) {
            return;
        }
        // If setEmpPosInfo found no primary post either, this sets adminorg to null.
        DynamicObject empPosInfoAdminOrg = salaryFileDyobj.getDynamicObject("depemp.orgteam");
        salaryFileDyobj.set("adminorg", empPosInfoAdminOrg);

    }

    /**
     * 查询已提交档案的number
     *
     * @param salaryFileArray
     * @return
     */
    private Set<String> getSubmitSalaryFileByIds(DynamicObject[] salaryFileArray) {
        // Returns an empty set rather than null, so the callers' contains calls need no null
        // check.
        Set<String> numberSet = new HashSet<>(16);
        if (salaryFileArray == null) {
            return numberSet;
        }

        for (DynamicObject salaryFile : salaryFileArray) {
            // 状态为已提交
            if ("B".equals(salaryFile.getString("status"))) {
                numberSet.add(salaryFile.getString("number"));
            }
        }

        return numberSet;

    }

    /**
     * 校验关联任职经历是否已被该人员的其他薪资档案使用
     * @param salaryFileDyobj
     * @param importLogger
     * @param rowInfo
     * @param userSalaryFileMap 计薪人员id与其薪资档案列表的映射
     */
    private void validateEmpPos(DynamicObject salaryFileDyobj, PersonImportLogger importLogger, ImportRowInfo rowInfo,Map<Long,List<DynamicObject>> userSalaryFileMap) {

        // Example: the employee has files F1 (record 7) and F2 (record 9). A row updating F1 with
        // record 9 fails because F2 uses it, while the same row with record 7 passes because the
        // file's own entry is skipped.
        long employeeId = salaryFileDyobj.getLong("employee.id");
        List<DynamicObject> empPosList = userSalaryFileMap.get(employeeId);
        if(empPosList == null || empPosList.isEmpty()){
            return;
        }
        String salaryNumber = salaryFileDyobj.getString("number");

        Map<Long,String> salaryFileNumberMap = new HashMap<>(16);
        for (int i = 0; i < empPosList.size(); i++) {
            DynamicObject tempSalary = empPosList.get(i);
            Long depempId = tempSalary.getLong("depemp.id");
            String tempSalaryNumber = tempSalary.getString("number");
            // A new row has no number; equalsIgnoreCase(null) is false, so every existing file of
            // the employee counts as another file.
            if(!tempSalaryNumber.equalsIgnoreCase(salaryNumber)){//如果不相等，则存入
                salaryFileNumberMap.put(depempId,tempSalaryNumber);
            }
        }
        Long newEmpPosId = salaryFileDyobj.getLong("depemp.id");
        // If two other files share one employment record id, the map keeps the last number read.
        // The row is rejected either way.
        String newSalaryNumber = salaryFileNumberMap.get(newEmpPosId);
        if(newSalaryNumber != null){
            importLogger.putRowError(rowInfo.getRowIndex(),
                    MessageFormat.format(ResManager.loadKDString("该关联任职经历已用于创建薪资档案“{0}”，不可再创建","SalaryFileImportPlugin_17","swc-hsas-business", new Object[0]),newSalaryNumber));
        }
    }

    /**
     * 薪资档案增加校验：所填写的算发薪方式的使用组织和国家/地区与档案不一致
     * @param salaryFileDyobj
     * @param rowInfo
     * @param importLogger
     */
    private void validateSalaryCountry(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo,
        PersonImportLogger importLogger,Map<Long,Set<Long>> useableSalaryCalsList) {
        // A blank or unresolved payroll method is not an instance of DynamicObject, so the row
        // passes this check without an error.
        Object salaryStyleObj = salaryFileDyobj.get("salarycalcstyle");
        if(!(salaryStyleObj instanceof DynamicObject)){
            return;
        }
        DynamicObject salaryStyle = (DynamicObject)salaryStyleObj;
        boolean condition = getCondition(salaryStyle, useableSalaryCalsList,salaryFileDyobj);
        if (!condition) {
            importLogger.putRowError(rowInfo.getRowIndex(), ResManager.loadKDString(
                "所填写的算发薪方式的使用组织和国家/地区与档案不一致，请重新填写", "SalaryFileImportPlugin_19", "swc-hsas-business", new Object[0]));
        }

    }


    /**
     * 判断数据是否符合要求
     *
     * @param salaryStyle 算发薪方式
     * @param useableSalaryCalsList 算发薪方式id与可使用组织的映射
     * @param dynamicObject 发薪档案
     * @return 如果符合校验要求，返回true
     */
    private boolean getCondition(DynamicObject salaryStyle, Map<Long,Set<Long>> useableSalaryCalsList,DynamicObject dynamicObject) {

        // The checks run in a fixed order: the region against the country for country-type methods
        // first, then the strategy "5" bypass, then the allowed-organization lookup.
        if (salaryStyle == null) {
            return true;
        }

        //发薪管理属地
        long payRollRegionId = dynamicObject.getLong("payrollregion.id");
        //算发薪方式id
        long key = dynamicObject.getLong("salarycalcstyle.id");

        //算发薪方式类型:0-国家/地区
        String countryType = salaryStyle.getString("countrytype");
        //国家/地区
        long countryId = salaryStyle.getLong("country.id");
        //发薪管理组织
        long orgId =dynamicObject.getLong("org.id");

        // Keyed by the file's "salarycalcstyle.id", which is the same method as salaryStyle.
        Set<Long> useableSalarySet = useableSalaryCalsList.get(key);

        // Example: a method with countrytype "0" and country 86 used on a file whose payroll
        // region is 1 fails here, even when ctrlstrategy is "5".
        if(payRollRegionId != countryId && "0".equals(countryType)){
            return false;
        }
        String controlStrategy = salaryStyle.getString("ctrlstrategy");
        // Strategy "5" accepts the method for any payroll management org, so the usage table is
        // not consulted.
        if("5".equals(controlStrategy))return true;
        // A method with no rows in the usage table has a null set and is rejected.
        if (useableSalarySet != null && useableSalarySet.contains(orgId)){
           return true;
        }else{
            return false;
        }
    }

    /**
     * 批量查询符合条件的算发薪方式
     * @param rowInfos
     */
    private Map<Long,Set<Long>> getUseableSalaryCalsList(List<ImportRowInfo> rowInfos) {
        //返回结果
        Map<Long,Set<Long>> result  = new HashMap<>(16);
        // The empty-list return also keeps the do-while below from running with no ids.
        if (rowInfos == null || rowInfos.size() < 1) {
            return result;
        }
        //算发薪方式的id
        List<Long> tempIds = new ArrayList<>(10);

        for (int i = 0; i < rowInfos.size(); i++) {
            ImportRowInfo rowInfo  = rowInfos.get(i);
            DynamicObject salaryFileDyobj = rowInfo.getDyobjs().get("hsas_salaryfile");
            tempIds.add(salaryFileDyobj.getLong("salarycalcstyle.id"));
        }
        //去重处理
        List<Long> styleIds = tempIds.stream().distinct().collect(Collectors.toList());
        // Example: 250 distinct ids run three queries, for [0,100), [100,200) and [200,250). The
        // do-while always runs at least once, which is safe because the list holds one id per row
        // and the row list is not empty.
        int j = 0, size = styleIds.size();
        do {
            List<Long> subList = styleIds.subList(j, (j + QUERY_BATCH_COUNT > size ? size : j + QUERY_BATCH_COUNT));
            SWCDbUtil.query(DBRoute.of("swc"), getQuerySql(subList), getQueryParam(subList),
                new ResultSetHandler<Map<Long,Set<Long>>>() {
                    @Override
                    public Map<Long,Set<Long>> handle(ResultSet resultSet) throws Exception {
                        // The handler writes straight into the shared result map, so rows from
                        // every batch merge. The handler's return value is not read.
                        while (resultSet.next()) {
                            Long salaryCalFormulaId = resultSet.getLong(FDATAID);//算发薪方式的id
                            Long orgId = resultSet.getLong(FUSEORGID);//组织id
                            Set<Long> orgIds = result.get(salaryCalFormulaId);
                            if(orgIds == null){//当这个key没有set集合，则新增一个
                                orgIds = new HashSet<>(16);
                                result.put(salaryCalFormulaId,orgIds);
                            }
                            //往集合里面添加数据
                            orgIds.add(orgId);
                        }
                        return result;
                    }
                });
            // The step matches the slice width, so no id is skipped or queried twice.
            j += QUERY_BATCH_COUNT;
        } while (j < size);


        return result;
    }

    private Long[] getQueryParam(List<Long> subList) {
        return subList.toArray(new Long[0]);
    }

    private String getQuerySql(List<Long> subList) {
        // Builds one placeholder per id, for example "?,?,?" for three ids, which keeps the values
        // out of the SQL text.
        String conditionSql = subList.stream().map(item -> QUESTION_MARK).collect(Collectors.joining(","));
        return String.format(QUERY_SQL,conditionSql);
    }

    /**
     * 员工和任职经历匹配时校验：任职经历必须是该计薪人员的
     *
     * @param salaryFileDyobj
     * @param importLogger
     * @param rowInfo
     */
    private void validateEmpOwner(DynamicObject salaryFileDyobj, PersonImportLogger importLogger, ImportRowInfo rowInfo) {
        // 任职经历的人员
        long empPersonId = salaryFileDyobj.getLong("depemp.employee.id");
        // 计薪人员
        long salaryFileEmployeeId = salaryFileDyobj.getLong("employee.id");
        // The record's employee is compared with the file's employee by id. A record defaulted
        // from the primary-post query was looked up by this same employee, so it matches.
        if (empPersonId != salaryFileEmployeeId) {
            logger.info("所填写的计薪人员不存在该任职经历，请重新填写。empPersonId={},salaryFileEmployeeId={}", empPersonId, salaryFileEmployeeId);
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("所填写的计薪人员不存在该关联任职经历，请重新填写", "SalaryFileImportPlugin_12", "swc-hsas-business", new Object[0]));

        }
    }

    /***
     * 查出有效的发薪档案，不包括已废弃(E)的
     *
     * @param rowInfos
     * @return Map<计薪人员id,List<DynamicObject>>
     */
    private Map<Long, List<DynamicObject>> getUserSalaryFileMap(List<ImportRowInfo> rowInfos) {
        // These are the same ids as querySalaryFile, one per row that has a salary file.
        Set<Long> personIds = getSalaryPersonIds(rowInfos);

        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "in", personIds);
        // The version filter takes historical versions as well as the current one. It is attached
        // to personFilter, so it applies together with the status filters.
        BaseDataHisHelper.addHisVerFilter(personFilter);
        QFilter satusFilter = new QFilter("salaryfile.status", "!=", "E");
        QFilter notAbandonFilter = new QFilter("datastatus", "!=", "-2");
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryfile");
        DynamicObject[] salaryFileArray =
            salaryFileDataServiceHelper.query(selectProperties, new QFilter[] {personFilter, notAbandonFilter, satusFilter});
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        // The query has already run by this point, so an empty row list still costs one lookup
        // with an empty id set.
        if (rowInfos == null || salaryFileArray.length < 1) {
            return result;
        }
        for (int i = 0; i < salaryFileArray.length; i++) {
            DynamicObject tempData = salaryFileArray[i];
            long employeeId = tempData.getLong("employee.id");
            // Groups the files by employee, and validateEmpPos then looks up the row's employee in
            // this map.
            List<DynamicObject> list = result.get(employeeId);
            if (null == list) {
                list = new ArrayList<>();
                result.put(employeeId, list);
            }
            list.add(tempData);
        }
        return result;
    }

    /**
     * 档案未填写任职经历时，取该计薪人员的主要任职经历
     *
     * @param empPosInfoMap
     * @param importLogger
     * @param rowInfo
     */
    private void setEmpPosInfo(Map<Long, DynamicObject> empPosInfoMap, PersonImportLogger importLogger,
                               ImportRowInfo rowInfo) {

        // 获取档案消息
        DynamicObject salaryFileDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        // A record given in the sheet always wins. Only a blank record is replaced with the
        // primary post.
        DynamicObject depemp = salaryFileDyobj.getDynamicObject("depemp");

        // 任职经历不为空，不需要设置
        if (depemp != null) {
            return;
        }
        // 获得该员工的主任职经历
        DynamicObject empposinfo = empPosInfoMap.get(salaryFileDyobj.getLong("employee.id"));
        // Without a primary post the row is marked as failed. Later steps still run on it, with
        // depemp left null.
        if (null == empposinfo) {
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("所填写的计薪人员不存在主要岗位", "SalaryFileImportPlugin_9","swc-hsas-business", new Object[0]));
            return;
        }
        // This stores the queried record object. It was loaded with only the columns named in
        // getEmpPosInfoMap.
        salaryFileDyobj.set("depemp", empposinfo);

    }

    /**
     * 判断引入的档案是否是已废弃的，在系统里，status=E 已作废
     *
     * @param abandonSalaryFile
     * @param importLogger
     * @param rowInfo
     */
    private void validateSalaryFileIsAbandon(Set<String> abandonSalaryFile, PersonImportLogger importLogger,
        ImportRowInfo rowInfo) {
        // Rows without a number are new files and cannot match an abandoned one.
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        String number = entityDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number)) {
            return;
        }
        if (abandonSalaryFile.contains(number)) {
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("该档案已废弃，不能引入", "SalaryFileImportPlugin_8","swc-hsas-business", new Object[0]));
            return;
        }

    }

    /**
     * 判断引入的档案是否是已提交的，在系统里，status=B
     *
     * @param submitSalaryFile
     * @param importLogger
     * @param rowInfo
     */
    private void validateSalaryFileIsSubmit(Set<String> submitSalaryFile, PersonImportLogger importLogger,
        ImportRowInfo rowInfo) {
        // Rows without a number are new and are never rejected by this check.
        DynamicObject entityDyobj = rowInfo.getEntityDyobj("hsas_salaryfile");
        String number = entityDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number)) {
            return;
        }
        if (submitSalaryFile.contains(number)) {
            importLogger.putRowError(rowInfo.getRowIndex(),
                ResManager.loadKDString("该档案已提交，不能修改。", "SalaryFileImportPlugin_16", "swc-hsas-business", new Object[0]));
            return;
        }

    }

    /***
     * 查出已废弃档案的编号
     *
     * @param rowInfos
     * @return 已废弃档案的number集合
     */
    private Set<String> getAbandonSalaryFileByIds(List<ImportRowInfo> rowInfos) {
        // Every row's number is collected, including the null of new rows. Only the status filter
        // decides what is returned.
        Set<String> numberSet = new HashSet<>(16);
        for (ImportRowInfo rowInfo : rowInfos) {
            DynamicObject salaryFileObj = rowInfo.getEntityDyobj("hsas_salaryfile");
            // 新建时，number为空
            String tempNumber = salaryFileObj.getString("number");
            numberSet.add(tempNumber);
        }
        // 通过编号查询档案信息
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        // "E" is the abandoned status, and only numbers of files in that status come back.
        QFilter abandonFilter = new QFilter("status", "=", "E");
        SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] query = salaryFileOrm.query(new QFilter[] {numberFilter, abandonFilter});
        Set<String> resultSet = new HashSet<>(16);
        if (query == null || query.length < 1) {
            return resultSet;
        }

        for (int i = 0; i < query.length; i++) {
            DynamicObject dynamicObject = query[i];
            resultSet.add(dynamicObject.getString("number"));
        }
        return resultSet;
    }

    /*
     * 批量查出未填写任职经历的计薪人员的主要任职经历
     */
    private Map<Long, DynamicObject> getEmpPosInfoMap(List<ImportRowInfo> rowInfos) {

        // Only employees whose row has no employment record are queried, because setEmpPosInfo
        // uses this map for those rows only.
        Set<Long> employeeIds = new HashSet<>();
        for (int i = 0; i < rowInfos.size(); i++) {
            DynamicObject data = rowInfos.get(i).getEntityDyobj("hsas_salaryfile");
            DynamicObject empPosInfo = data.getDynamicObject("depemp");
            if (null == empPosInfo) {
                employeeIds.add(data.getLong("employee.id"));
            }
        }
        // The query sorts by employee and then by end date descending. That makes the first record
        // per employee the primary post with the latest end date.
        SWCDataServiceHelper empPosOrgOrm = new SWCDataServiceHelper("hsas_depemp");
        // 计薪人员
        QFilter employeeQfilter = new QFilter("employee", "in", employeeIds);

        // 员工的主要岗位
        employeeQfilter.and("isprimary", "=", Boolean.TRUE);
        // 是否是当前版本
        BaseDataHisHelper.addHisCurrFilter(employeeQfilter);
        // 查询任职经历，按结束日期倒序
        DynamicObject[] empPosOrgs = empPosOrgOrm.query(
            "employee.id, orgteam.name, dutyworkroles.name, otclassify.number, cmpemp.number,isprimary"
                + ", postype.name, startdate, enddate, sysenddate, assignno, laborrelrecord",
            new QFilter[] {employeeQfilter}, "employee,enddate desc");
        // An empty query result gives an empty map, so setEmpPosInfo logs the missing primary post
        // error.
        Map<Long, DynamicObject> empMap = new HashMap<>(16);
        if (null == employeeIds || empPosOrgs.length < 1) {
            return empMap;
        }
        // Example: primary posts ending on the last day of two different years; the later one
        // comes first in the sort and is the one kept.
        for (int i = 0; i < empPosOrgs.length; i++) {
            DynamicObject tempEmp = empPosOrgs[i];
            long empId = tempEmp.getLong("employee.id");
            if (!empMap.containsKey(empId)) {
                empMap.put(empId, tempEmp);
            }
        }
        return empMap;
    }

    /**
     * 将salaryFile按照number存取
     *
     * @param salaryFileArray
     * @return
     */
    private Map<String, DynamicObject> getSalaryFileNumberMap(DynamicObject[] salaryFileArray) {
        // If two current files share a number, the one read later replaces the earlier one.
        Map<String, DynamicObject> salaryFileNumberMap = new HashMap<>(16);
        for (DynamicObject dy : salaryFileArray) {
            salaryFileNumberMap.put(dy.getString("number"), dy);
        }

        return salaryFileNumberMap;
    }

    /***
     * 查询计薪人员对应的当前版本中未废弃的档案数据
     *
     * @param rowInfos
     * @return
     */
    private DynamicObject[] querySalaryFile(List<ImportRowInfo> rowInfos) {
        // Loads full objects, not selected columns, because a matching object supplies the id,
        // boid, status, creator and create time that validateUniqueFields copies onto a row.
        Set<Long> personIds = getSalaryPersonIds(rowInfos);

        SWCDataServiceHelper salaryFileDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter personFilter = new QFilter("employee.id", "in", personIds);
        // 排除已废弃的
        QFilter notAbandonFilter = new QFilter("status", "!=", "E");
        // 只取当前版本
        BaseDataHisHelper.addHisCurrFilter(personFilter);

        // The current-version filter is attached to personFilter, so only current, non-abandoned
        // versions come back.
        DynamicObject[] salaryFileArray =
            salaryFileDataServiceHelper.loadDynamicObjectArray(new QFilter[] {personFilter, notAbandonFilter});
        logger.info("querySalaryFile, salaryFileDataServiceHelper.loadDynamicObjectArray...{}", personIds.toString());
        return salaryFileArray;
    }

    /**
     * 查询到的相关的salaryfiles按照计薪人员、薪资核算组、算发薪管理组织、发薪管理属地构造key,形成key-value对的map集合
     *
     * @param salaryFileArray
     * @return
     */
    private Map<String, List<DynamicObject>> getSalaryFileKeyMap(DynamicObject[] salaryFileArray) {
        // Several stored files can share a key, so each key maps to a list. validateUniqueFields
        // only checks whether the list is non-empty.
        Map<String, List<DynamicObject>> personFileMap = new HashMap<>(16);
        String key = null;
        List<DynamicObject> files = null;
        for (DynamicObject dy : salaryFileArray) {
            key = getUniqueFieldsKey(dy);
            files = personFileMap.get(key);
            if (files == null) {
                files = new ArrayList<>(10);
                personFileMap.put(key, files);
            }
            files.add(dy);
        }
        return personFileMap;
    }

    /**
     * 获得计薪人员Id列表
     * @param rowInfos
     * @return
     */
    private Set<Long> getSalaryPersonIds(List<ImportRowInfo> rowInfos) {
        // Rows without a dyobjs map or without a salary file object are skipped, not treated as
        // errors.
        Set<Long> personIds = new HashSet<>(16);
        Map<String, DynamicObject> dyobjs = null;
        DynamicObject salaryFileDyobj = null;
        Long personId = null;

        for (ImportRowInfo rowInfo : rowInfos) {

            dyobjs = rowInfo.getDyobjs();
            if (dyobjs == null) {
                continue;
            }

            salaryFileDyobj = dyobjs.get("hsas_salaryfile");
            if (salaryFileDyobj == null) {
                continue;
            }

            // 计薪人员
            personId = salaryFileDyobj.getLong("employee.id");

            personIds.add(personId);

        }
        return personIds;
    }

    /**
     * 构造计薪人员、算发薪管理组织、发薪管理属地、薪资核算组的关键字
     *
     * @param salaryFileDyobj
     * @return
     */
    private String getUniqueFieldsKey(DynamicObject salaryFileDyobj) {
        // Example: employee 11, org 22, payroll group 33, region 44 give "11_22_33_44". The fields
        // are joined in this order, which differs from the order in the error messages, so stored
        // and imported keys match only because both go through this method.
        String personId = salaryFileDyobj.getString("employee.id");

        // 发薪管理组织
        String orgId = salaryFileDyobj.getString("org.id");

        // 薪资核算组
        String payRollGroupId = salaryFileDyobj.getString("payrollgroup.id");

        // 发薪管理属地
        String payRollRegionId = salaryFileDyobj.getString("payrollregion.id");

        StringBuilder sb = new StringBuilder();
        sb.append(personId).append(UNDER_LINE).append(orgId).append(UNDER_LINE).append(payRollGroupId).append(UNDER_LINE)
            .append(payRollRegionId);
        return String.valueOf(sb);
    }

    /**
     * 判断字段是否有对应的权限,判断用户是否有对应的权限
     * @param hasPermOrgResult
     * @param resultMap userPermissionMap map
     * @param salaryFileDyobj
     * @param rowInfo
     * @param importLogger
     * @return 通过校验为true
     */
    private boolean validatePerm(HasPermOrgResult hasPermOrgResult, Map<String, Set<Long>> resultMap, DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {

        // Each set may be null, which the matching has* check treats as unrestricted.
        Set<Long> importPermissionOrgIds = resultMap.get("adminOrg");
        Set<Long> importPermissionEmpGroupIds = resultMap.get("empGroup");
        Set<Long> payRollGroupIdsByPermissionId = resultMap.get("payRollGroup");
        Set<Long> countrySetByPermItem = resultMap.get("country");

        int permValue = getPermValue(hasPermOrgResult, importPermissionOrgIds, importPermissionEmpGroupIds, payRollGroupIdsByPermissionId, countrySetByPermItem, salaryFileDyobj);
        // An empty list means every check passed.
        List<Integer> perm = ImportPermHelper.returnNoPerm(permValue);
        if(!perm.isEmpty()){
            // With, for example, [1, 5] the placeholder becomes the admin org and primary post
            // labels joined by "、".
            String noPermTips = String.format(ResManager.loadKDString("您没有%s的权限,不能引入档案,请联系管理员","SalaryFileImportPlugin_1","swc-hsas-business",new Object[0]),ImportPermHelper.getPlaceHolderTips(perm));
            importLogger.putRowError(rowInfo.getRowIndex(),noPermTips);
        }
        // The error is logged here, and the caller only uses the boolean to skip the rest of the
        // row.
        return perm.isEmpty();
    }

    /**
     * 获得权限
     * @param hasPermOrgResult
     * @param importPermissionOrgIds
     * @param importPermissionEmpGroupIds
     * @param payRollGroupIdsByPermissionId
     * @param countryPermissionId
     * @param salaryFileDyobj
     * @return
     */
    private int getPermValue(HasPermOrgResult hasPermOrgResult, Set<Long> importPermissionOrgIds, Set<Long> importPermissionEmpGroupIds, Set<Long> payRollGroupIdsByPermissionId,Set<Long> countryPermissionId ,DynamicObject salaryFileDyobj) {
        // All six checks always run, so one message can list every missing permission at once.
        int defaultPermValue = 0;
        if(!hasOrgPermission(importPermissionOrgIds, salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.ADMIN_ORG_PERM;
        }
        if(!hasBosOrgPermission(hasPermOrgResult, salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.ORG_PERM;
        }
        if(!hasEmpGroupPermission(importPermissionEmpGroupIds, salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.EMP_GROUP_PERM;
        }
        if(!hasPayRollGroupPermission(payRollGroupIdsByPermissionId, salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.PAY_PROLL_GROUP;
        }
        // The primary-post check reuses the admin-org id set, but tests "depemp.orgteam.id"
        // against it instead of "adminorg.id".
        if(!hasEmpPosInfoPermission(importPermissionOrgIds, salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.EMP_POS_INFO;
        }
        if(!hasPayRollRegionPermission(countryPermissionId,salaryFileDyobj)){
            defaultPermValue |= ImportPermHelper.PAY_PROLL_REGION;
        }
        return defaultPermValue;
    }

    /**
     * 判断发薪管理属地
     * @param countryPermissionId
     * @param salaryFileDyobj
     * @return
     */
    private boolean hasPayRollRegionPermission(Set<Long> countryPermissionId, DynamicObject salaryFileDyobj) {
        // Payroll region ids are matched against the country set of the permission item.
        if(countryPermissionId == null){
            return true;
        }
        long adminOrgId = salaryFileDyobj.getLong("payrollregion.id");
        return countryPermissionId.contains(adminOrgId);
    }

    /**
     * 判断任职经历中的行政组织权限
     * @param importPermissionOrgIds
     * @param salaryFileDyobj
     * @return
     */
    private boolean hasEmpPosInfoPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        // A row whose employment record is still empty reads its org id as 0 here, and the result
        // depends on whether 0 is in the set.
        if(importPermissionOrgIds == null){
            return true;
        }
        long adminOrgId = salaryFileDyobj.getLong("depemp.orgteam.id");
        return importPermissionOrgIds.contains(adminOrgId);
    }

    /**
     * 判断人员的行政组织权限
     * @param importPermissionOrgIds
     * @param salaryFileDyobj
     * @return
     */
    private boolean hasPersonOrgPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {
        if(importPermissionOrgIds == null){
            return true;
        }
        long personAdminOrgId = salaryFileDyobj.getLong("person.empposinfo.adminorg.id");
        return personAdminOrgId == 0L || importPermissionOrgIds.contains(personAdminOrgId);
    }

    private boolean hasOrgPermission(Set<Long> importPermissionOrgIds, DynamicObject salaryFileDyobj) {

            // A null set means unrestricted. Otherwise the attached admin org, which may have been
            // defaulted by setAdminOrg, must be in the set.
            if(importPermissionOrgIds == null){
                 return true;
            }
            Long adminOrgId = salaryFileDyobj.getLong("adminorg.id");
            return importPermissionOrgIds.contains(adminOrgId);
    }

    /**
     * 算发薪管理组织权限
     * @param hasPermOrgResult
     * @param salaryFileDyobj
     * @return
     */
    private boolean hasBosOrgPermission(HasPermOrgResult hasPermOrgResult, DynamicObject salaryFileDyobj) {
        // Without a result object every row passes. Otherwise the row's payroll management org
        // must be in the permitted list.
        if(hasPermOrgResult == null){
            return true;
        }
        List<Long> bosPermOrgIds = hasPermOrgResult.getHasPermOrgs();
        long orgId = salaryFileDyobj.getLong("org.id");
        return bosPermOrgIds.contains(orgId);

    }

    private boolean hasEmpGroupPermission(Set<Long> importPermissionEmpGroupIds, DynamicObject salaryFileDyobj) {
        // Null means unrestricted. Otherwise the row's payroll employee group must be one of the
        // permitted ids.
        if(importPermissionEmpGroupIds == null){
            return true;
        }
        Long empGroupId = salaryFileDyobj.getLong("empgroup.id");
        return importPermissionEmpGroupIds.contains(empGroupId);
    }

    private boolean hasPayRollGroupPermission(Set<Long> importPermissionPayRollGroupIds, DynamicObject salaryFileDyobj) {
        // Null means unrestricted. Otherwise the row's payroll group id must be in the permitted
        // set.
        if(importPermissionPayRollGroupIds == null){
            return true;
        }
        Long empGroupId = salaryFileDyobj.getLong("payrollgroup.id");
        return importPermissionPayRollGroupIds.contains(empGroupId);
    }


    /**
     * 生效日期必须早于失效日期
     * @param salaryFileDyobj
     * @param rowInfo
     * @param importLogger
     */
    private void validateBred(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo, PersonImportLogger importLogger) {
        // By this point bsed may have been defaulted from the employment record's start date by
        // setBsedDate.
        Date bsed = salaryFileDyobj.getDate("bsed");//生效日期
        Date bsled = salaryFileDyobj.getDate("bsled");//失效日期

        String number = salaryFileDyobj.getString("number");
        if (SWCStringUtils.isEmpty(number)) {
            number = "";
        }

        // The check only runs when both dates are present, for new and existing files. Example: equal
        // bsed and bsled fail the strict "day before" test.
        if (bsed != null && bsled != null) {
            if (!SWCDateTimeUtils.dayBefore(bsed, bsled)) {
                importLogger.putRowError(rowInfo.getRowIndex(), String
                    .format(ResManager.loadKDString("生效日期必须早于失效日期", "SalaryFileImportPlugin_4", "swc-hsas-business", new Object[0]), number));
            }
        }
    }

    /**
     * 已存在重复的档案，则只能选择一个场景：1、若操作为全新时，判断档案合理性
     * 2、若操作为更新时，要求上传的数据中将“算个税”字段勾选为否，否则报错：更新已有薪资档案数据时，不允许同时更新人员个税档案
     *
     * @param salaryFileDyobj
     * @param importLogger
     * @param rowInfo
     * @param salaryFileNumberMap<String,   DynamicObject>
     * @return
     */
    private DynamicObject validateUniqueFields(DynamicObject salaryFileDyobj, ImportRowInfo rowInfo,
        PersonImportLogger importLogger, Map<String, List<DynamicObject>> personFileMap,
        Map<String, DynamicObject> salaryFileNumberMap) {
        // Rows are matched to stored files only by number, taken from the current, non-abandoned
        // files of the rows' employees.
        String number = salaryFileDyobj.getString("number");

        DynamicObject personDBFile = salaryFileNumberMap.get(number);
        // 上传Excel各行数据的Key集
        String excelUniquekey = getUniqueFieldsKey(salaryFileDyobj);
        List<DynamicObject> personFiles = personFileMap.get(excelUniquekey);
        // 已存在重复的档案，则只能选择一个场景：1、若操作为全新时，判断档案合理性 2、若操作为更新时，要求上传的数据中将“算个税”字段勾选为否，否则报错：更新已有薪资档案数据时，不允许同时更新人员个税档案
        if (personDBFile != null) {
            // 判断dy相应的Key是存在数据库中的Key是否相等，如果相等，则在赋值条件下覆盖dy中对应的值

            // 数据库中查询到的Key集
            String dbUniquekey = getUniqueFieldsKey(personDBFile);

            // 说明是修改档案的请求，附加信息后比较是否能覆盖信息,并提醒用户需修改的信息
            boolean isEqual = dbUniquekey.equals(excelUniquekey);
            // 若Key不相等则报错（唯一性字段不可修改）
            if (isEqual) {
                // 只能修改 "计算个税"
                boolean addtaxfile = salaryFileDyobj.getBoolean("addtaxfilecheckbox");
                // An update that also asks to create the tax file is rejected. Null is returned,
                // so afterAssembleData keeps the row as it is.
                if (addtaxfile) {
                    importLogger.putRowError(rowInfo.getRowIndex(), String.format(ResManager.loadKDString(
                            "更新已有薪资档案数据时，不允许同时更新人员个税档案", "SalaryFileImportPlugin_7", "swc-hsas-business", new Object[0]),

                        number));
                    return null;

                }

                // 用旧的档案覆盖新的档案数据
                salaryFileDyobj.set("id", personDBFile.get("id"));
                // Copying the stored id, boid and status makes the row save as the existing file.
                // Status is taken from the stored file because abandoned files are already
                // excluded and submitted ones are rejected elsewhere.
                salaryFileDyobj.set("boid", personDBFile.get("boid"));
                salaryFileDyobj.set("status", personDBFile.get("status"));

                // 默认保留原值
                // 创建人
                salaryFileDyobj.set("creator", personDBFile.get("creator"));
                // 创建时间
                salaryFileDyobj.set("createtime", personDBFile.get("createtime"));

                // 返回选取的档案旧数据对应的dy
                return salaryFileDyobj;

            } else {
                // A changed key field is an error. The method then returns null, and the duplicate
                // check below is skipped because personDBFile is not null.
                importLogger.putRowError(rowInfo.getRowIndex(),
                    ResManager.loadKDString("发薪档案的“计薪人员”、“算发薪管理组织”、“发薪管理属地”、“薪资核算组”字段不能修改", "SalaryFileImportPlugin_6","swc-hsas-business",
                        new Object[0]));
            }

        }
        // 新增档案时，已存在相同唯一键的档案则报错
        if (personDBFile == null) {
            // 相同的，存在的话，则报错提示
            if (personFiles != null && personFiles.size() >= 1) {
                // A row with a new or unknown number whose key matches any stored current file is
                // treated as a duplicate insert.
                importLogger.putRowError(rowInfo.getRowIndex(), String.format(getConflictShowMessage(excelUniquekey), number));
            }
        }
        return null;

    }

    /**
     * The key argument is not part of the text, so the message is the same for every conflict.
     */
    private String getConflictShowMessage(String excelUniquekey) {
        return ResManager.loadKDString("已存在相同“计薪人员”、“薪资核算组”、“算发薪管理组织”、“发薪管理属地”的档案，不能重复新增",
                "SalaryFileImportPlugin_10", "swc-hsas-business", new Object[0]);
    }


    /**
     * 针对挂靠行政组织的使用状态进行校验
     *
     * @param dp
     * @param dyobj
     * @param basedataDyObj
     * @param rowIndex
     * @param importLogger
     * @return
     */
    @Override
    public boolean fillBasedataWithSpecialUseStatus(DynamicProperty dp, DynamicObject dyobj,
        DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {

        // Handles only the "adminorg" field and returns true for it whether the value was accepted
        // or rejected. Every other field returns false.
        String fieldId = dp.getName();
        boolean isBreak = false;
        switch (fieldId) {

            case "adminorg":
                isBreak = true;
                // The org is stored only when its "enable" value is "1". Otherwise the field stays
                // unset and the row gets an error naming the field.
                if (SWCStringUtils.equals(basedataDyObj.getString("enable"), "1")) {
                    dyobj.set(fieldId, basedataDyObj);
                } else {
                    importLogger.putRowError(rowIndex,
                        String.format(
                            ResManager.loadKDString("基础资料(%s)业务状态≠已启用", "PersonImportPlugin_2",
                                "swc-hsas-business", new Object[0]),
                            dp.getDisplayName()));
                }
                break;
            default:
                break;
        }
        return isBreak;

    }
}
