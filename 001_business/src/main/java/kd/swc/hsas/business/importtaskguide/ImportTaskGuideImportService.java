/*
 * Imports the data rows of an Excel file as hsas_temporarydata records of one import task. First
 * the sheet is read, its preset header columns are verified and a background task is registered;
 * the method then returns the row count and a random cache key while a pooled thread runs
 * importData. That thread handles the rows in chunks of 500: checkImportData runs per-row field
 * checks, then batch lookups of payroll groups, scenes, calculation tasks or admin orgs that drop
 * failing rows, and saveData stores the rest in its own transaction. Progress and the cancel flag
 * are tied to the cache key.
 */
package kd.swc.hsas.business.importtaskguide;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @description 历史数据任务引入导入服务类
 * 
 */
public class ImportTaskGuideImportService {

    private static final Log logger = LogFactory.getLog(ImportTaskGuideImportService.class);

    /**
     * 引入任务id
     */
    private Long importTaskId;

    /**
     * 迁移模板id
     */
    private Long migrationtplId;

    /**
     * excel url
     */
    private String url;

    /**
     * Only stores the three values; url is the file-service path readExcelData opens, and
     * importTaskId and migrationtplId key the template and task lookups, so one instance serves a
     * single import run.
     */
    public ImportTaskGuideImportService(String url, Long importTaskId, Long migrationtplId) {
        this.url = url;
        this.importTaskId = importTaskId;
        this.migrationtplId = migrationtplId;
    }

