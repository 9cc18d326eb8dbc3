/*
 * Validates rows that link a salary file to work roles. Each entry row carries a workrole, pay
 * start and end dates, and a main-role flag. validate first fills blank pay end dates with the
 * helper's max date and gathers the file ids and non-zero role ids. It then loads the existing
 * links for those roles and runs validateSave, which covers date order, the file's first effective
 * date and overlap with other files. Last, it checks that main roles do not end before the latest
 * end date of the file's matching versions. The filling step runs before the checks, so a blank
 * end date is always compared as the max date.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 校验保存
 */
public class EmpPosOrgRelSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // An empty batch adds no errors and runs no queries.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        Set<Long> depEmpIds = new HashSet<>(dataEntities.length);

        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);

        for (ExtendedDataEntity datas : dataEntities) {
            DynamicObject dataEntity = datas.getDataEntity();
            // This writes the max date into the entry itself, so the filled value stays on the
            // entity being saved as well as being used in the checks below.
            processEntryEntity(dataEntity);
            salaryFileIds.add(dataEntity.getLong("salaryfile.id"));
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject entry : dynamicObjectCollection) {
                long workRoleId = entry.getLong("workrole.id");
                // A role id of 0 means no role was chosen. Such entries are not used to look up
                // existing links.
                if (workRoleId == 0) {
                    continue;
                }
                depEmpIds.add(workRoleId);
            }
        }

//        获取岗位已有的关联信息
        List<DynamicObject> empPosOrgRelByDepEmps = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByDepEmpId(depEmpIds);

//        按岗位分组的日期信息
        Map<Long, List<Map<String, Object>>> workRoleDateMap = SalaryFileEmpPosOrgRelHelper.getEmpDepDateMap(empPosOrgRelByDepEmps, depEmpIds);

//        校验保存
        validateSave(dataEntities, workRoleDateMap);

