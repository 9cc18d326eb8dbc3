package kd.swc.hsas.business.cal.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 计算前置校验服务
 * <p>
 * Runs before the pre-tax calculation of one calculation record: the split checks the selected
 * persons and sorts them by calculation mode, and every non-empty group is cut into calculation
 * batches (hsas_calbatch) of at most {@link #BATCH_SIZE} persons. The persons of a batch are put in
 * the record's app cache ("SWC_CAL_" + record id) under "calBatchPersonIdList_" + batch id, beside
 * the batch id list that the caller caches; the batch's calMode is the name of its group.
 */
public class PreCalCheckService {

    private static final Log logger = LogFactory.getLog(PreCalCheckService.class);

    /**
     * 每个计算批次的最大人数
     */
    public static final int BATCH_SIZE = 1000;

    /**
     * 计算批次状态：计算中
     */
    private static final String BATCH_STATUS_CALING = "1";

    /**
     * 计算方式分组，按批次生成的顺序
     */
    private static final List<String> GROUP_KEYS = Arrays.asList("calOrReCalIdList", "onlyPreCalIdList",
        "pushTaxIdList", "pullTaxIdList", "afterCalIdList");

    private final Long calTaskId;

    private final Long calRecordId;

    public PreCalCheckService(Long calTaskId, Long calRecordId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
    }

    /**
     * 预扣税计算前的前置校验与分批
     *
     * @param calPersonArray 核算人员（id, calstatus, salaryfile.id）
     * @param calModeMap 各核算状态的计算方式
     * @param openTaxCal 是否开启个税核算
     * @param split 核算人员分组
     * @return calBatchDataList 计算批次，calBatchIdList 批次id，calDetailList 校验失败的计算明细
     */
    public Map<String, Object> handlePreTaxCal(DynamicObject[] calPersonArray, Map<String, String> calModeMap,
        boolean openTaxCal, CalPersonSplit split) {
        // The split fills this, and it is returned as calDetailList without further change.
        DynamicObjectCollection calDetailList =
            new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hsas_caldetail"), null);
        // Only keys listed in GROUP_KEYS are batched. The split decides which group each person
        // lands in.
        Map<String, List<Long>> groupIdListMap = split.splitCalPersonByCalMode(calPersonArray, calModeMap,
            calDetailList, openTaxCal, calTaskId, calRecordId);

        DynamicObjectCollection calBatchDataList =
            new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hsas_calbatch"), null);
        List<String> calBatchIdList = new ArrayList<>(10);
        ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_CAL_%s", calRecordId));
        // Batches are made group by group in GROUP_KEYS order, so calBatchIdList lists every
        // calOrReCal batch before any onlyPreCal batch, and so on.
        for (String groupKey : GROUP_KEYS) {
            List<Long> idList = groupIdListMap.get(groupKey);
            // A group the split did not return, or returned empty, gets no batch.
            if (SWCListUtils.isEmpty(idList)) {
                continue;
            }
            // Each batch holds at most BATCH_SIZE persons, so 2500 persons in one group give three
            // batches.
            for (List<Long> batchIdList : SWCListUtils.split(idList, BATCH_SIZE)) {
                // The batch row, the returned id list and the cache key all share this one id.
                long calBatchId = DB.genLongId("t_hsas_calbatch");
                calBatchDataList.add(CalTableCalHelper.buildCalBatchObj(calRecordId, batchIdList.size(), calBatchId,
                    BATCH_STATUS_CALING, groupKey));
                calBatchIdList.add(String.valueOf(calBatchId));
                // The cache gets its own list of the batch's person ids, separate from the list
                // the split returned.
                appCache.put("calBatchPersonIdList_" + calBatchId, new ArrayList<>(batchIdList));
            }
        }
        logger.info("PreCalCheckService.handlePreTaxCal calTaskId = {}, batches = {}, failed = {}", calTaskId,
            calBatchIdList.size(), calDetailList.size());

        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("calBatchDataList", calBatchDataList);
        resultMap.put("calBatchIdList", calBatchIdList);
        resultMap.put("calDetailList", calDetailList);
        return resultMap;
    }
}
