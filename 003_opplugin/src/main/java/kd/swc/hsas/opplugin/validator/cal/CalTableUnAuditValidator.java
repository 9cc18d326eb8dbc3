/*
 * Checks whether selected calculation records may be un-audited. It gathers the distinct calc task
 * ids and looks up the salary-slip release state for each task. When cost allocation is enabled,
 * it also loads the allocation detail rows for the records. Each record is then checked in turn:
 * stopped-pay records fail at once, and the others fail if their slip is released or being
 * released, if their calc status is outside the allowed set, or if a detail row with bill status
 * "B" points at a bill. Records with no such row are published as a comma-joined option variable
 * for the rest of the operation.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 核算结果反审核校验器
 */
public class CalTableUnAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (!SWCArrayUtils.isEmpty(dataEntities)) {
            // A set removes duplicate tasks, so five records in one task give a single id and each
            // task is queried once.
            Set<Long> calPayRollTaskIds = new HashSet<>(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                calPayRollTaskIds.add(dynamicObject.getLong("caltask.id"));
            }
            checkCalTablesAudit(dataEntities, new ArrayList<>(calPayRollTaskIds));
        }
    }

    /**
     * Both lookups run once for the whole batch before the per-record loop, which only reads the
     * prepared maps. getAllotDetailArr reads the validator's dataEntities field, not the array
     * passed in here.
     */
    public void checkCalTablesAudit(ExtendedDataEntity[] dataEntities, List<Long> calPayRollTaskIds) {

        /* 1、提前查询发放状态 */
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(new ArrayList<>(calPayRollTaskIds));
        // This is an empty array when cost is disabled, so the map below is empty and every
        // allocation check in checkCalTableRecord returns early.
        DynamicObject[] allotDetailArr = getAllotDetailArr();
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = getCalPersonIdRefAllotDetailMap(allotDetailArr);

        /* 2、调拨分录信息，如果已经生成分配单不允许反审核 */
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailArr.length);
        // Only rows with bill status "B" are collected, because only those bills are reported in
        // error messages; bills for all records are fetched in one query.
        for (DynamicObject allotDetail : allotDetailArr) {
            Long allotBillId = allotDetail.getLong("allotbill");
            String allotBillStatus = allotDetail.getString("allotbillstatus");
            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBillId);
            }
        }
        Map<Long, DynamicObject> allotBillMap = queryAllotBillMapByAllotBillSet(allotBillIdSet);
        List<Long> allotCalPersonIdList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 如果核算记录为终止发放状态，跳过校验
            if (checkOnHoldStatus(dataEntity)) {
                continue;
            }
            checkCalTableRecord(dataEntity, calPersonIdRefAllotDetailMap, allotBillMap, allotCalPersonIdList, releaseSalarySlip);
        }
        // The ids are joined with commas, for example 11 and 12 give "11,12"; an empty list gives
        // an empty string.
        this.getOption().setVariableValue("allotCalPersonIdList", StringUtils.join(allotCalPersonIdList, ","));
    }

    /**
     * Returns an empty array without querying when cost is disabled; otherwise it queries by both
     * record id and task id.
     */
    private DynamicObject[] getAllotDetailArr() {
        if (!CostHelper.isEnableCost()) {
            return new DynamicObject[0];
        }

        List<Long> idList = new ArrayList<>(dataEntities.length);
        List<Long> calTaskIdList = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            idList.add(dataEntity.getDataEntity().getLong("id"));
            calTaskIdList.add(dataEntity.getDataEntity().getLong("caltask.id"));
        }

        return queryAllotDetailArrByCalTablePkIds(idList, calTaskIdList);
    }

    /**
     * Returns true, after adding the error, only when onholdstatus equals the stop-pay code as a
     * string. The caller uses that result to skip the record.
     */
    private boolean checkOnHoldStatus(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String onholdstatus = dynamicObject.getString("onholdstatus");
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)) {
            String fileNumber = dynamicObject.getString("salaryfile.number");
            String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录为终止发放状态，无法反审核。", "CalTableUnAuditValidator_8", "swc-hsas-opplugin", new Object[0]), fileNumber);
            this.addErrorMessage(dataEntity, failMessage);
            return true;
        }
        return false;
    }

    private void checkCalTableRecord(ExtendedDataEntity dataEntity, Map<Long, List<DynamicObject>> allotDetailMap, Map<Long, DynamicObject> allotBillMap, List<Long> allotCalPersonIdList, Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip) {
        // Covers an entry whose data object is absent, for example one removed before validation
        // ran.
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("校验对象为空，可能被删除，请核实！", "CalTableAuditValidator_7", "swc-hsas-opplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String fileNumber = dynamicObject.getString("salaryfile.number");
        long calTaskId = dynamicObject.getLong("caltask.id");
        // 2、判断是否有已经发放工资条数据
        ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);
        // At task level the slip state must be AUDIT. The record's own salarystatus then decides:
        // released or releasing is rejected, and any other status continues to the status checks.
        if (ReleaseSalarySlipEnum.AUDIT == releaseSalarySlipEnum) {
            if (SWCStringUtils.equals(ReleaseStateEnum.RELEASED.getCode(), dynamicObject.getString("salarystatus"))) {
                // 已经发放工资条，不允许反审核
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录已发布工资条，不允许反审核。", "CalTableUnAuditValidator_9", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
                return;
            } else if (SWCStringUtils.equals(ReleaseStateEnum.RELEASEING.getCode(), dynamicObject.getString("salarystatus"))) {
                // 正在发布工资条，不允许反审核
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录正在进行工资条发布，不允许反审核。", "CalTableUnAuditValidator_10", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
                return;
            }
        }

        String onHoldStatus = dynamicObject.getString("onholdstatus");
        String calState = dynamicObject.getString("calstatus");
        // Set when a status error is reported, so allocation errors are not stacked on a record
        // that already failed.
        boolean checkFlag = false;

        // 3、仅已审核、审批不通过，或停缓发已释放且已审批的记录允许反审核
        if (!CalStateEnum.AUDIT.getCode().equals(calState) && !CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState) && !(String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()).equals(onHoldStatus) && CalStateEnum.APPROVALED.getCode().equals(calState))) {
            if (CalStateEnum.APPROVAL.getCode().equals(calState) || CalStateEnum.APPROVALED.getCode().equals(calState)) {
                // 已经审批，不允许反审核
                checkFlag = true;
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录已经审批，无法反审核。", "CalTableUnAuditValidator_1", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (CalStateEnum.WAIT_APPROVALED.getCode().equals(calState)) {
                // 待审批，不允许反审核
                checkFlag = true;
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录已经待审批，不能再做反审核操作。", "CalTableUnAuditValidator_6", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else if (CalStateEnum.APPROVALING.getCode().equals(calState)) {
                // 已经审批中，不允许反审核
                checkFlag = true;
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算记录已经审批中，不能再做反审核操作。", "CalTableUnAuditValidator_7", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            } else {
                checkFlag = true;
                // 未审核，无法反审核
                String failMessage = String.format(ResManager.loadKDString("编号为%s的档案：核算结果未审核，无法反审核。", "CalTableUnAuditValidator_3", "swc-hsas-opplugin", new Object[0]), fileNumber);
                this.addErrorMessage(dataEntity, failMessage);
            }
        }
        String allotStatus = dynamicObject.getString("allotstatus");
        // 成本分配状态不是未生成(A)时，检查关联的成本分配单
        if (checkFlag || CollectionUtils.isEmpty(allotDetailMap) || "A".equals(allotStatus)) {
            return;
        }
        Long calPersonId = dynamicObject.getLong("id");
        // Detail rows are grouped by their caltableid, which is matched against the record's own
        // id.
        List<DynamicObject> allotDetailList = allotDetailMap.get(calPersonId);

        if (allotDetailList == null || allotDetailList.isEmpty()) {
            return;
        }
        int allotDetailListSize = allotDetailList.size();
        Set<Long> allotBillIdSet = new HashSet<>(allotDetailListSize);
        List<Long> toDeleteAllotDetailIdList = new ArrayList<>(allotDetailListSize);

        // Rows are split by bill status. Rows with status "B" give the bill ids to report, and the
        // others are counted in toDeleteAllotDetailIdList, whose size is the only thing read
        // later.
        for (DynamicObject obj : allotDetailList) {
            Long allotDetailId = obj.getLong("id");
            String allotBillStatus = obj.getString("allotbillstatus");
            Long allotBillId = obj.getLong("allotbill");

            if ("B".equals(allotBillStatus)) {
                allotBillIdSet.add(allotBillId);
            } else {
                toDeleteAllotDetailIdList.add(allotDetailId);
            }
        }

        // A record is listed only when none of its rows has status "B". With three rows and none
        // "B", 3 equals 3 and the id is added; with one "B", 2 differs and it is not.
        if (toDeleteAllotDetailIdList.size() == allotDetailListSize) {
            allotCalPersonIdList.add(calPersonId);
        }
        // Adds one error per referenced bill, naming the person and salary file number.
        if (!allotBillIdSet.isEmpty()) {
            String salaryNumber = dynamicObject.getString("salaryfile.number");
            String personName = dynamicObject.getString("salaryfile.person.name");
            fillAllotDetailErrorMsg(allotBillIdSet, personName, salaryNumber, allotBillMap, dataEntity);
        }
    }

    /**
     * No message is added when the bill map is empty or a bill id is missing from it. A bill whose
     * financingstatus is "B" gets the message that asks to revoke the financial submission before
     * deleting it.
     */
    private void fillAllotDetailErrorMsg(Set<Long> allotBillIdSet, String personName, String salaryNumber, Map<Long, DynamicObject> allotBillMap, ExtendedDataEntity dataEntity) {
        if (CollectionUtils.isEmpty(allotBillMap)) {
            return;
        }

        String billMessage = "";
        for (Long allotBillId : allotBillIdSet) {
            DynamicObject allotBill = allotBillMap.get(allotBillId);
            if (allotBill == null) {
                continue;
            }
            String financingStatus = allotBill.getString("financingstatus");
            String billNo = allotBill.getString("billno");

            if ("B".equals(financingStatus)) {
                billMessage = ResManager.loadKDString("{0}（{1}）：反审核失败！原因：成本分配单已提交财务，不允许直接反审核。建议：将分配单（{2}）撤销提交财务并删除，然后再反审核。", "CalTableUnAuditValidator_4", "swc-hsas-opplugin", new Object[] {
                        personName, salaryNumber, billNo });
            } else {
                billMessage = ResManager.loadKDString("{0}（{1}）：反审核失败！原因：成本分配单已生成，不允许直接反审核。建议：将分配单（{2}）删除，然后再反审核。", "CalTableUnAuditValidator_5", "swc-hsas-opplugin", new Object[] {
                        personName, salaryNumber, billNo });
            }
            this.addErrorMessage(dataEntity, billMessage);
        }
    }

    /**
     * The task filter and the record filter are ANDed, so a row must match both id lists.
     */
    private DynamicObject[] queryAllotDetailArrByCalTablePkIds(List<Long> calTablePkIds, List<Long> calTaskIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter calTaskIdFilter = new QFilter("caltask.id", "in", calTaskIdList);
        calTaskIdFilter.and(new QFilter("caltableid", "in", calTablePkIds));
        return helper.queryOriginalArray("id,caltableid,allotbillstatus,allotbill", new QFilter[] { calTaskIdFilter });
    }

    /**
     * Groups rows by caltableid, keeping each record's rows in query order; null or empty input
     * gives an empty map.
     */
    private Map<Long, List<DynamicObject>> getCalPersonIdRefAllotDetailMap(DynamicObject[] allotDetailArr) {
        if (allotDetailArr == null || allotDetailArr.length == 0) {
            return new HashMap<Long, List<DynamicObject>>(0);
        }
        Map<Long, List<DynamicObject>> calPersonIdRefAllotDetailMap = new HashMap<Long, List<DynamicObject>>(allotDetailArr.length);
        for (DynamicObject dynamicObject : allotDetailArr) {
            Long calPersonId = dynamicObject.getLong("caltableid");
            List<DynamicObject> allotDetailList = calPersonIdRefAllotDetailMap.get(calPersonId);
            if (allotDetailList == null) {
                allotDetailList = new ArrayList<>();
                calPersonIdRefAllotDetailMap.put(calPersonId, allotDetailList);
            }
            allotDetailList.add(dynamicObject);
        }
        return calPersonIdRefAllotDetailMap;
    }

    private Map<Long, DynamicObject> queryAllotBillMapByAllotBillSet(Set<Long> allotBillSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter billNoFilter = new QFilter("id", "in", allotBillSet);
        DynamicObject[] allotBillArr = helper.query("billno,financingstatus,finaccountstatus", new QFilter[] { billNoFilter });
        Map<Long, DynamicObject> allotBillMap = new HashMap<>();
        for (DynamicObject allotBillObj : allotBillArr) {
            Long allotBillId = allotBillObj.getLong("id");
            // If an id appears more than once, only its first row is kept.
            if (!allotBillMap.containsKey(allotBillId)) {
                allotBillMap.put(allotBillId, allotBillObj);
            }
        }
        return allotBillMap;
    }

}
