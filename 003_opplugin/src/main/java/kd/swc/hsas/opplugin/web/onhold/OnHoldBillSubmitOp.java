/*
 * Submit operation plugin for on-hold bills. Inside the transaction it reloads the selected bills
 * by id and sets each one's status from its release date. It then splits the bills into two
 * groups: those linked to a calculation table, and those handled through the salary file. For
 * salary-file bills it creates on-hold file records, then updates calculation tables and, where a
 * calculation-person map comes back, the payment and allocation details. Bills linked to a
 * calculation table have those tables and details updated by table id. After the transaction a
 * submit message task is dispatched, and any failure there is only logged.
 */
package kd.swc.hsas.opplugin.web.onhold;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillSubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发单提交插件
 */
public class OnHoldBillSubmitOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(OnHoldBillSubmitOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OnHoldBillSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // The bills are reloaded from hsas_onholdbill rather than taken from the operation's
        // records. The later reads and the status update then work on objects that hold the full
        // select list of findOnHoldBill.
        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject[] dynamicObjects = findOnHoldBill(dataEntities);
        updateSubmit(dynamicObjects);
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("salaryfile.number");
        e.getFieldKeys().add("salaryfile.id");
        e.getFieldKeys().add("caltableid");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("person.person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("caltask.id");
        e.getFieldKeys().add("person.person.number");
        e.getFieldKeys().add("status");
    }

    private DynamicObject[] findOnHoldBill(final DynamicObject[] dataEntities) {
        // Duplicate ids among the selected records collapse in the set, so each bill is queried
        // once.
        Set<Long> onHoldIdSet = new HashSet<>(dataEntities.length);
        for(DynamicObject object : dataEntities){
            onHoldIdSet.add(object.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // The list holds every field that updateSubmit, insertOnHoldFile and updateOnHoldBill
        // read: caltableid, salary file, startdate, remark, cause, releasedate and isallowcal. It
        // also holds status, modifytime and modifier, which updateOnHoldBill writes back.
        String selectProperties = "id,status,salaryfile,onholdreason.id,cause.id,remark,caltableid,releasedate,modifytime,modifier,startdate,enddate,person.name,person.empnumber,salaryfile.number,isallowcal";
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[]{
                new QFilter("id", "in", onHoldIdSet)
        });
        return dynamicObjects;
    }

    private void updateSubmit(final DynamicObject[] dynamicObjects) {
        // The collections below are sized to the bill count. Each bill lands in only one of the
        // two groups, so neither group can outgrow that size.
        int selectedSize = dynamicObjects.length;
        //计算表的id集合
        Set<Long> calTableIdSet = new HashSet<>(selectedSize);
        // This map is keyed by calculation table id and holds the start date of the bill that
        // table belongs to. When two bills share a table id, the later bill's start date wins.
        Map<Long, Date> cacheOnHoldBillMap = new HashMap<>(selectedSize);
        //计算的人
        Set<Long> salaryFileIdSet = new HashSet<>(selectedSize);
        // This map is keyed by salary file id and holds the start date of a bill with no
        // calculation table. A later bill with the same file overwrites the earlier date.
        Map<Long, Date> cacheSalaryFileMap = new HashMap<>(selectedSize);
        // Only bills without a calculation table are collected here, and only these get an on-hold
        // file record from insertOnHoldFile.
        List<DynamicObject> salaryOnHoldList = new ArrayList<>(selectedSize);
        // 有计算表id的按计算表处理，否则按薪资档案处理
        for(DynamicObject onHoldObj : dynamicObjects) {
            //hsas_onholdbill caltableid
            Long caltableId = onHoldObj.getLong("caltableid");
            // A positive caltableid routes the bill to the calculation-table group, and anything
            // else routes it to the salary-file group. Example: bill A has caltableid 101 and bill
            // B has caltableid 0 with salary file 7. That gives calTableIdSet {101} with A's start
            // date under 101, and salaryFileIdSet {7} with B's start date under 7, and only B is
            // added to salaryOnHoldList.
            if(caltableId > 0L) {
                calTableIdSet.add(caltableId);
                cacheOnHoldBillMap.put(caltableId, onHoldObj.getDate("startdate"));
            }else {
                salaryOnHoldList.add(onHoldObj);
                //hsas_onholdbill salaryfile
                Long salaryFileId = onHoldObj.getLong("salaryfile.id");
                salaryFileIdSet.add(salaryFileId);
                cacheSalaryFileMap.put(salaryFileId, onHoldObj.getDate("startdate"));
            }
        }
        // 更新停发单的状态
        updateOnHoldBill(dynamicObjects);
        // 插入停发档案
        insertOnHoldFile(salaryOnHoldList);
        // 按薪资档案更新计算表
        Map<Long,String> calPersonOnHoldMap = OnHoldBillHelper.updateCalTableBySalaryFile(salaryFileIdSet, cacheSalaryFileMap);
        // The time and user are captured once and shared by all four detail updates below, so
        // every payment and allocation row from one submit carries the same stamp. The bill status
        // update and the on-hold file insert ran just before, so those rows exist when the
        // calculation tables are updated by salary file.
        Date currDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
        // The payment and allocation details are updated by calculation person only when
        // updateCalTableBySalaryFile returned a non-empty map. For example, an empty salary-file
        // group can still reach this check, and a null or empty result skips both calls.
        if(calPersonOnHoldMap != null && calPersonOnHoldMap.size() > 0) {
            // 按计算人员更新支付明细
            OnHoldBillHelper.updatePayDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
            // 按计算人员更新分摊明细
            OnHoldBillHelper.updateAllotDetailByCalPerson(currDate, currUserId, calPersonOnHoldMap);
        }
        // If no bill had a positive caltableid, the method ends here. The salary-file path above
        // has already run by this point.
        if(CollectionUtils.isEmpty(calTableIdSet)) {
            return;
        }
        // 按计算表id和停发开始日期更新计算表
        OnHoldBillHelper.updateCalTable(calTableIdSet, cacheOnHoldBillMap);
        // 更新支付明细
        OnHoldBillHelper.updatePayDetail(currDate, currUserId, calTableIdSet);
        // 更新分摊明细
        OnHoldBillHelper.updateAllotDetail(currDate, currUserId, calTableIdSet);
    }

    /**
     * 插入停发档案
     */
    private void insertOnHoldFile(final List<DynamicObject> onHoldList) {
        SWCDataServiceHelper onHoldFileHelper = new SWCDataServiceHelper("hsas_onholdfile");
        DynamicObjectCollection onHoldCollection = new DynamicObjectCollection();
        Long currUserId = RequestContext.get().getCurrUserId();
        for(DynamicObject onHoldObj : onHoldList) {
            // One on-hold file is built per salary-file bill. It gets the on-hold status, copies
            // the bill's remark into description, and copies startdate, releasedate, cause,
            // isallowcal and the salary file id. It is stamped with the current user and time.
            DynamicObject dynamicObject = onHoldFileHelper.generateEmptyDynamicObject();
            dynamicObject.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            dynamicObject.set("description", onHoldObj.getString("remark"));
            dynamicObject.set("startdate", onHoldObj.getDate("startdate"));
            dynamicObject.set("salaryfile", onHoldObj.getLong("salaryfile.id"));
            dynamicObject.set("cause", onHoldObj.getLong("cause.id"));
            dynamicObject.set("releasedate", onHoldObj.getDate("releasedate"));
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("isallowcal", onHoldObj.get("isallowcal"));
            onHoldCollection.add(dynamicObject);
        }
        // The records are saved in one call. When every bill had a calculation table, this call
        // still runs, with an empty collection.
        onHoldFileHelper.save(onHoldCollection);
    }

    /**
     * 更新停发单状态：解停日期已过则为待发放，否则为已停发
     */
    private void updateOnHoldBill(final DynamicObject[] onHoldObjectArr) {
        SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // The current time is captured once, so every bill in the batch is compared against the
        // same instant.
        Date currentDate = new Date();
        Long currUserId = RequestContext.get().getCurrUserId();
        for(DynamicObject onHold : onHoldObjectArr) {
            Date releaseDate = onHold.getDate("releasedate");
            // On hold is set first as the default and is overwritten only when a release date
            // exists and lies strictly before now. For example, a release date of yesterday gives
            // to-pay, while a missing release date or a future one keeps on hold.
            onHold.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
            if(!SWCObjectUtils.isEmpty(releaseDate) && releaseDate.before(currentDate)){
                onHold.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());
            }
            onHold.set("modifytime", new Date());
            onHold.set("modifier", currUserId);
        }
        // The objects written here are the ones loaded by findOnHoldBill. That query includes the
        // status and modifier fields set in the loop.
        onHoldHelper.update(onHoldObjectArr);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        try {
            // Dispatch happens after the transaction for the operation's own records. An exception
            // is logged by message only, so a sending failure does not reverse the submit.
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillsubmit", e.getDataEntities());
        } catch (Exception ex) {
            logger.error("发送消息出错："+ex.getMessage());
        }
    }

}