//        校验主要岗位的算薪结束日期不早于薪资档案版本的结束日期
        Map<String, Date> salaryDepempMaxBsled = getSalaryDepempMaxBsled(salaryFileIds);
        // null means no salary file version matched the query, so the main-role check is skipped
        // entirely.
        if (salaryDepempMaxBsled == null) {
            return;
        }
        validatePayEndData(dataEntities, salaryDepempMaxBsled);
    }

    //分录未填算薪结束日期时，视为最大日期
    private void processEntryEntity(DynamicObject dataEntity) {
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        for (DynamicObject dynamicObject : entryEntity) {
            Date payEndDate = dynamicObject.getDate("payenddate");
            if (payEndDate == null) {
                dynamicObject.set("payenddate", SalaryFileEmpPosOrgRelHelper.getMaxDate());
            }
        }

    }

    /**
     * For each entry flagged as main role, looks up the latest bsled stored under the same file
     * and role key. If the entry's pay end date is strictly earlier, a fatal error is added. An
     * end date equal to bsled passes.
     */
    private void validatePayEndData(ExtendedDataEntity[] dataEntities, Map<String, Date> salaryDepempMaxBsled) {
        if (dataEntities == null || dataEntities.length == 0 || CollectionUtils.isEmpty(salaryDepempMaxBsled)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long salaryFileId = data.getLong("salaryfile.id");
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }

            //主要岗位的算薪结束日期不能早于档案版本的结束日期
            for (DynamicObject entry : dynamicObjectCollection) {
                boolean isMainWorkRole = entry.getBoolean("ismainworkrole");
                if (!isMainWorkRole) {
                    continue;
                }
                long workRoleId = entry.getLong("workrole.id");

                String workRoleNumber = entry.getString("workrole.number");
                Date payEndDate = entry.getDate("payenddate");
                String key = getKey(salaryFileId, workRoleId);
                Date date = salaryDepempMaxBsled.get(key);
                // No matching version, or a version without bsled, means there is nothing to
                // compare, so the entry passes.
                if (date == null) {
                    continue;
                }

                if (payEndDate == null) {
                    continue;
                }
                if (payEndDate.before(date)) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}: 所选择的数据为薪资档案基础信息的主要岗位，在{1}前为正常算薪，不允许结束。", "EmpPosOrgRelSaveValidator_6", "swc-hsas-opplugin", new Object[]{workRoleNumber, SWCDateTimeUtils.formatDate(date)}));
                }
            }

        }

    }

    /**
     * Builds the shared key format, for example file 10 and role 20 give "10#20".
     * getSalaryDepempMaxBsled builds keys from the version's boid and depemp id, so those must
     * match the row's salaryfile.id and workrole.id.
     */
    private String getKey(long salaryFileId, long workRoleId) {
        return salaryFileId + "#" + workRoleId;
    }

    /**
     * Queries the versions of the given files whose datastatus is 0, 1 or 2 and whose paystatus is
     * 1, and keeps the latest bsled for each file and depemp pair. For example, two versions of
     * one file and depemp ending on the 10th and the 20th of a month leave the 20th.
     */
    private Map<String, Date> getSalaryDepempMaxBsled(Set<Long> salaryFileIds) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("boid", "in", salaryFileIds);

        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1", "2"});
        QFilter payStatus = new QFilter("paystatus", "=", '1');
        DynamicObject[] querySalaryFiles = swcDataServiceHelper.
                query("id,number,depemp,bsed,bsled,boid"
                        , new QFilter[]{salaryFileFilter, dataStatusFilter, payStatus});
        if (querySalaryFiles == null || querySalaryFiles.length == 0) {
            return null;
        }

        Map<String, Date> result = new HashMap<>(16);

        for (DynamicObject querySalaryFile : querySalaryFiles) {
            long depEmpId = querySalaryFile.getLong("depemp.id");
            long salaryFileBoId = querySalaryFile.getLong("boid");
            // Versions without a depemp or boid cannot form a key, so they are dropped.
            if (depEmpId == 0 || salaryFileBoId == 0) {
                continue;
            }

            String key = getKey(salaryFileBoId, depEmpId);

            Date bsled = querySalaryFile.getDate("bsled");
            Date lastBsled = result.get(key);

            // A null bsled never replaces a value. An equal later bsled also leaves the earlier
            // one in place, because after is strict.
            if (bsled != null && (lastBsled == null || bsled.after(lastBsled))) {
                result.put(key, bsled);
            }
        }
        return result;
    }


    /**
     * 校验保存
     */
    private void validateSave(ExtendedDataEntity[] dataEntities, Map<Long, List<Map<String, Object>>> workRoleDateMap) {
        // Only the exact option value "false" turns off validateDate. A missing variable gives
        // null, which keeps the checks on. The overlap check runs regardless of this option.
        OperateOption option = this.getOption();
        RefObject<String> ref = new RefObject<>();
        option.tryGetVariableValue("isValidate", ref);
        Boolean isValidate = !"false".equals(ref.getValue());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (isValidate) {
                    validateDate(dataEntity, dynamicObject);
                }
                // If a role has no existing links, get returns null and validateOverlapDate
                // returns at once.
                validateOverlapDate(dataEntity, dynamicObject, workRoleDateMap.get(dynamicObject.getLong("workrole.id")));

            }
        }

    }

    /**
     * 校验重复的日期
     *
     * @param maps       workRoleDateMap的内容
     */
    private void validateOverlapDate(ExtendedDataEntity dataEntity, DynamicObject object, List<Map<String, Object>> maps) {
        // Compares one entry's pay range against the existing links of the same role. Each
        // conflicting link held by a different salary file adds a fatal message.
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }
        DynamicObject data = dataEntity.getDataEntity();
        data.getString("salaryfile.number");

        Long salaryfileId = data.getLong("salaryfile.id");
        object.getLong("workrole.id");
        String workRoleNumber = object.getString("workrole.number");
        Date newPayStartDate = object.getDate("paystartdate");
        Date newPayEndDate = object.getDate("payenddate");

        for (Map<String, Object> dataMap : maps) {
            Long otherSalaryFileId = (Long) dataMap.get("salaryFileId");
            // Links that belong to the same salary file are skipped, so saving a file does not
            // conflict with its own stored links.
            if (salaryfileId.equals(otherSalaryFileId)) {
                continue;
            }


            Date payStartDate = (Date) dataMap.get("payStartDate");

            Date payEndDate = (Date) dataMap.get("payEndDate");

            String otherSalaryFileNumber = (String) dataMap.get("salaryFileNumber");

            if (payStartDate == null) {
                payEndDate = SalaryFileEmpPosOrgRelHelper.getMaxDate();
            }

            if (newPayStartDate == null || newPayEndDate == null || payStartDate == null) {
                continue;
            }


            // The condition is true only when the new range lies wholly before or wholly after the
            // existing one. Both comparisons are strict, so ranges that touch count as overlap.
            // For example, a new end date equal to the existing start date gives false for both
            // sides, and the error is raised.
            boolean condition = newPayStartDate.before(payStartDate) && newPayEndDate.before(payStartDate)
                    || newPayStartDate.after(payEndDate) && newPayEndDate.after(payEndDate);

            if (!condition) {
                //日期范围重叠
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}: 所选择的岗位在 {1} 至 {2} 已被关联到薪资档案 {3}，不允许日期重复，请调整后再试。", "EmpPosOrgRelSaveValidator_5", "swc-hsas-opplugin", new Object[]{workRoleNumber, SWCDateTimeUtils.formatDate(payStartDate), SWCDateTimeUtils.formatDate(payEndDate), otherSalaryFileNumber}));
            }
        }
    }

    /**
     * Applies only when isValidate is on. Dates are truncated to the day with getDayDate, so time
     * parts do not affect the comparisons. A blank end date is compared as the helper's max date.
     */
    private void validateDate(ExtendedDataEntity dataEntity, DynamicObject entry) {

        DynamicObject empPosOrgRel = dataEntity.getDataEntity();
        Date payStartDate = entry.getDate("paystartdate");
        payStartDate = payStartDate != null ? SWCDateTimeUtils.getDayDate(payStartDate) : null;
        Date payEndDate = entry.getDate("payenddate");
        payEndDate = payEndDate == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : SWCDateTimeUtils.getDayDate(payEndDate);
        Date startDate = entry.getDate("workrole.startdate");
        startDate = startDate != null ? SWCDateTimeUtils.getDayDate(startDate) : null;
        Date endDate = entry.getDate("workrole.enddate");
        endDate = endDate != null ? SWCDateTimeUtils.getDayDate(endDate) : null;
        Date firstbsed = empPosOrgRel.getDate("salaryfile.firstbsed");
        firstbsed = firstbsed != null ? SWCDateTimeUtils.getDayDate(firstbsed) : null;


        String workRoleNumber = entry.getString("workrole.number");
        //开始日期不允许超过结束日期
        if (payStartDate != null && payEndDate != null && payStartDate.after(payEndDate)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}: 算薪开始日期不允许晚于算薪结束日期，请重新选择。", "EmpPosOrgRelSaveValidator_0", "swc-hsas-opplugin", new Object[]{workRoleNumber}));
        }

        //算薪开始时间不能早于薪资档案最早生效日期
        if (payStartDate != null && firstbsed != null && payStartDate.before(firstbsed)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}: 算薪开始日期不允许早于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelSaveValidator_4", "swc-hsas-opplugin", new Object[]{workRoleNumber}));
        }
    }


}
