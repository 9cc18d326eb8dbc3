/*
 * Resolves a payroll group version id to its group id with one read of only the id and boid fields
 * of hsas_payrollgrp. A version whose boid reads 0 is taken to be the group itself.
 */
package kd.swc.hsas.business.salaryresultlist.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果列表帮助类
 */
public class HSASCalResultListHelper {

    private HSASCalResultListHelper() {
    }

    /**
     * 薪资核算组版本所属的薪资核算组id
     *
     * @param payRollGroupVid 薪资核算组版本id
     * @return 核算组id（版本的 boid）；版本不存在时为 0，版本没有 boid 时为版本自身的id
     */
    public static long getPayGroupIdByVid(long payRollGroupVid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject payRollGroupV = helper.queryOriginalOne("id,boid", payRollGroupVid);
        if (payRollGroupV == null) {
            return 0L;
        }
        long boid = payRollGroupV.getLong("boid");
        return boid == 0L ? payRollGroupVid : boid;
    }
}
