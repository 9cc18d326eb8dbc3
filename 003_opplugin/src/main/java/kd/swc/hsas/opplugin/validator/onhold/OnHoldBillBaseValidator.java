package kd.swc.hsas.opplugin.validator.onhold;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 停缓发单操作校验器的基类
 * <p>
 * 各操作只加载部分字段（撤销只加载组织），状态以库中的停缓发单为准：按主键查询库中的停缓发单，
 * 库中已没有的单据报“数据已不存在”，其余交给子类校验。
 */
public abstract class OnHoldBillBaseValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The set removes repeated ids so the query asks for each bill once; every record is still
        // checked against its row.
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            idSet.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        // Only the fields read by checkBill and the messages are queried; status and msgstatus
        // come from the stored bill, not from the partly loaded record.
        DynamicObject[] bills = helper.queryOriginalArray("id,status,msgstatus,startdate,person.person.name,person.empnumber",
                new QFilter[]{new QFilter("id", "in", idSet)});
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            billMap.put(bill.getLong("id"), bill);
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = billMap.get(extendedDataEntity.getDataEntity().getLong("id"));
            // A bill removed since the page was loaded has no stored row; it gets only this
            // message and checkBill is not called for it.
            if (bill == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已不存在，请刷新页面。",
                        "OnHoldBillBaseValidator_0", "swc-hsas-opplugin", new Object[0]));
            } else {
                checkBill(extendedDataEntity, bill);
            }
        }
    }

    /**
     * Checks one bill as it is stored (id, status, msgstatus, startdate, person name and number).
     */
    protected abstract void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject bill);

    /**
     * Adds the message when the stored on-hold status is not one of the allowed ones. The text
     * takes the person name {0}, the employee number {1} and the status name {2}. Returns whether
     * the status is allowed.
     */
    protected boolean checkStatus(ExtendedDataEntity extendedDataEntity, DynamicObject bill, String text, String key,
            OnHoldStatusEnum... allowed) {
        // The stored status is an int compared with each allowed code; an empty allowed list
        // refuses every bill.
        int status = bill.getInt("status");
        for (OnHoldStatusEnum allowedStatus : allowed) {
            if (allowedStatus.getCode() == status) {
                return true;
            }
        }
        // The status name fills {2}, so the message tells which stored status blocked the
        // operation.
        addBillMessage(extendedDataEntity, bill, text, key, OnHoldStatusEnum.getDesc(status));
        return false;
    }

    /**
     * Adds a message whose text takes the person name {0} and employee number {1} of the bill,
     * then the given arguments.
     */
    protected void addBillMessage(ExtendedDataEntity extendedDataEntity, DynamicObject bill, String text, String key,
            Object... args) {
        // Person name and number always take {0} and {1}; for example, one extra argument goes to
        // {2} in an array of length 3.
        Object[] allArgs = new Object[args.length + 2];
        allArgs[0] = bill.getString("person.person.name");
        allArgs[1] = bill.getString("person.empnumber");
        System.arraycopy(args, 0, allArgs, 2, args.length);
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(text, key,
                "swc-hsas-opplugin", new Object[0]), allArgs));
    }
}