    /**
     * 解析excel数据,校验筛选出可以导入的数据
     * <p>
     * parseAndCheckExcelData
     * </p>
     *
     * @param writeTaskType 筛选任务类型
     * @param orgId 组织
     * @param pageId 当前页面id
     * @param importTaskName 引入任务名称
     * @return Map<String, String>
     */
    public Map<String, String> parseAndCheckExcelData(String writeTaskType, Long orgId, String pageId,
            String importTaskName) {
        // Carries only totalCount and cacheKey back to the caller; the import itself finishes
        // later on another thread.
        Map<String, String> resultMap = new HashMap<>(5);
        List<Map<Integer, String>> dataHeadList = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRowList = Lists.newArrayListWithCapacity(10);
        // 获取迁移模板
        DynamicObject migrationTplData =
            ImportTaskUtils.getMigrationTplData(migrationtplId, "id,startline,endline", null);

        // 解析整个数据,获取列头数据、
        logger.info("readExcelData begin");
        // The template's startline and endline are shifted into the reader's row numbers: for
        // startline 3 and endline 100 the header is row 1 and data rows are 2 through 99.
        readExcelData(dataHeadList, dataRowList, migrationTplData.getInt("startline") - 2,
            migrationTplData.getInt("endline") - 1);
        logger.info("readExcelData end");
        // No row matched the header index, so the template checks below, which read
        // dataHeadList.get(0), would have nothing to read.
        if (dataHeadList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有找到对应的列头名。", "ImportTaskGuideImportService_0",
                "swc-hsas-business", new Object[0]));
        }

        // 校验模板的合法性
        Set<String> errDataList = new HashSet<>(16);
        // 校验excel模板
        if (WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)) {
            // Only the COMMON task type is checked against the four-column common layout; every
            // other type is checked against the eleven-column layout.
            checkExcelTemplateForCommon(dataHeadList, errDataList);
        } else {
            checkExcelTemplate(dataHeadList, errDataList);
        }
        // 模板字段名被删除
        if (errDataList.size() > 0) {
            // The collected names form one message, joined with "、", so every broken column is
            // listed in a single error rather than one per upload.
            String msg = ResManager.loadKDString("模板列名\"{0}\"不能删除。", "ImportTaskGuideImportService_1",
                "swc-hsas-business", new Object[0]);
            String errorMsg = SWCListUtils.join(errDataList, "、");
            throw new KDBizException(MessageFormat.format(msg, errorMsg));
        }

        // The random key ties together this call's progress cache, cancel flag and background
        // task, and is returned to the caller.
        String cacheKey = UUID.randomUUID().toString();
        resultMap.put("totalCount", String.valueOf(dataRowList.size()));
        resultMap.put("cacheKey", cacheKey);

        // 创建后台引入
        Map<String, Object> params = new HashMap<>(16);
        String name = ResManager.loadKDString("历史数据迁移任务数据引入-%s", "ImportTaskGuideImportService_10",
            "swc-hsas-business", new Object[0]);
        name = String.format(name, importTaskName);
        params.put("importTaskId", importTaskId); // 引入任务id
        params.put("verifyId", cacheKey); // 缓存key
        params.put("totalCount", dataRowList.size());
        params.put("startTime", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        params.put("progressType", "22");
        // The background task is created before the worker starts, and its id is stored, with the
        // row total, in a cache region named from the cache key.
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask(
            "swc_hsas_importtaskguide_import", name, true, pageId, params);
        ISWCAppCache appCache = SWCAppCache.get(String.format("bggroud_taskid_%s", cacheKey));
        appCache.put("bgTaskId", bgTaskId); // 后台任务id
        appCache.put("totalCount", dataRowList.size());

        // copyAndSet installs this context on the pooled thread before any work, since saveData
        // and the permission queries read the current user through RequestContext.get().
        final RequestContext ctx = RequestContext.get();
        // 异步校验并引入数据
        ThreadPools.executeOnce("IMPORTTASK_IMPORT_IN_POOL_ASYNC", () -> {
            logger.info("parseAndCheckExcelData ,tranceId={}", ctx.getTraceId());
            RequestContext.copyAndSet(ctx);
            // Per-chunk failures are caught inside checkImportData, while a failure outside it,
            // such as in getColumnIndexMap, escapes the lambda uncaught.
            importData(dataHeadList, dataRowList, migrationTplData, cacheKey, writeTaskType, orgId);
        });

        return resultMap;
    }

    /**
     * 导入数据
     * <p>
     * importData
     * </p>
     *
     * @param dataHeadList
     * @param dataRowList
     * @param migrationTplData
     * @param cacheKey
     * @param writeTaskType
     * @param orgId
     */
    private void importData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList,
            DynamicObject migrationTplData, String cacheKey, String writeTaskType, Long orgId) {
        // Row errors from every chunk accumulate in errDataList, so the error workbook built at
        // the end covers the whole sheet, not just the last chunk.
        logger.info("importData begin,importTaskId={}", importTaskId);
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        ImportTaskGuideExportService service = new ImportTaskGuideExportService();

        // 判断此次引入是否已被取消
        if (isCancel(cacheKey)) {
            // A cancel raised before any work leaves nothing saved and no progress reported.
            return;
        }

        // 获取在迁移模板列名与项目的对应关系
        Map<Integer, List<Map<String, String>>> columnIndexMap = getColumnIndexMap();
        int defaultSize = 500;
        // Each chunk of 500 rows gets its own checks, queries and transaction; 1234 rows split
        // into chunks of 500, 500 and 234.
        List<List<Map<Integer, String>>> splitDataList = SWCListUtils.split(dataRowList, defaultSize);
        int lineIndex = 0;
        List<Map<Integer, String>> tempList = null;
        int size = splitDataList.size();
        for (int index = 0; index < size; index++) {
            tempList = splitDataList.get(index);
            // lineIndex is the chunk's offset in dataRowList, so row positions stay global: the
            // third row of the second chunk becomes 502, and that is the dataIndex used in its
            // error entries.
            lineIndex = index * defaultSize;
            // 校验数据,保持引入数据
            checkImportData(tempList, errDataList, columnIndexMap, lineIndex, cacheKey, writeTaskType, orgId);
        }

        // 获取数据后,再次确认是否被取消
        if (isCancel(cacheKey)) {
            // The loop does not stop on cancel; later chunks are still checked but checkImportData
            // returns before saving them, and here the error file is skipped.
            return;
        }

        // 生成错误文件
        if (errDataList.size() > 0) {
            // The error file receives the full header and row lists plus the header offset used
            // when reading, so the row positions in errDataList refer to dataRowList.
            String fileUrl = service.getImportErrorExcelFile(dataHeadList, dataRowList, errDataList,
                migrationTplData.getInt("startline") - 2, writeTaskType, columnIndexMap);
            // Reports zero success and failure counts, because each chunk already reported its
            // own, together with the error file url.
            ImportTaskUtils.updateImportDataProgress(0, 0, cacheKey, fileUrl);
        }
        logger.info("importData end,importTaskId={}", importTaskId);
    }

    /**
     * Reads the flag isCancel_<key> from the import_cache_<key> region; a missing entry counts as
     * not cancelled. This class only reads the flag.
     */
    private Boolean isCancel(String cacheKey) {
        String key = String.format("import_cache_%s", cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean isCancel = appCache.get(String.format("isCancel_%s", cacheKey), Boolean.class);
        if (isCancel != null && isCancel.booleanValue()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 保存数据
     * <p>
     * saveData
     * </p>
     *
     * @param passDataRowMap
     * @param columnIndexMap
     * @param writeTaskType 任务类型
     * @param adminOrgMap 行政组织Map
     */
    private void saveData(Map<Integer, Map<Integer, Object>> passDataRowMap,
            Map<Integer, List<Map<String, String>>> columnIndexMap, String writeTaskType,
            Map<String, DynamicObject> adminOrgMap) {
        // An empty chunk result skips both the save and the task counter update, so the import
        // task is left untouched.
        if (passDataRowMap == null || passDataRowMap.size() == 0) {
            return;
        }

        DynamicObjectCollection result = new DynamicObjectCollection();
        // Metadata for the temporary-data entity and its itementry sub-entity is looked up once
        // and reused for every row.
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_temporarydata");
        EntityType entryType =
            type.getAllEntities().get("itementry");
        DynamicObject temporary = null;
        Map<Integer, Object> rowMap = null;
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            // Each passing row becomes one new record, in the map's iteration order, which need
            // not be line order since passDataRowMap is a HashMap.
            temporary = (DynamicObject)type.createInstance();
            rowMap = entry.getValue();
            // 数据状态,新增时默认是新增
            temporary.set("datastatus", "0");
            // 设置抬头字段值
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {

                // Only the history-data type hands adminOrgMap on; for other types it is null and
                // is not passed to the helper.
                ImportTaskUtils.setTemporaryValueForHisDataImoport(temporary, rowMap, adminOrgMap);
            } else {
                ImportTaskUtils.setTemporaryValueForCommon(temporary, rowMap);
            }
            temporary.set("importtask", importTaskId);
            // Creator and modifier come from the request context that the worker thread copied in
            // parseAndCheckExcelData.
            temporary.set("creator", RequestContext.get().getCurrUserId());
            temporary.set("createtime", new Date());
            temporary.set("modifier", RequestContext.get().getCurrUserId());
            temporary.set("modifytime", new Date());
            // 分录数据
            temporary.set("itementry",
                ImportTaskUtils.getItemEntryList(rowMap, columnIndexMap, entryType));
            result.add(temporary);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        // requiresNew gives each chunk its own transaction, so chunks already committed stay saved
        // when a later chunk fails, and the record save and the task update commit or roll back
        // together.
        TXHandle txHandle = TX.requiresNew();
        try {
            DynamicObject importTask;
            helper.save(result);
            helper.setEntityName("hsas_importtask");
            importTask = helper.queryOne(importTaskId);
            importTask.set("taskstatus", "1");
            importTask.set("modifytime", new Date());
            importTask.set("modifier", RequestContext.get().getCurrUserId());
            // The task's count grows by this chunk's saved rows: a count of 1200 plus 500 saved
            // rows becomes 1700.
            importTask.set("count",
                importTask.getInt("count") + result.size());
            helper.updateOne(importTask);
        } catch (Exception e) {
            logger.error("save error,", e);
            txHandle.markRollback();
            // The full stack trace becomes the exception message; checkImportData catches it and
            // writes that text as the error of every row in the chunk.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 校验数据,保存合法数据
     * <p>
     * checkImportData
     * </p>
     *
     * @param dataRowList
     * @param allErrDataList
     * @param columnIndexMap
     * @param lineIndex
     * @param cacheKey
     *            缓存key
     * @param writeTaskType
     *            筛选任务类型
     * @param orgId
     */
    private void checkImportData(List<Map<Integer, String>> dataRowList,
            List<Map<String, String>> allErrDataList, Map<Integer, List<Map<String, String>>> columnIndexMap, int lineIndex,
            String cacheKey, String writeTaskType, Long orgId) {
        // 可以正常导入的数据
        Map<Integer, Map<Integer, Object>> passDataRowMap = new HashMap<>(16);
        // The chunk's first index is kept because lineIndex advances per row, and setErrorData
        // needs the start to number every row of a failed chunk.
        int lineIndexVer = lineIndex;

        // 异常数据
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        // These maps group line indexes by the name read from a row, so each distinct group, scene
        // or task name is looked up once per chunk: rows 3 and 7 naming the same group give one
        // entry with [3, 7].
        Map<String, List<Integer>> payRollGroupMap = new HashMap<>(16);
        Map<String, List<Integer>> payRollSceneMap = new HashMap<>(16);
        Map<String, List<Integer>> calTaskMap = new HashMap<>(16);
        Set<String> adminOrgNumberSet = new HashSet<>(dataRowList.size());
        int successCount = 0;
        int failCount = 0;
        try {
            Map<Integer, Object> passRowMap = null;
            boolean isSuccess = true;
            // Every row advances lineIndex exactly once on each branch, so indexes stay aligned
            // with positions in dataRowList.
            for (Map<Integer, String> rowMap : dataRowList) {
                passRowMap = new HashMap<>(16);
                if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                    isSuccess = checkFieldRequriedForHisDataImport(rowMap, errDataList, lineIndex,
                        passRowMap, payRollGroupMap, payRollSceneMap);
                    // 收集行政组织编码
                    String adminOrgNumber = rowMap.get(9);
                    // The org number is collected even from rows that failed the required checks;
                    // only rows still in passDataRowMap are later checked against the lookup.
                    if (SWCStringUtils.isNotEmpty(adminOrgNumber)) {
                        adminOrgNumberSet.add(adminOrgNumber);
                    }
                } else {
                    isSuccess = checkFieldRequriedForCommon(rowMap, errDataList, lineIndex, passRowMap,
                        calTaskMap);
                }
                // 必填项校验不通过
                if (!isSuccess) {
                    lineIndex += 1;
                    continue;
                }
                // Item checks run only after required fields pass; a row failing them is counted
                // failed and its format errors stay in errDataList.
                if (!checkItemValue(columnIndexMap, passRowMap, errDataList, lineIndex, rowMap)) {
                    lineIndex += 1;
                    continue;
                }
                if (isSuccess) {
                    // Rows are keyed by their global index, which every later check uses to remove
                    // failing rows and to add error entries.
                    passDataRowMap.put(lineIndex, passRowMap);
                }
                lineIndex += 1;
            }
            // Both checks run after all rows are read, and each removes its failing rows from
            // passDataRowMap; the group check runs first.
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                // 校验薪资核算组
                checkPayRollGroup(payRollGroupMap, passDataRowMap, errDataList, orgId);
                // 校验薪资核算场景
                checkPayRollScene(payRollSceneMap, passDataRowMap, errDataList);
            }
            // calTaskMap fills only for the common type, so this check applies to it alone; an
            // empty map skips the queries.
            if (calTaskMap.size() > 0) {
                checkCalTaskIsExist(calTaskMap, errDataList, passDataRowMap, orgId);
            }

            // adminOrgMap stays null for the common type; saveData only passes it on in the
            // history-data branch.
            Map<String, DynamicObject> adminOrgMap = null;
            if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
                // 查询行政组织信息
                adminOrgMap = getAdminOrgByNumber(adminOrgNumberSet);
                // 校验挂靠行政组织是否存在
                checkAdminOrg(adminOrgMap, errDataList, passDataRowMap);
            }
            // 判断此次引入是否已被取消
            if (isCancel(cacheKey)) {
                // Returning here skips the save, but the finally block still runs: it appends this
                // chunk's errors and reports zero successes and zero failures.
                return;
            }
            // 保持可以正常导入的数据
            saveData(passDataRowMap, columnIndexMap, writeTaskType, adminOrgMap);
            // Failures are derived, not counted: 500 rows with 480 saved report 480 and 20,
            // covering rows rejected at any stage.
            successCount = passDataRowMap.size();
            failCount = dataRowList.size() - successCount;
        } catch (Exception e) {
            // Any exception, from a lookup, a bad datatypeid or saveData's wrapped failure,
            // discards the row errors collected so far and marks the whole chunk failed.
            logger.error(e);
            successCount = 0;
            failCount = dataRowList.size();
            // 将校验过的数据清楚，全部打上运行时错误的标记
            errDataList.clear();
            setErrorData(dataRowList.size(), lineIndexVer, errDataList, e.getMessage());
        } finally {
            // Runs on success, cancel and failure alike, so the shared error list and the progress
            // counters receive this chunk's outcome.
            allErrDataList.addAll(errDataList);
            // 更新引入进度
            ImportTaskUtils.updateImportDataProgress(successCount, failCount, cacheKey, null);
        }
    }

    /**
     * 校验挂靠行政组织是否存在
     * <p>
     * checkAdminOrg
     * </p>
     *
     * @param adminOrgMap
     * @param errDataList
     * @param passDataRowMap
     */
    private void checkAdminOrg(Map<String, DynamicObject> adminOrgMap,
            List<Map<String, String>> errDataList, Map<Integer, Map<Integer, Object>> passDataRowMap) {
        DynamicObject adminOrg;
        String errorMsg = ResManager.loadKDString("挂靠行政组织不存在。", "ImportTaskGuideImportService_12",
            "swc-hsas-business", new Object[0]);
        // 满足条件的行号
        List<Integer> errorIndexList = new ArrayList<>(passDataRowMap.size());
        // 校验每行挂靠行政组织是否存在
        String adminNumber;
        // Only rows still passing are checked, and removal is left to addErrorData after the loop
        // because the map must not change while its entry set is iterated.
        for (Map.Entry<Integer, Map<Integer, Object>> entry : passDataRowMap.entrySet()) {
            Map<Integer, Object> paramMap = entry.getValue();
            adminNumber = (String)paramMap.get(9);
            // An empty org number is optional and passes; only a filled number absent from
            // adminOrgMap fails.
            if (SWCStringUtils.isEmpty(adminNumber)) {
                continue;
            }
            adminOrg = adminOrgMap.get(adminNumber);
            if (adminOrg == null) {
                errorIndexList.add(entry.getKey());
            }
        }
        if (!CollectionUtils.isEmpty(errorIndexList)) {
            addErrorData(errorIndexList, errDataList, passDataRowMap, errorMsg);
        }
    }

    /**
     * 校验必填字段
     * <p>
     * checkFieldRequriedForCommon
     * </p>
     *
     * @param rowMap
     * @param errDataList
     * @param lineIndex
     * @param passRowMap
     * @param calTaskMap
     * @return
     */
    private boolean checkFieldRequriedForCommon(Map<Integer, String> rowMap,
            List<Map<String, String>> errDataList, int lineIndex, Map<Integer, Object> passRowMap,
            Map<String, List<Integer>> calTaskMap) {
        // Columns 0 to 3 are all required and checked in order; the first empty one adds a single
        // error and returns false, so a row gets at most one required-field error.
        String msg = ResManager.loadKDString("{0}为必填项。", "ImportTaskGuideImportService_2",
            "swc-hsas-business", new Object[0]);
        // 校验必填字段
        if (SWCStringUtils.isEmpty(rowMap.get(0))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.CALTASK_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(0, rowMap.get(0));

        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(1, rowMap.get(1));

        if (SWCStringUtils.isEmpty(rowMap.get(2))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.NAME_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(2, rowMap.get(2));

        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getItemName())));
            return false;
        }
        passRowMap.put(3, rowMap.get(3));
        // Only rows passing all four checks are grouped by the task name in column 0, for the
        // batch lookup in checkCalTaskIsExist.
        List<Integer> lineIndexList = calTaskMap.get(rowMap.get(0));
        if (lineIndexList == null) {
            lineIndexList = new ArrayList<>(10);
            calTaskMap.put(rowMap.get(0), lineIndexList);
        }
        lineIndexList.add(lineIndex);
        return true;
    }

    /**
     * 校验薪资核算任务是否存在
     * <p>
     * checkCalTaskIsExist
     * </p>
     *
     * @param calTaskNameMap
     * @param errDataList
     * @param passDataRowMap
     * @param orgId
     */
    private void checkCalTaskIsExist(Map<String, List<Integer>> calTaskNameMap,
            List<Map<String, String>> errDataList, Map<Integer, Map<Integer, Object>> passDataRowMap, Long orgId) {
        // 获取薪资核算任务
        Map<String, DynamicObject> calTaskMap = getCalTaskByName(calTaskNameMap);
        String taskNotExistMsg = ResManager.loadKDString("薪资核算任务不存在。", "ImportTaskGuideImportService_11",
            "swc-hsas-business", new Object[0]);
        String orgNotEqualMsg =
            ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。", "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[0]);
        DynamicObject calTask = null;
        // 薪资核算组id集合
        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        // 薪资核算场景id集合
        Set<Long> payRollSceneIdSet = new HashSet<>(16);
        Map<String, List<Integer>> checkPassDataMap = new HashMap<>(calTaskNameMap.size());
        // First pass: rows naming an unknown task, or a task whose payroll group's org differs
        // from orgId, are reported and removed; the surviving tasks' group and scene ids are
        // gathered for one permission query each.
        for (Map.Entry<String, List<Integer>> entry : calTaskNameMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, taskNotExistMsg);
                continue;
            }
            // 校验薪资核算组的管理组织
            if (!SWCObjectUtils.equals(orgId, calTask.getLong("payrollgroup.org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }
            payRollGroupIdSet.add(calTask.getLong("payrollgroup.id"));
            payRollSceneIdSet.add(calTask.getLong("payrollscene.id"));
            checkPassDataMap.put(entry.getKey(), entry.getValue());
        }

        // When no task survived the first pass, the permission queries are skipped.
        if (checkPassDataMap.size() == 0) {
            return;
        }

        // 获取有权限的核算组和核算场景
        DynamicObjectCollection payRollData = getHasPermPayRollGroupData(payRollGroupIdSet);
        DynamicObjectCollection paySceneData = getHasPermsPayRollSceneData(payRollSceneIdSet);
        // The id sets are replaced by the subsets the user's data rule allows.
        payRollGroupIdSet =
            payRollData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        payRollSceneIdSet =
            paySceneData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        String noPayRollGroupPermMsg =
            ResManager.loadKDString("您对该薪资核算组无数据权限，请检查后重新填写。", "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[0]);
        String noPayRollScenePermMsg =
            ResManager.loadKDString("您对该薪资核算场景无数据权限，请检查后重新填写。", "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[0]);

        Map<Integer, Object> rowMap = null;

        // Second pass over surviving task names: group permission is checked before scene
        // permission, so a row lacking both gets only the group message.
        for (Map.Entry<String, List<Integer>> entry : checkPassDataMap.entrySet()) {
            calTask = calTaskMap.get(entry.getKey());
            if (null == calTask) {
                continue;
            }
            // 校验薪资核算组权限
            if (!payRollGroupIdSet.contains(calTask.getLong("payrollgroup.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollGroupPermMsg);
                continue;
            }
            // 校验薪资核算场景权限
            if (!payRollSceneIdSet.contains(calTask.getLong("payrollscene.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPayRollScenePermMsg);
                continue;
            }

            for (Integer lineIndex : entry.getValue()) {
                rowMap = passDataRowMap.get(lineIndex);
                // Grouped indexes can include rows rejected by checkItemValue, which were never
                // put in passDataRowMap, hence the null check.
                if (rowMap == null) {
                    continue;
                }
                // Negative keys sit outside the sheet's column indexes and carry the task's
                // payroll group id (-1) and scene id (-2) in the row map handed to saveData.
                rowMap.put(-1, calTask.getLong("payrollgroup.id"));
                rowMap.put(-2, calTask.getLong("payrollscene.id"));
            }
        }
    }

    /**
     * 添加错误数据,并移除passMap中的数据
     * <p>
     * addErrorData
     * </p>
     *
     * @param lineIndexList
     * @param errDataList
     * @param passDataRowMap
     * @param msg
     */
    private void addErrorData(List<Integer> lineIndexList, List<Map<String, String>> errDataList,
            Map<Integer, Map<Integer, Object>> passDataRowMap, String msg) {
        // Each index gets its own error entry; removing an index already gone from passDataRowMap
        // does nothing, so the same row can be reported by several checks.
        for (Integer index : lineIndexList) {
            errDataList.add(assembleErrMap(index, false, msg));
            passDataRowMap.remove(index);
        }
    }

    /**
     * 获取薪资核算任务
     * <p>
     * getCalTaskByName
     * </p>
     *
     * @param calTaskMap
     * @return
     */
    private Map<String, DynamicObject> getCalTaskByName(Map<String, List<Integer>> calTaskMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,name,payrollgroup.id,payrollscene.id,payrollgroup.org.id";
        // Matches on exact name among tasks not in the DISUSED state and with tasktype "0" or "1".
        QFilter qFilter = new QFilter("name", "in", calTaskMap.keySet());
        qFilter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        qFilter.and("tasktype", "in", new String[] {"0", "1"});
        DynamicObjectCollection calTaskData =
            helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        // When two tasks share a name, the merge function keeps the first one the query returned.
        return calTaskData.stream()
            .collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj, (k1, key2) -> k1));
    }

    /**
     * 根据编码获取行政组织
     * <p>
     * getAdminOrgByNumber
     * </p>
     *
     * @param adminOrgNumberSet
     * @return
     */
    private Map<String, DynamicObject> getAdminOrgByNumber(Set<String> adminOrgNumberSet) {
        // An empty set returns an empty, non-null map without querying, which checkAdminOrg relies
        // on when it reads from the map.
        if (adminOrgNumberSet.size() == 0) {
            return new HashMap<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("haos_adminorghr");
        // Only orgs with status "C" that satisfy the current history-version filter are matched by
        // number.
        QFilter filter = new QFilter("number", "in", adminOrgNumberSet);
        filter.and("status", "=", "C");
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObjectCollection adminOrgs =
            helper.queryOriginalCollection("id,name,number", new QFilter[] {filter});
        return adminOrgs.stream().collect(
            Collectors.toMap(adminOrg -> adminOrg.getString("number"), adminOrg -> adminOrg));
    }

    /**
     * 校验必填字段
     * <p>
     * checkFieldRequriedForHisDataImport
     * </p>
     *
     * @param rowMap
     * @param errDataList
     * @param lineIndex
     * @param passRowMap
     * @param payRollGroupMap
     * @param payRollSceneMap
     * @return
     */
    private boolean checkFieldRequriedForHisDataImport(Map<Integer, String> rowMap,
            List<Map<String, String>> errDataList, int lineIndex, Map<Integer, Object> passRowMap,
            Map<String, List<Integer>> payRollGroupMap, Map<String, List<Integer>> payRollSceneMap) {
        // Required columns are 1, 3, 4, 6 and 7; columns 0, 2, 8, 9 and 10 are copied only when
        // filled, and column 5 is parsed when filled. The first failure returns false, so a row
        // gets one error at most.
        String msg = ResManager.loadKDString("{0}为必填项。", "ImportTaskGuideImportService_2",
            "swc-hsas-business", new Object[0]);
        // 校验必填字段
        if (SWCStringUtils.isNotEmpty(rowMap.get(0))) {
            passRowMap.put(0, rowMap.get(0));
        }

        if (SWCStringUtils.isEmpty(rowMap.get(1))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.PAYROLLGROUP.getItemName())));
            return false;
        }
        // The group name is recorded for the batch check before later required fields are
        // examined, so a row failing below still has its index in payRollGroupMap.
        List<Integer> payRollGroupList =
            payRollGroupMap.getOrDefault(rowMap.get(1), new ArrayList<>());
        payRollGroupList.add(lineIndex);
        payRollGroupMap.put(rowMap.get(1), payRollGroupList);
        passRowMap.put(1, rowMap.get(1));

        if (SWCStringUtils.isNotEmpty(rowMap.get(2))) {
            List<Integer> payRollSceneList =
                payRollSceneMap.getOrDefault(rowMap.get(2), new ArrayList<>());
            payRollSceneList.add(lineIndex);
            payRollSceneMap.put(rowMap.get(2), payRollSceneList);
            passRowMap.put(2, rowMap.get(2));
        }

        if (SWCStringUtils.isEmpty(rowMap.get(3))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.CALPERIOD_TYPE.getImportColumnName())));
            return false;
        }
        passRowMap.put(3, rowMap.get(3));

        if (SWCStringUtils.isEmpty(rowMap.get(4))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.CALPERIOD.getImportColumnName())));
            return false;
        }
        passRowMap.put(4, rowMap.get(4));
        if (SWCStringUtils.isNotEmpty(rowMap.get(5))) {
            try {
                // Column 5 is stored as a Date parsed with the yyyy-MM-dd pattern; text that does
                // not parse yields the payment-date format error and rejects the row.
                passRowMap.put(5,
                    SWCDateTimeUtils.parseDate(rowMap.get(5), "yyyy-MM-dd"));
            } catch (ParseException e) {
                errDataList.add(assembleErrMap(lineIndex, false, ResManager.loadKDString(
                    "支付日期格式格式错误。", "ImportTaskGuideImportService_3", "swc-hsas-business",
                    new Object[0])));
                return false;
            }
        }
        if (SWCStringUtils.isEmpty(rowMap.get(6))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.EMP_NUMBER.getImportColumnName())));
            return false;
        }
        passRowMap.put(6, rowMap.get(6));

        if (SWCStringUtils.isEmpty(rowMap.get(7))) {
            errDataList.add(assembleErrMap(lineIndex, false,
                MessageFormat.format(msg, PresetItemEnum.NAME.getImportColumnName())));
            return false;
        }

        passRowMap.put(7, rowMap.get(7));
        if (SWCStringUtils.isNotEmpty(rowMap.get(8))) {
            passRowMap.put(8, rowMap.get(8));
        }
        if (SWCStringUtils.isNotEmpty(rowMap.get(9))) {
            passRowMap.put(9, rowMap.get(9));
        }
        if (SWCStringUtils.isNotEmpty(rowMap.get(10))) {
            passRowMap.put(10, rowMap.get(10));
        }
        return true;
    }

    /**
     * 出现未知异常错误,塞入未知异常错误信息
     * <p>
     * setErrorData
     * </p>
     *
     * @param size
     *            入参
     * @param lineIndexVer
     *            行数
     * @param errDataList
     *            出参
     * @param errorMsg
     *            异常错误信息
     */
    private void setErrorData(int size, int lineIndexVer,
            List<Map<String, String>> errDataList, String errorMsg) {
        // Numbers every row of the failed chunk with the same message: size 500 from lineIndexVer
        // 1000 adds entries 1000 through 1499.
        for (int i = 0; i < size; i++) {
            errDataList.add(assembleErrMap(lineIndexVer, false, errorMsg));
            lineIndexVer += 1;
        }
    }

    /**
     * 校验薪资核算场景是否存在
     * <p>
     * checkPayRollScene
     * </p>
     *
     * @param payRollSceneMap
     *            将引入的数据以名称为key,一行数据的序号集合为value的方式来存入，(如果是系统中存在的核算组，而引入数据中有多个，只需判断一次即可)
     *            key,字段名称、value:字段名称在引入数据中重复的序号集合
     * @param passDataRowMap
     *            出参，预处理结束后，可能可以成功导入的数据
     * @param errDataList
     *            异常错误数据
     */
    private void checkPayRollScene(Map<String, List<Integer>> payRollSceneMap,
            Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList) {
        // No row named a scene, so no query is made.
        if (payRollSceneMap.size() == 0) {
            return;
        }
        // 获取系统中的薪资核算场景数据，可以用来精准处理每一行是否可以通过校验
        Map<String, Long> nameMap = getPayRollSceneData(payRollSceneMap.keySet());
        String msg =
            ResManager.loadKDString("薪资核算场景不存在。", "ImportTaskGuideImportService_6", "swc-hsas-business", new Object[0]);
        String noPermMsg =
            ResManager.loadKDString("您对该薪资核算场景无数据权限，请检查后重新填写。", "ImportTaskGuideImportService_7",
                "swc-hsas-business", new Object[0]);
        // Permission is checked only for scenes found by name; their ids drive one query through
        // the user's data rule.
        Set<Long> payRollScenneIdSet = nameMap.values().stream().collect(Collectors.toSet());
        // 获取对应权限规则内的核算场景
        DynamicObjectCollection result = getHasPermsPayRollSceneData(payRollScenneIdSet);
        Set<Long> hasPermIdSet =
            result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 比对数据库中的数据别存在，权限是否存在
        Long payRollSceneId = null;
        // Existence is checked before permission, so a missing scene reports only the not-exist
        // message.
        for (Map.Entry<String, List<Integer>> entry : payRollSceneMap.entrySet()) {
            payRollSceneId = nameMap.get(entry.getKey());
            if (payRollSceneId == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }

            if (!hasPermIdSet.contains(payRollSceneId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }

            // 填充每一行的核算场景
            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // The scene name in column 2 is replaced with its id, so from here the row
                    // holds a Long there instead of text.
                    rowMap.put(2, payRollSceneId);
                }
            }
        }
    }
    
    /**
     * 获取薪资核算场景数据
     * <p>
     * getPayRollSceneData
     * </p>
     *
     * @param nameSet
     * @return
     */
    private Map<String, Long> getPayRollSceneData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // Only current-version scenes with status "C" and enable "1" are matched by name.
        QFilter qFilter = new QFilter("name", "in", nameSet); // 名称
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        String fields = "id,name";
        DynamicObjectCollection result =
            helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
        return result.stream().collect(
            Collectors.toMap(obj -> obj.getString("name"), obj -> obj.getLong("id")));
    }

    /**
     * 获取有权限的薪资核算场景
     * <p>
     * getHasPermsPayRollSceneData
     * </p>
     *
     * @param payRollScenneIdSet
     * @return
     */
    private DynamicObjectCollection getHasPermsPayRollSceneData(Set<Long> payRollScenneIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // The current user's data rule on the payrollscene property of hsas_temporarydata narrows
        // the ids; when no rule comes back, the query filters by id alone.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
            "hsas_temporarydata", "payrollscene", "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollScenneIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * 获取薪资核算组的数据
     * <p>
     * getPayRollGroupData
     * </p>
     *
     * @param nameSet
     * @return
     */
    private DynamicObjectCollection getPayRollGroupData(Set<String> nameSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter qFilter = new QFilter("name", "in", nameSet); // 名称
        qFilter.and(BaseDataHisHelper.getHisCurrFilter());
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        // org.id is fetched so checkPayRollGroup can choose among same-named groups and compare
        // each group's org with orgId.
        String fields = "id,name,org.id";
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }

    /**
     * 获取有权限范围内的薪资核算组数据
     * <p>
     * getHasPermPayRollGroupData
     * </p>
     *
     * @param payRollGroupIdSet
     * @return
     */
    private DynamicObjectCollection getHasPermPayRollGroupData(Set<Long> payRollGroupIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Same pattern as the scene lookup, applied to the payrollgroup property; a null rule
        // leaves only the id filter.
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X",
            "hsas_temporarydata", "payrollgroup",
            "47150e89000000ac");
        QFilter filter = new QFilter("id", "in", payRollGroupIdSet);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }
        return helper.queryOriginalCollection("id", new QFilter[] {filter});
    }

    /**
     * 校验薪资核算组的非法性
     * <p>
     * checkPayRollGroup
     * </p>
     *
     * @param payRollGroupMap
     * @param passDataRowMap
     * @param errDataList
     * @param orgId
     */
    private void checkPayRollGroup(Map<String, List<Integer>> payRollGroupMap,
            Map<Integer, Map<Integer, Object>> passDataRowMap, List<Map<String, String>> errDataList, Long orgId) {
        if (payRollGroupMap.size() == 0) {
            return;
        }
        // 查询薪资核算组数据
        DynamicObjectCollection result = getPayRollGroupData(payRollGroupMap.keySet());
        // Ids of all same-named groups are collected before the merge below, so the permission
        // query also covers groups the merge drops; in the merge, when the later duplicate's org
        // differs from orgId, the earlier one is kept whatever its org.
        Set<Long> idSet = result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // For duplicate group names, the group whose org matches orgId is kept.
        Map<String, DynamicObject> payRollMap = result.stream()
            .collect(Collectors.toMap(obj -> obj.getString("name"), obj -> obj,
                (k1, k2) -> SWCObjectUtils.equals(orgId, k2.getLong("org.id")) ? k2 : k1));

        String msg =
            ResManager.loadKDString("薪资核算组不存在。", "ImportTaskGuideImportService_5", "swc-hsas-business", new Object[0]);
        String noPermMsg =
            ResManager.loadKDString("您对该薪资核算组无数据权限，请检查后重新填写。", "ImportTaskGuideImportService_8",
                "swc-hsas-business", new Object[0]);
        // 查询有权限的核算组
        result = getHasPermPayRollGroupData(idSet);
        Set<Long> hasPermIdSet =
            result.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        String orgNotEqualMsg =
            ResManager.loadKDString("薪资核算组与算发薪管理组织不匹配。", "ImportTaskGuideImportService_9",
                "swc-hsas-business", new Object[0]);

        Long payRollGroupId = null;
        DynamicObject payRollObj = null;
        // Checks run in the order existence, permission, then org match, and the first failure
        // gives the row its only message from this check.
        for (Map.Entry<String, List<Integer>> entry : payRollGroupMap.entrySet()) {
            payRollObj = payRollMap.get(entry.getKey());

            if (payRollObj == null) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, msg);
                continue;
            }
            payRollGroupId = payRollObj.getLong("id");
            if (!hasPermIdSet.contains(payRollGroupId)) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, noPermMsg);
                continue;
            }
            // 校验薪资核算组管理的组织是否与算发薪组织相同
            if (!SWCObjectUtils.equals(orgId, payRollObj.getLong("org.id"))) {
                addErrorData(entry.getValue(), errDataList, passDataRowMap, orgNotEqualMsg);
                continue;
            }
            // 填充每一行的核算组
            for (Integer lineIndex : entry.getValue()) {
                Map<Integer, Object> rowMap = passDataRowMap.get(lineIndex);
                if (rowMap != null) {
                    // The group name in column 1 is swapped for the group id, as checkPayRollScene
                    // does for column 2.
                    rowMap.put(1, payRollGroupId);
                }
            }
        }
    }

    /**
     * 校验定义项字段的数据合法性
     * <p>
     * checkItemValue
     * </p>
     *
     * @param columnIndexMap
     * @param passRowMap
     * @param errDataList
     * @param lineIndex
     * @param rowMap
     * @return
     */
    private boolean checkItemValue(Map<Integer, List<Map<String, String>>> columnIndexMap,
            Map<Integer, Object> passRowMap, List<Map<String, String>> errDataList,
            int lineIndex, Map<Integer, String> rowMap) {
        String itemValue = null;
        String itemName = null;
        long dataTypeId;
        boolean isPass = true;
        String msg = ResManager.loadKDString("{0}数据格式填写错误。", "ImportTaskGuideImportService_4",
            "swc-hsas-business", new Object[0]);
        BigDecimal value;
        // Every mapped column is checked and errors accumulate, so one row can get several format
        // errors; empty cells are skipped and leave nothing in passRowMap.
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            itemValue = rowMap.get(entry.getKey());
            if (SWCStringUtils.isEmpty(itemValue)) {
                continue;
            }
            for (Map<String, String> itemMap : entry.getValue()) {
                // A missing or non-numeric datatypeid throws here; checkImportData's catch then
                // fails the whole chunk.
                dataTypeId = Long.parseLong(itemMap.get("datatypeid"));
                itemName = itemMap.get("name");
                // Type 1050 values are parsed as dates and stored reformatted as yyyy-MM-dd; when
                // one column maps to several items, later items see the reformatted text.
                if (1050L == dataTypeId) {
                    try {
                        itemValue =
                            SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemValue), "yyyy-MM-dd");
                        passRowMap.put(entry.getKey(), itemValue);
                    } catch (ParseException e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else if (1010L == dataTypeId || 1020L == dataTypeId) {
                    try {
                        // Types 1010 and 1020 must parse as BigDecimal and are stored in plain
                        // notation: "1e3" becomes "1000" and "12.50" stays "12.50".
                        value = new BigDecimal(itemValue);
                        passRowMap.put(entry.getKey(), value.toPlainString());
                    } catch (Exception e) {
                        isPass = false;
                        errDataList.add(assembleErrMap(lineIndex, false, MessageFormat.format(msg, itemName)));
                    }
                } else {
                    // Any other data type is stored as the raw cell text without checks.
                    passRowMap.put(entry.getKey(), itemValue);
                }
            }
        }
        return isPass;
    }

    /**
     * 获取在迁移模板列名与项目的对应关系
     * <p>
     * getColumnIndexMap
     * </p>
     *
     * @return
     */
    private Map<Integer, List<Map<String, String>>> getColumnIndexMap() {
        List<Map<String, String>> columnHeadList =
            ImportTaskUtils.getColumnHeadList(migrationtplId, importTaskId);
        // Groups template item definitions by their columnIndex, parsed from text, so several
        // items can share one column: two entries with columnIndex "12" end in one list under key
        // 12.
        Map<Integer, List<Map<String, String>>> columnIndexMap = columnHeadList.stream()
            .collect(Collectors.groupingBy(obj -> Integer.valueOf(obj.get("columnIndex"))));
        return columnIndexMap;
    }

    /**
     * 校验模板是否合法
     * <p>
     * checkExcelTemplate
     * </p>
     *
     * @param dataHeadList
     *            方法实参
     * @param errDataList
     *            异常的列头列表
     */
    private void checkExcelTemplate(List<Map<Integer, String>> dataHeadList, Set<String> errDataList) {
        // 这里的非法数据是指:预置字段改了名字,被删除(是指这一列整列都没了),
        List<String> fixColumnNameList = ImportTaskUtils.getFixColumnNameList();
        // Only the first header row read is checked.
        Map<Integer, String> dataHeadMap = dataHeadList.get(0);
        // A position passes if its header text is any name in the fixed list, not only the name
        // for that position; a renamed or deleted column adds its preset name once, since
        // errDataList is a set.
        if (!fixColumnNameList.contains(dataHeadMap.get(0))) {
            errDataList.add(PresetItemEnum.CALTASK.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(1))) {
            errDataList.add(PresetItemEnum.PAYROLLGROUP.getImportColumnName());
        }

        if (!fixColumnNameList.contains(dataHeadMap.get(2))) {
            errDataList.add(PresetItemEnum.PAYROLLSCENE.getImportColumnName());
        }

        if (!fixColumnNameList.contains(dataHeadMap.get(3))) {
            errDataList.add(PresetItemEnum.CALPERIOD_TYPE.getImportColumnName());
        }

        if (!fixColumnNameList.contains(dataHeadMap.get(4))) {
            errDataList.add(PresetItemEnum.CALPERIOD.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(5))) {
            errDataList.add(PresetItemEnum.PAYTIME.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(6))) {
            errDataList.add(PresetItemEnum.EMP_NUMBER.getImportColumnName());
        }

        if (!fixColumnNameList.contains(dataHeadMap.get(7))) {
            errDataList.add(PresetItemEnum.NAME.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(8))) {
            errDataList.add(PresetItemEnum.SALARYFILE_NUMBER.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(9))) {
            errDataList.add(PresetItemEnum.ADMINORG.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(10))) {
            errDataList.add(PresetItemEnum.EMPGROUP.getImportColumnName());
        }
    }

    /**
     * 校验excel模板
     * <p>
     * checkExcelTemplateForCommon
     * </p>
     *
     * @param dataHeadList
     * @param errDataList
     */
    private void checkExcelTemplateForCommon(List<Map<Integer, String>> dataHeadList, Set<String> errDataList) {
        // 这里的非法数据是指:预置字段改了名字,被删除(是指这一列整列都没了),
        List<String> fixColumnNameList = ImportTaskUtils.getFixColumnNameForCommonList();
        // Same membership test against the common list, over the four leading columns only.
        Map<Integer, String> dataHeadMap = dataHeadList.get(0);
        if (!fixColumnNameList.contains(dataHeadMap.get(0))) {
            errDataList.add(PresetItemEnum.CALTASK_COMMON_AND_ADD.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(1))) {
            errDataList.add(PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(2))) {
            errDataList.add(PresetItemEnum.NAME_COMMON_AND_ADD.getImportColumnName());
        }
        if (!fixColumnNameList.contains(dataHeadMap.get(3))) {
            errDataList.add(PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD.getImportColumnName());
        }
    }

    /**
     * Every call in this class passes isAll as false, so each entry marks a single-row error;
     * dataIndex is the row's global position in dataRowList, as text.
     */
    private Map<String, String> assembleErrMap(int dataIndex, boolean isAll, String msg) {
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("errMsg", msg);
        // 是否是全行有错误的（全行样式：粉色背景）
        errMap.put("isAll", isAll ? "1" : "0");
        errMap.put("dataIndex", String.valueOf(dataIndex));
        return errMap;
    }

    /**
     * 以行为单位解析excel文本
     * <p>
     * readExcelData
     * </p>
     *
     * @param dataHeadList
     *            方法实参
     * @param dataRowList
     *            方法实参
     * @param headIndex
     *            方法实参
     * @param dataEndIndex
     *            方法实参
     * @throws KDBizException
     */
    private void readExcelData(List<Map<Integer, String>> dataHeadList, List<Map<Integer, String>> dataRowList,
            int headIndex, int dataEndIndex) throws KDBizException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the file stream whether reading succeeds or fails.
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows before the header index or after dataEndIndex are ignored, and rows
                    // with no cells are dropped, so blank lines do not count toward totalCount.
                    if (row.getRowNum() == headIndex) {
                        dataHeadList.add(row.getData());
                    } else if (row.getRowNum() > headIndex && row.getRowNum() <= dataEndIndex
                        && row.getData().size() > 0) {
                        dataRowList.add(row.getData());
                    }
                }
            });
        } catch (Throwable ex) {
            // Catching Throwable turns any read or parse failure, errors included, into a
            // KDBizException with the full stack trace, which reaches parseAndCheckExcelData's
            // caller before any background task is created.
            logger.error("parse excel error,", ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }

}
