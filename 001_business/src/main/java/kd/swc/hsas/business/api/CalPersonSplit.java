package kd.swc.hsas.business.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核算人员按计算方式分组
 * <p>
 * A split sorts the selected calculation persons into the groups that the calculation runs
 * ("calOrReCalIdList", "onlyPreCalIdList", "afterCalIdList", "pushTaxIdList", "pullTaxIdList"),
 * sets each person's new calstatus on the passed objects, and adds one failure detail
 * (hsas_caldetail) to calDetailList for every person it leaves out. A group that is not in the
 * returned map is treated as empty.
 */
@FunctionalInterface
public interface CalPersonSplit {

    /**
     * 根据计算方式将核算人员分组
     *
     * @param calPersonArray 核算人员（id, calstatus, salaryfile.id）
     * @param calModeMap 各核算状态的计算方式，如 uncalstate、partialcaledstate、errorstate、caledstate
     * @param calDetailList 计算明细，校验不通过的人员在此追加失败明细
     * @param openTaxCal 是否开启个税核算
     * @param calTaskId 核算任务id
     * @param calRecordId 计算记录id
     * @return 分组名称与核算人员id列表
     */
    Map<String, List<Long>> splitCalPersonByCalMode(DynamicObject[] calPersonArray, Map<String, String> calModeMap,
        DynamicObjectCollection calDetailList, boolean openTaxCal, Long calTaskId, Long calRecordId);
}
