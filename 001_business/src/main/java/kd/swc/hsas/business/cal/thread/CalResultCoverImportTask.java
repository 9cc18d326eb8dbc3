package kd.swc.hsas.business.cal.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;

/**
 * 引入一批结果覆盖数据
 * <p>
 * Checks and saves one batch of imported rows through the cover service of the cover type, on a
 * pool thread under the caller's request context. The result map holds "errDataList" (the rows'
 * error maps) and "importData" (person id -> item ids imported). The latch is counted down however
 * the batch ends.
 */
public class CalResultCoverImportTask implements Callable<Map<String, Object>> {

    private static final Log logger = LogFactory.getLog(CalResultCoverImportTask.class);

    private final String coverType;

    private final int dataIndex;

    private final CountDownLatch countDownLatch;

    private final int precision;

    private final Long taskId;

    private final Map<String, Map<String, String>> salaryItemMap;

    private final List<Map<Integer, String>> dataRow;

    private final List<Map<Integer, String>> dataHead;

    private final Boolean taxCalEnable;

    private final RequestContext requestContext;

    /**
     * @param coverType 覆盖类型："2" 计算结果覆盖，"1" 分段结果覆盖
     * @param dataIndex 本批第一行在工作表中的行号
     * @param countDownLatch 批次计数
     * @param precision 核算币别精度
     * @param taskId 核算任务id
     * @param salaryItemMap 列标题 -> 薪酬项目信息
     * @param dataRow 本批数据行
     * @param dataHead 表头行，最后一行为列标题
     * @param taxCalEnable 是否开启个税核算
     * @param requestContext 调用方的请求上下文
     */
    public CalResultCoverImportTask(String coverType, int dataIndex, CountDownLatch countDownLatch, int precision,
        Long taskId, Map<String, Map<String, String>> salaryItemMap, List<Map<Integer, String>> dataRow,
        List<Map<Integer, String>> dataHead, Boolean taxCalEnable, RequestContext requestContext) {
        this.coverType = coverType;
        this.dataIndex = dataIndex;
        this.countDownLatch = countDownLatch;
        this.precision = precision;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.taxCalEnable = taxCalEnable;
        this.requestContext = requestContext;
    }

    @Override
    public Map<String, Object> call() {
        // Created outside the try so that errors recorded in the catch are still returned.
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        Map<Long, List<Long>> importData = new HashMap<>(16);
        try {
            // Inside the try, so a failure while installing the context still reaches the catch
            // and the latch countdown.
            RequestContext.copyAndSet(requestContext);
            ResultCoverService coverService = CalResultCoverHelper.getResultCoverService(coverType);
            // The column headers are the last head row (row 2 of the template); the cover
            // service finds each item column's item by that title.
            Map<Integer, String> columnHead = dataHead.get(dataHead.size() - 1);
            // The other lists passed here are fresh and are neither kept nor returned. Only
            // errDataList and importData reach the caller.
            coverService.doSaveImportResultCoverData(dataIndex, new ArrayList<>(10), precision, salaryItemMap,
                columnHead, dataRow, taskId, new ArrayList<DynamicObject>(10), errDataList,
                new ArrayList<DynamicObject>(10), importData, taxCalEnable);
        } catch (Exception e) {
            // Any failure ends here, including an empty dataHead list, which makes the header
            // lookup throw. The whole batch is then reported as one error built from the exception
            // serialized to JSON. importData may still hold persons added before the failure.
            logger.error("CalResultCoverImportTask error, first row " + dataIndex, e);
            errDataList.add(CalResultCoverHelper.getResultCoverService(coverType).assembleErrMap(0, true, "",
                JSON.toJSONString(e)));
        } finally {
            // Runs even if building the error entry throws, so a caller waiting on the latch is
            // never left blocked.
            countDownLatch.countDown();
        }
        // Both keys are always present, even after a failure.
        Map<String, Object> result = new HashMap<>(2);
        result.put("errDataList", errDataList);
        result.put("importData", importData);
        return result;
    }
}
