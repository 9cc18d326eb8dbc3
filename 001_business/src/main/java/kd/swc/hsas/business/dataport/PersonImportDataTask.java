/*
 * Runs one step of a spreadsheet import on a worker thread: either reading uploaded Excel files
 * into per-file row queues, or draining those queues and saving the rows as dynamic objects for
 * several related entities. The two actions share the PersonImportConfig, whose data queues,
 * completion checks and per-file loggers are the hand-off between the reading task and the
 * importing task. Importing goes batch by batch: rows become dynamic objects, lookup values are
 * resolved in one query per base entity and import property, the batch is validated, then saved in
 * one transaction. When a save fails, rows without errors are queued for a second attempt. At the
 * end results are summed, failed rows are written out again and the user's cache entries for the
 * files are cleared, with import plugins from the config called at fixed points along the way.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.swc.hsas.common.entity.ImportEntity;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;

/**
 * Callable whose call() returns null; the work and its results go through conf, the import log and
 * the progress feedback rather than the return value. One instance handles one action string.
 */
public class PersonImportDataTask implements Callable<Object> {

    private static Log log = LogFactory.getLog(PersonImportDataTask.class);
    /**
     * Template for the key built by getCacheKey, filled with the main entity id and the page id.
     */
    private static final String IMPORT_NUMBER_FORMAT = "IMPORT_%s_%s";

    /**
     * Caller's request context, copied onto the worker thread in call() so user id and other
     * context reads work there.
     */
    private RequestContext ctx;
    /**
     * Shared with the reading task: holds the per-file queues and loggers, the plugins, the form
     * view and the progress callback used throughout.
     */
    private PersonImportConfig conf;
    /**
     * Selects the work in call(), "resolveExcel" or "importData"; any other value does nothing
     * except the context reset in finally.
     */
    private String action;

    public PersonImportDataTask(RequestContext ctx, PersonImportConfig conf, String action) {
        this.ctx = ctx;
        this.conf = conf;
        this.action = action;
    }

    /**
     * Builds "IMPORT_<entity>_<page>" and keeps at most the first 50 characters. For example an
     * entity id of 15 characters and a page id of 40 give 8 + 15 + 40 = 63 characters, cut to 50,
     * so two page ids that differ only past that point yield the same key.
     */
    public static String getCacheKey(String mainEntityId, String pageId) {
        String cacheKey = String.format(IMPORT_NUMBER_FORMAT, mainEntityId, pageId);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    @Override
    public Object call() throws Exception {
        try {
            // The context copied here is cleared again in finally, so the thread does not keep
            // this request's context after the task.
            RequestContext.copyAndSet(ctx);
            switch (action) {
                case "resolveExcel":
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始解析数据。。。");
                    resolve(conf.getUrlLoggers());
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始解析数据。。。结束");
                    break;
                case "importData":
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始引入数据。。。");
                    importData();
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始引入数据。。。结束");
                    break;
                default:
            }
        } catch (Exception e) {
            // On any failure the user's cache entries for these files are cleared, for either
            // action, and the exception is rethrown wrapped in a RuntimeException so whoever waits
            // on the task sees it.
            log.error(e);
            removeImportCache(conf.getImportEntityRel().getMainEntity().getEntityId(),
                    conf.getUrlLoggers().keySet());
            throw new RuntimeException(e);
        } finally {
            // For importData the entries are cleared whether the run succeeded or not; on failure
            // this comes after the catch has already cleared them once.
            if (SWCStringUtils.equals("importData", action)) {
                removeImportCache(conf.getImportEntityRel().getMainEntity().getEntityId(),
                        conf.getUrlLoggers().keySet());
            }
            RequestContext.set(null);
        }
        return null;
    }

    // 下载附件并解析数据到队列
    private void resolve(Map<String, PersonImportLogger> urlLoggers) {
        // Producer side: each file URL is downloaded and streamed through
        // PersonImportSheetHandler, which is given that file's queue from conf; one ExcelReader
        // serves all files in turn.
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();
        for (Map.Entry<String, PersonImportLogger> urlLogger : urlLoggers.entrySet()) {
            String path = urlLogger.getKey();
            log.info(conf.getFormView().getPageId() + "----引入准备下载文件----");
            // try-with-resources closes each download stream even when parsing throws.
            try (InputStream in = service.getInputStream(path);) {
                excelReader.read(in, new PersonImportSheetHandler(conf, path,
                        conf.getDataQueues().get(path)));
            } catch (Throwable e) {
                // A KDBizException wrapped as the cause gives its own message as the file's error;
                // anything else is formatted in full. Either way the error is logged against row
                // 0, that is the file as a whole.
                Throwable cause = e.getCause();
                if (cause instanceof KDBizException) {
                    urlLogger.getValue().putRowError(0, cause.getMessage());
                } else {
                    urlLogger.getValue().putRowError(0, ImportLogger.formatException(e));
                }
                log.error(e);
                // After a failure an empty row is queued and the file is marked complete, so the
                // consumer's poll returns at once instead of waiting for rows that will never
                // come, and its loop can end for this file.
                conf.getDataQueues().get(path).add(new ImportBillData(new JSONObject(), 0, 0));
                conf.addCompleteUrl(path);
            }
        }
    }

    // 导入数据
    private void importData() throws Exception {
        // Consumer side: files are handled one after another in the order of conf's logger map,
        // each with its own data queue and a fresh reimport queue.
        try {
            // 获取队列
            Map<String, LinkedBlockingQueue<ImportBillData>> dataQueueMap = conf.getDataQueues();
            for (Map.Entry<String, PersonImportLogger> urlloggers : conf.getUrlLoggers().entrySet()) {
                LinkedBlockingQueue<ImportBillData> dataQueue = dataQueueMap.get(urlloggers.getKey());
                PersonImportLogger importLogger = urlloggers.getValue();
                // The reimport queue is local to this file and bounded at 15000 rows.
                LinkedBlockingQueue<ImportRowInfo> reimportDataQueue = new LinkedBlockingQueue<ImportRowInfo>(15000);
                ImportEntityRel importEntityRel = conf.getImportEntityRel();
                Map<String, String> entityOpRel = importEntityRel.getEntityOpRel();
                // 首次导入
                boolean isTimeOut = doImport(urlloggers, dataQueue, reimportDataQueue,
                        importEntityRel, entityOpRel, importLogger);
                // 未超时则对二次导入队列中的数据再导入一次
                if (!isTimeOut) {
                    doReimport(urlloggers, reimportDataQueue, importEntityRel, entityOpRel, importLogger);
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the summary in finally is still written and
            // progress still reaches 100.
            log.error("importData error...", e);
        } finally {
            // retdata marks the run complete and carries the per-file loggers under "info", where
            // resetErrorMsgIndex reads them.
            Map<String, Object> retdata = new HashMap<String, Object>(16);
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", conf.getUrlLoggers());
            // Only accumulates counts across files for the log entry and the final progress
            // message.
            PersonImportLogger totalImportLogger = new PersonImportLogger();
            // 汇总各文件的导入结果，有失败或未处理完的数据时输出错误数据文件
            for (Map.Entry<String, PersonImportLogger> urlLogger : conf.getUrlLoggers().entrySet()) {
                PersonImportLogger importLogger = urlLogger.getValue();
                // The failed count is the number of distinct row indexes in the log cache, so a
                // row with several messages counts once.
                int failQty = importLogger.getLogCache().size();
                importLogger.setFailed(failQty);
                totalImportLogger.setTotal(totalImportLogger.getTotal() + importLogger.getTotal());
                totalImportLogger.setSuccess(totalImportLogger.getSuccess()
                        + importLogger.getSuccess());
                totalImportLogger.setFailed(totalImportLogger.getFailed() + failQty);
                totalImportLogger.setRowIndex(totalImportLogger.getRowIndex()
                        + importLogger.getRowIndex());
                totalImportLogger.setLastRowIndex(totalImportLogger.getLastRowIndex()
                        + importLogger.getLastRowIndex());
                // An error file is produced when any row failed or when rowIndex stopped short of
                // lastRowIndex - 1, which the code treats as rows left unprocessed, for example
                // after a timeout. This runs before resetErrorMsgIndex, so the failed-sheet
                // handler sees the log keys exactly as stored during import.
                if (failQty > 0 || importLogger.getRowIndex() < importLogger.getLastRowIndex() - 1) {
                    outputFailedData(urlLogger);
                }
            }
            resetErrorMsgIndex(retdata);
            // The log entry gets the JSON of all per-file loggers plus the summed total and failed
            // counts.
            ImportLogHelper.logAll(conf.getLogId(), JSON.toJSONString(retdata),
                    totalImportLogger.getTotal(), totalImportLogger.getFailed());
            // 设置为100%
            conf.feedbackProgress(100, totalImportLogger, null);
        }
    }

    /**
     * 消费数据队列并导入
     * @return true 处理队列超时，false未超时
     * @throws InterruptedException
     */
    private boolean doImport(
            Map.Entry<String, PersonImportLogger> urlloggers,
            LinkedBlockingQueue<ImportBillData> dataQueue,
            LinkedBlockingQueue<ImportRowInfo> reimportDataQueue,
            ImportEntityRel importEntityRel,
            Map<String, String> entityOpRel,
            PersonImportLogger importLogger)
            throws
            InterruptedException {
        // Counts consecutive polls that brought no usable row; it goes back to 0 after every
        // batch.
        int timeout = 0;
        boolean isTimeOut = false;
        // 生产者没有生产完毕或者队列中还有数据时，不断的消费直到生产完毕。
        // 连续多次取不到数据时超时退出
        while (!conf.isComplete(urlloggers.getKey()) || !dataQueue.isEmpty()) {
            // Checked before polling, so it trips after six empty polls in a row; each empty poll
            // can wait up to a minute, so up to about six minutes without data ends the pass.
            if (timeout > 5) {
                // 超时，跳出
                isTimeOut = true;
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>(10);
            // poll() 获取并移除此队列的头部，在元素变得可用之前，最多等待指定的等待时间（如果有必要）。
            // 如果1分钟后还是没有数据，则会返回 null
            ImportBillData rowdata = dataQueue.poll(1, TimeUnit.MINUTES);
            // 阻塞超时退出；或者还没有读取完，但是队列中无数据时重试
            if (null == rowdata || rowdata.isEmpty()) {
                log.info(conf.getFormView().getPageId() + "...read...null");
                timeout++;
                continue;
            }
            rowdatas.add(rowdata);
            // 从队列中最多再取5000条数据
            dataQueue.drainTo(rowdatas, 5000);
            // The first row passed the empty check, so the filtered list always keeps at least one
            // entry, which syncFeedbackProgree relies on when it reads the last element.
            rowdatas = rowdatas.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
            timeout = 0;
            // 获取行号和数据
            List<ImportRowInfo> rowInfos = getImportRowInportantInfo(rowdatas, importLogger);
            // 组装主实体，辅助实体，关联基础资料数据
            assembleImportData(importEntityRel, rowInfos, importLogger);
            // 引入校验
            validateImportData(importEntityRel, entityOpRel, rowInfos, importLogger);
            // Plugins get the whole batch after validation and before saving, including rows that
            // already have errors.
            fireImplementAPIEvent(rowInfos, importLogger);
            importData(importEntityRel, entityOpRel, rowInfos, reimportDataQueue, importLogger);
            // 反馈进度
            syncFeedbackProgree(rowdatas, importLogger);
        }
        return isTimeOut;
    }
    
    /**
     * 二次导入，批量保存多个时，有可能是个别数据有问题，其他正确的拉出来再次导入一下
     * @param urlloggers urlloggers
     * @param reimportDataQueue reimportDataQueue
     * @param importEntityRel importEntityRel
     * @param entityOpRel entityOpRel
     * @param importLogger importLogger
     * @throws InterruptedException 
     */
    private void doReimport(
            Map.Entry<String, PersonImportLogger> urlloggers,
            LinkedBlockingQueue<ImportRowInfo> reimportDataQueue,
            ImportEntityRel importEntityRel,
            Map<String, String> entityOpRel,
            PersonImportLogger importLogger)
            throws
            InterruptedException {
        // Reached only after doImport ended without a timeout, when the completion check had
        // passed, so in effect the loop runs while the reimport queue still holds rows; timeout
        // rises only when a polled row is empty.
        int timeout = 0;
        while ((!conf.isComplete(urlloggers.getKey()) || !reimportDataQueue.isEmpty()) && timeout <= 5) {
            List<ImportRowInfo> rowInfos = new ArrayList<>(10);
            // A null poll leaves rowInfos empty and the save step below runs with an empty list.
            ImportRowInfo rowInfo = reimportDataQueue.poll(1, TimeUnit.MINUTES);
            if (null != rowInfo && !rowInfo.isEmpty()) {
                rowInfos.add(rowInfo);
                reimportDataQueue.drainTo(rowInfos, 5000);
                rowInfos = rowInfos.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
            } else if (null != rowInfo && rowInfo.isEmpty()) {
                log.info(conf.getFormView().getPageId() + "...read...null");
                timeout++;
                continue;
            }
            // The same reimport queue is passed on, so when this save fails again its error-free
            // rows are queued for yet another attempt.
            importData(importEntityRel, entityOpRel, rowInfos, reimportDataQueue, importLogger);
        }
    }
    /**
     * Log keys are stored as startIndex + 1 (see getImportRowInportantInfo), so each key is
     * reduced by one before the loggers are serialised; an entry stored under 6 is reported under
     * 5. The logger's cache is replaced by a new map, so the shift applies once per call and must
     * follow outputFailedData.
     */
    private void resetErrorMsgIndex(Map<String, Object> retdata) {
        // 将logCache的错误信息索引减一，将错误数据提示到前台
        Map<String, PersonImportLogger> personImportLoggers = (Map<String, PersonImportLogger>) retdata.get("info");
        for (Map.Entry<String, PersonImportLogger> personImportLoggerEntry : personImportLoggers.entrySet()) {
            PersonImportLogger personImportLogger = personImportLoggerEntry.getValue();
            Map<Integer, List<ImportLogger.ImportLog>> importLogs = personImportLogger.getLogCache();
            Map<Integer, List<ImportLogger.ImportLog>> tempImpotLogs = new HashMap<>(16);
            for (Map.Entry<Integer, List<ImportLogger.ImportLog>> importLogEntry : importLogs.entrySet()) {
                tempImpotLogs.put(importLogEntry.getKey() - 1, importLogEntry.getValue());
            }
            personImportLogger.setLogCache(tempImpotLogs);
        }
    }

    /**
     * The user's entry in the "hsasimport" cache is a set of names of the form entityId + "_" +
     * file name. The names for the given URLs are removed, and the entry is deleted once its set
     * is empty, otherwise the smaller set is written back. The user id comes from the current
     * thread's RequestContext.
     */
    public static void removeImportCache(String entityId, Set<String> urls) {
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String userId = RequestContext.get().getUserId();
        @SuppressWarnings("unchecked")
        Set<String> fileNames = appCache.get(userId, Set.class);
        for (String url : urls) {
            fileNames.remove(entityId + "_"
                    + PersonImportHelper.getImportFileName(url));
        }
        if (!fileNames.isEmpty()) {
            appCache.put(userId, fileNames);
        } else {
            appCache.remove(userId);
        }
    }

    /**
     * Validation-only pass over the rows with no logged error; nothing runs when the main entity
     * has no qualifying objects. Messages end up in importLogger per row, which later keeps those
     * rows out of the save.
     */
    private void validateImportData(ImportEntityRel importEntityRel,
            Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos,
            PersonImportLogger importLogger) {
        // 获取所有合格的待校验数据
        Map<String, List<DynamicObject>> multiEntityDyobjRel = 
                getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);
        Map<String, OperationResult> operationResults = new HashMap<>(16);
        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
                String entityId = entrySet.getKey();
                String opKey = entityOpRel.get(entityId);
                // 执行保存前校验操作
                DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream()
                        .toArray(DynamicObject[]::new);
                // Entities with no operation key in entityOpRel get no validation and no entry in
                // operationResults; the variables mark the run as a validate run for import
                // without user interaction.
                if (!SWCStringUtils.isEmpty(opKey)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ignoreinteraction", "true");
                    operateOption.setVariableValue("op", "validate");
                    operateOption.setVariableValue("import", "1");
                    OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, entityId,
                            multiEntityDyobjRelArray, operateOption);
                    operationResults.put(entityId, operationResult);
                }
            }
            assembleErrorInfosDuringValidate(operationResults, importEntityRel, rowInfos,
                    importLogger);
            operationResults.clear();
        }
    }
    
    // 在事务中执行保存
    public void importData(ImportEntityRel importEntityRel,
            Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos,
            LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger) {
        // 获取所有合格的待保存数据（结构：实体--数据）
        Map<String, List<DynamicObject>> multiEntityDyobjRel = getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);
        Map<String, OperationResult> operationResults = new HashMap<>(16);
        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            // 开启本地事务
            TXHandle txHandle = TX.required();
            OperationResult localOperationResult = new OperationResult();
            try {
                // localOperationResult --操作结果
                localImportData(importEntityRel, multiEntityDyobjRel, operationResults, entityOpRel,
                        localOperationResult, rowInfos, reimportDataQueue, importLogger);
            } catch (KDBizException e) {
                localOperationResult.setSuccess(false);
            } finally {
                // Rollback is marked when localImportData reported a failure or the catch above
                // did; close() then ends the transaction in either case.
                if (!localOperationResult.isSuccess()) {
                    txHandle.markRollback();
                }
                txHandle.close();
            }
        }
    }

    public void localImportData(ImportEntityRel importEntityRel,
            Map<String, List<DynamicObject>> multiEntityDyobjRel,
            Map<String, OperationResult> operationResults, Map<String, String> entityOpRel,
            OperationResult localOperationResult, List<ImportRowInfo> rowInfos,
            LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger) {
        // localInvokeOperation is called directly inside the transaction opened by importData,
        // with variables marking a normal save from import; entities without an operation key are
        // skipped. Entities are saved in the map's order, which follows getMultiEntityIds.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
            String entityId = entrySet.getKey();
            String opKey = entityOpRel.get(entityId);
            DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream()
                    .toArray(DynamicObject[]::new);
            // 执行保存操作
            if (!SWCStringUtils.isEmpty(opKey)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("normalsave", "true");
                operateOption.setVariableValue("import", "1");
                OperationResult operationResult = opImpl.localInvokeOperation(opKey,
                        multiEntityDyobjRelArray, operateOption);
                operationResults.put(entityId, operationResult);
            }
        }

        // 组装导入错误信息
        boolean isSuccess = assembleErrorInfosDuringImport(operationResults,
                importEntityRel, rowInfos, importLogger);
        // 不成功时标记回滚，并将无错误的行放入二次导入队列
        if (!isSuccess) {
            localOperationResult.setSuccess(false);
            putReimportDataIntoQueue(rowInfos, importLogger, reimportDataQueue);
        }
    }

    private void putReimportDataIntoQueue(List<ImportRowInfo> rowInfos,
            PersonImportLogger importLogger, LinkedBlockingQueue<ImportRowInfo> reimportDataQueue) {
        // Read after assembleErrorInfosDuringImport has added the save errors, so only rows that
        // drew no message are queued. A queueing failure is logged and raised as a KDBizException,
        // which importData turns into a rollback.
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        try {
            for (ImportRowInfo rowInfo : rowInfos) {
                // 如果不存在，则加入到reimportDataQueue中重新导入
                if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                    reimportDataQueue.put(rowInfo);
                }
            }
        } catch (Exception e) {
            log.error("重新导入异常。", e);
            throwBizException();
        }
    }

    private void throwBizException() {
        throw new KDBizException(ResManager.loadKDString("重新导入异常。", 
                "PersonImportDataTask_1", "swc-hsas-business", new Object[0]));
    }
    
    // 组装导入错误信息
    public boolean assembleErrorInfosDuringImport(
            Map<String, OperationResult> operationResults,
            ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos,
            PersonImportLogger importLogger) {
        // 是否成功标识
        boolean isSuccess = true;
        // Objects are indexed by their id string, so error infos keyed by primary key can be
        // traced back to their row.
        Map<String, ImportRowInfo> rowInfosMap = transferRowInfosToMap(rowInfos);
        for (Map.Entry<String, OperationResult> entrySet : operationResults.entrySet()) {
            assembleImportErrorInfos(operationResults, importEntityRel, rowInfosMap, importLogger,
                    entrySet, isSuccess);
            // The batch counts as failed if any entity's operation failed, even when the others
            // succeeded.
            if (!entrySet.getValue().isSuccess()) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    private void assembleImportErrorInfos(Map<String, OperationResult> operationResults, ImportEntityRel importEntityRel, Map<String, ImportRowInfo> rowInfosMap, PersonImportLogger importLogger, Map.Entry<String, OperationResult> entrySet, boolean isSuccess) {
        // Messages are grouped per primary key, in a set so repeated messages collapse. If the
        // overall message is neither the cancel text nor the validation-error text, it is given to
        // every object id of the batch that has no message of its own. For example, with three
        // rows where only the object with id 101 has its own message, 101 keeps that message and
        // the ids of the other two rows get the overall one.
        Map<String, Set<String>> opErrorInfos = new HashMap<>(16);
        String entityId = entrySet.getKey();
        OperationResult operationResult = entrySet.getValue();
        if (!operationResult.isSuccess()) {
            // 导入时错误信息
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String pkId = String.valueOf(operateInfo.getPkValue());
                if (!opErrorInfos.containsKey(pkId)) {
                    Set<String> errorMsg = new HashSet<>();
                    opErrorInfos.put(pkId, errorMsg);
                }
                opErrorInfos.get(pkId).add(operateInfo.getMessage());
            }
            // 操作取消，不是导入异常信息
            String cancelMsg = ResManager.loadKDString("取消了操作",
                    "PersonImportDataTask_12",
                    "swc-hsas-business", new Object[0]);
            // 数据校验发现错误
            String validateMsg = ResManager.loadKDString("数据校验发现错误",
                    "PersonImportDataTask_13",
                    "swc-hsas-business", new Object[0]);
            // 操作消息不属于上面2类时，作为所有行的错误信息
            String msg = operationResult.getMessage();
            if (StringUtils.isNotEmpty(msg) && !msg.contains(cancelMsg)
                    && !msg.contains(validateMsg)) {
                // 将所有的id的错误信息加上
                for (String id : rowInfosMap.keySet()) {
                    if (!opErrorInfos.containsKey(id)) {
                        Set<String> errorMsg = new HashSet<>();
                        errorMsg.add(msg);
                        opErrorInfos.put(id, errorMsg);
                    }
                }
            }
            assembleErrorRowInfoInRowInfo(entityId, opErrorInfos, rowInfosMap, importLogger);
        }
    }

    private void syncFeedbackProgree(List<ImportBillData> rowdatas,
            PersonImportLogger importLogger) {
        // Progress compares the end index of the batch's last row with the logger's last row
        // index, capped at 99 so only the finished import shows 100. For example end index 2500 of
        // 5000 gives 2500 * 100 / 5000 = 50.
        int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
        int lastRowIndex = importLogger.getLastRowIndex();
        // A last row index of 0 skips the progress update, which also avoids a division by zero.
        if (0 != lastRowIndex) {
            int failQty = importLogger.getLogCache().size();
            importLogger.setFailed(failQty);
            // Success is the total minus the distinct failed rows, floored at 0.
            int sucessQty = importLogger.getTotal() - failQty;
            importLogger.setSuccess(sucessQty < 0 ? 0 : sucessQty);
            conf.feedbackProgress(Math.min(99, (lastEndIndex * 100) / lastRowIndex),
                    importLogger, null);
        }
        int failTotal = importLogger.getLogCache().size();
        log.info(String.format("----import importLogger.getSrcFile() --batch--succeed = %d--failed = %d",
                importLogger.getTotal() - failTotal, failTotal));
    }

    // 获取需要导入的数据
    public Map<String, List<DynamicObject>> getQualifiedMultiEntityDyobjs(
            ImportEntityRel importEntityRel,
            List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // 按实体ID分
        Map<String, List<DynamicObject>> multiEntityDyobjs = new LinkedHashMap<>(16);
        List<String> entityIds = importEntityRel.getMultiEntityIds();
        for (String entityId : entityIds) {
            multiEntityDyobjs.put(entityId, new ArrayList<>(10));
        }
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        for (ImportRowInfo rowInfo : rowInfos) {
            // 将所有合格数据按实体放入到multiEntityDyobjs --结构(实体--数据)
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                for (String entityId : entityIds) {
                    // An entity with no object for a row, because the row's data had no section
                    // for it, is left out for that row.
                    if (rowInfo.getEntityDyobj(entityId) != null) {
                        multiEntityDyobjs.get(entityId).add(rowInfo.getEntityDyobj(entityId));
                    }
                }
            }
        }
        return multiEntityDyobjs;
    }

    // 判断是否为空
    public boolean isImportDataEmpty(ImportEntityRel importEntityRel,
            Map<String, List<DynamicObject>> multiEntityDyobjRel) {
        // Only the main entity's list decides; objects of other entities alone do not count as
        // data to process.
        boolean isEmpty = true;
        String mainEntityId = importEntityRel.getMainEntity().getEntityId();
        List<DynamicObject> mainEntityDyobjs = multiEntityDyobjRel.get(mainEntityId);
        if (!mainEntityDyobjs.isEmpty()) {
            isEmpty = false;
        }
        return isEmpty;
    }

    // 组装校验错误信息
    private void assembleErrorInfosDuringValidate(
            Map<String, OperationResult> operationResults,
            ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos,
            PersonImportLogger importLogger) {
        // Same id-to-row indexing as for the save errors.
        Map<String, ImportRowInfo> rowInfosMap = transferRowInfosToMap(rowInfos);
        for (Map.Entry<String, OperationResult> entrySet : operationResults.entrySet()) {
            assembleValidateErrorInfos(rowInfosMap, importLogger, entrySet);
        }
    }

    private Map<String, ImportRowInfo> transferRowInfosToMap(List<ImportRowInfo> rowInfos) {
        // Each object of a row, one per entity, maps to that row, so a row appears under several
        // keys; the keys are the ids set in genDynamicObject.
        Map<String, ImportRowInfo> rowInfosMap = new HashMap<String, ImportRowInfo>();
        for (ImportRowInfo rowInfo : rowInfos) {
            Map<String, DynamicObject> dyobjs = rowInfo.getDyobjs();
            for (DynamicObject dyobj : dyobjs.values()) {
                rowInfosMap.put(dyobj.getString("id"), rowInfo);
            }
        }
        return rowInfosMap;
    }

    // 校验不通过的数据
    private void assembleValidateErrorInfos(Map<String, ImportRowInfo> rowInfosMap,
                                            PersonImportLogger importLogger,
                                            Map.Entry<String, OperationResult> entrySet) {
        // Works like assembleImportErrorInfos but for the validate run; when the result succeeded
        // the map stays empty and nothing is logged.
        OperationResult operationResult = entrySet.getValue();
        Map<String, Set<String>> opErrorInfos = new HashMap<>(16);
        // 如果未成功，则（确切的说应该是执行了校验操作后）
        // 报错数据加入到同一rowInfo中
        if (!operationResult.isSuccess()) {
            // 校验错误信息
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String pkId = String.valueOf(operateInfo.getPkValue());
                if (!opErrorInfos.containsKey(pkId)) {
                    Set<String> errorMsg = new HashSet<>();
                    opErrorInfos.put(pkId, errorMsg);
                }
                opErrorInfos.get(pkId).add(operateInfo.getMessage());
            }
            // 操作取消，不是导入异常信息
            String cancelMsg = ResManager.loadKDString("取消了操作",
                    "PersonImportDataTask_12",
                    "swc-hsas-business", new Object[0]);
            // 数据校验发现错误
            String validateMsg = ResManager.loadKDString("数据校验发现错误",
                    "PersonImportDataTask_13",
                    "swc-hsas-business", new Object[0]);
            // 操作消息不属于上面2类时，作为所有行的错误信息
            String msg = operationResult.getMessage();
            if (StringUtils.isNotEmpty(msg) && !msg.contains(cancelMsg)
                    && !msg.contains(validateMsg)) {
                for (String id : rowInfosMap.keySet()) {
                    if (!opErrorInfos.containsKey(id)) {
                        Set<String> errorMsg = new HashSet<>();
                        errorMsg.add(msg);
                        opErrorInfos.put(id, errorMsg);
                    }
                }
            }
        }
        assembleErrorRowInfoInRowInfo(entrySet.getKey(), opErrorInfos, rowInfosMap, importLogger);
    }

    private void assembleErrorRowInfoInRowInfo(String entityId,
                                               Map<String, Set<String>> opErrorInfos,
                                               Map<String, ImportRowInfo> rowInfosMap,
                                               PersonImportLogger importLogger) {
        // Turns primary-key errors into row errors; a key with no row in this batch is ignored.
        for (Map.Entry<String, Set<String>> entrySet : opErrorInfos.entrySet()) {
            ImportRowInfo rowInfo = rowInfosMap.get(entrySet.getKey());
            if (rowInfo == null) {
                continue;
            }
            importLogger.putRowError(rowInfo.getRowIndex(), entrySet.getValue());
        }
    }

    private void assembleImportData(ImportEntityRel importEntityRel,
                                    List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Builds the batch in two passes: first each row gets an object per entity, with lookup
        // fields holding the raw import value while the values are gathered in basedataValMap;
        // then one query per base entity and import property resolves them and the raw values are
        // replaced. Plugins are called before building, per row after linking, before filling and
        // at the end, sharing the data and fillData maps.
        List<String> entityIds = importEntityRel.getMultiEntityIds();
        // 存放导入数据关联的基础资料值
        Map<String, Map<String, Set<String>>> basedataValMap = new HashMap<>(16);
        Map<String, Object> data = new HashMap<>(16);
        fireBeforeGenDyobjDataEvent(data, rowInfos);
        // 将校验通过的数据循环转换成动态对象
        for (ImportRowInfo rowInfo : rowInfos) {
            for (String entityId : entityIds) {
                // 获取动态对象，并获取基础资料值
                genDynamicObject(entityId, rowInfo, importLogger, basedataValMap);
            }
            // 填充主实体，辅助实体关联ID
            fillImportDataRelPkId(importEntityRel, rowInfo);
            // The plugin result is not read here; a plugin rejection is stored as a row error,
            // which keeps the row out of validation and saving.
            fireAssembleDataEvent(rowInfo, importLogger, data);
            
        }
        // 根据basedataValMap获取基础资料数据集合
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(
                basedataValMap);
        Map<String, Object> fillData = new HashMap<>( 16);
        fireBeforeFillBasedataEvent( fillData, basedataValRels);
        fillBasedataIntoMultiEntityDyobjRel(importEntityRel, basedataValRels, rowInfos,
                importLogger, fillData);
        fireAfterAssembleDataEvent(rowInfos, fillData, importLogger, data);
    }

    private void fillBasedataIntoMultiEntityDyobjRel(
            ImportEntityRel importEntityRel,
            Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels,
            List<ImportRowInfo> rowInfos, PersonImportLogger importLogger,
            Map<String, Object> fillData) {
        // Fills lookups for every row and every entity, after all batch queries have run.
        List<String> entityIds = importEntityRel.getMultiEntityIds();
        for (ImportRowInfo rowInfo : rowInfos) {
            // 获取每个entityId对应的对象
            for (String entityId : entityIds) {
                fillBasedataInEntityDyobj(importEntityRel, entityId, basedataValRels, rowInfo,
                        importLogger, fillData);
            }
        }
    }

    private void fillBasedataInEntityDyobj(ImportEntityRel importEntityRel,
                                           String entityId,
                                           Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels,
                                           ImportRowInfo rowInfo, PersonImportLogger importLogger,
                                           Map<String, Object> fillData) {
        // Only fields present in this entity's JSON and typed as BasedataProp are filled; an
        // object exists only when that JSON section did, so the section is present here.
        int rowIndex = rowInfo.getRowIndex();
        // 获取行数据
        JSONObject rowData = rowInfo.getData();
        DynamicObject dyobj = rowInfo.getEntityDyobj(entityId);
        if (null != dyobj) {
            // 获取dyobj的所有基础资料属性
            DynamicObjectType dyobjType = dyobj.getDynamicObjectType();
            // 获取实体数据
            JSONObject entityDataJSON = rowData.getJSONObject(entityId);
            // 循环获取实体中的基础资料属性并填充
            for (String fieldId : entityDataJSON.keySet()) {
                // 基础资料属性
                DynamicProperty basedataDP = dyobjType.getProperty(fieldId);
                if (basedataDP instanceof BasedataProp) {
                    // 获取基础资料导入属性值
                    fillBasedata(entityDataJSON, fieldId, basedataDP, basedataValRels, dyobj, fillData,
                            rowIndex, importLogger);
                }
            }
        }
    }

    // 填充基础资料
    private void fillBasedata(JSONObject entityDataJSON, String fieldId, DynamicProperty basedataDP,
                              Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels,
                              DynamicObject dyobj, Map<String, Object> fillData, int rowIndex,
                              PersonImportLogger importLogger) {
        // The field's JSON names the lookup property under "importprop"; results are taken for the
        // field's base entity and that property.
        JSONObject basedataJSON = entityDataJSON.getJSONObject(fieldId);
        // 获取导入属性值
        String importKey = basedataJSON.getString("importprop");
        BasedataProp basedataProp = (BasedataProp) basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels
                .get(basedataEntityId);
        // With no results at all for the base entity, a required field gets a no-match error; the
        // field is cleared in any case, removing the raw value staged by putBasedataPropData.
        if (null != importPropVals && !importPropVals.isEmpty()) {
            // importKey维护信息
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importKey);
            // If the base entity was queried but not under this import property, an error is
            // logged only when a raw value was staged; the message is built before the field is
            // cleared because it quotes that value.
            if (null != basedataValsMap && !basedataValsMap.isEmpty()) {
                fillBasedataIfValExist(fieldId, basedataDP, basedataValsMap, basedataJSON,
                        importKey, dyobj, fillData, rowIndex, importLogger);
            } else {
                if (null != dyobj.get(fieldId)) {
                    // 单据上填写“A部门”，但基础资料不存在这个数据。
                    importLogger.putRowError(rowIndex, getBasedNoMatchMsg(
                            basedataDP, importKey, dyobj, fieldId));
                    dyobj.set(fieldId, null);
                }
            }
        } else {
            if (basedataProp.isMustInput()) {
                importLogger.putRowError(rowIndex, getBasedNoMatchMsg(
                        basedataDP, importKey, dyobj, fieldId));
            }
            dyobj.set(fieldId, null);
        }
    }

    // 基础资料相关信息维护正常，可以导入成功情况
    private void fillBasedataIfValExist(
            String fieldId, DynamicProperty basedataDP,
            Map<String, List<DynamicObject>> basedataValsMap,
            JSONObject basedataJSON, String importKey,
            DynamicObject dyobj, Map<String, Object> fillData, int rowIndex,
            PersonImportLogger importLogger) {
        // 设置基础资料值
        List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJSON.get(importKey));
        // Matches are looked up by the raw value stored under the import property in the field's
        // JSON. Plugins may take over: when the last plugin called returns true, none of the
        // checks below run.
        boolean isBreak = fireFillSpecificBasedataBasedOnRelEvent(basedataDP, dyobj, basedataDyobjs, fillData,
                rowIndex, importLogger);
        if (!isBreak) {
            // No match gives a no-match error, several matches a not-unique error, and only
            // exactly one match goes on to the status check; in both error cases the field is
            // cleared after the message is built. For example a department number matched by two
            // records reports that value as not unique.
            if (null == basedataDyobjs) {
                // 单据上填写“A部门”，但基础资料不存在这个数据。
                importLogger.putRowError(rowIndex,
                        getBasedNoMatchMsg(basedataDP, importKey, dyobj, fieldId));
                dyobj.set(fieldId, null);
            } else if (basedataDyobjs.size() != 1) {
                // 第一行：部门的值在系统中不唯一：A
                importLogger.putRowError(rowIndex,
                        getDuplicateDataErrorMsg(basedataDP, importKey,
                                basedataDyobjs));
                dyobj.set(fieldId, null);
            } else {
                executeSpecialUseStatusEvent(fieldId, basedataDP, basedataDyobjs, basedataJSON, importKey, dyobj,
                        fillData, rowIndex, importLogger);
            }
        }
        
    }

    private void executeSpecialUseStatusEvent(String fieldId, DynamicProperty basedataDP,
                                              List<DynamicObject> basedataDyobjs, JSONObject basedataJSON,
                                              String importKey, DynamicObject dyobj,
                                              Map<String, Object> fillData, int rowIndex,
                                              PersonImportLogger importLogger) {
        // Same take-over rule as above, with the single match. Without a take-over the match is
        // set only when it passes isUseStatusQualified; otherwise a row error is logged, the field
        // keeps its staged raw value, and the error keeps the row out of saving.
        boolean isBreak = fireFillBasedataWithSpecialUseStatusEvent(basedataDP, dyobj, basedataDyobjs.get(0),
                rowIndex, importLogger);
        if (!isBreak) {
            DynamicObject basedata = basedataDyobjs.get(0);
            if (isUseStatusQualified(basedata)) {
                dyobj.set(fieldId, basedata);
            } else {
                // 基础资料使用状态不合格！
                importLogger.putRowError(rowIndex,
                        getBasedataStatusUnqualifiedMsg(basedataDP, importKey, dyobj, fieldId));
            }
        }
    }

    protected boolean isUseStatusQualified(DynamicObject basedata) {
        // Both must hold: status equal to "C" and enable equal to "1"; any other value of either
        // fails. Protected, so a subclass can replace the rule.
        boolean isQualified = true;
        if (!SWCStringUtils.equals(basedata.getString("status"),
                "C") || !SWCStringUtils.equals(
                basedata.getString("enable"), "1")) {
            isQualified = false;
        }
        return isQualified;
    }

    private String getBasedNoMatchMsg(DynamicProperty dp, String importProp,
                                      DynamicObject dyobj, String fieldId) {
        // Quotes the field name, the label of the import property and the value now held in the
        // field, so it has to be built before the field is set to null.
        return ResManager.loadKDString(
                "基础资料({0})数据不存在或者不符合字段筛选条件：{1}\"{2}\"",
                "PersonImportDataTask_11", "swc-hsas-business",
                new Object[]{dp.getDisplayName(), getImportPropDisName(importProp),
                        dyobj.getString(fieldId)});
    }

    private String getBasedataStatusUnqualifiedMsg(DynamicProperty dp, String importProp,
                                                   DynamicObject dyobj, String fieldId) {
        // Filled through String.format, so this resource text uses %s rather than the {0}
        // placeholders of the other messages.
        return String.format(ResManager.loadKDString(
                "基础资料(%s)数据状态≠已审核 或者 使用状态≠可用",
                "PersonImportDataTask_10", "swc-hsas-business", new Object[0]),
                dp.getDisplayName());
    }

    private String getDuplicateDataErrorMsg(DynamicProperty dp, String importProp,
                                            List<DynamicObject> basedataDyObjs) {
        // Shows the import-property value of the first match; all matches share that value, since
        // they were grouped by it.
        return ResManager.loadKDString("{0}的值在系统中不唯一：{1}",
                "PersonImportDataTask_4",
                "swc-hsas-business", new Object[]{dp.getDisplayName(),
                        basedataDyObjs.get(0).getString(importProp)});
    }

    private String getImportPropDisName(String importProp) {
        // "number" and "empnumber" share the code label and "name" has its own; any other property
        // gives an empty label, leaving that part of the message blank.
        if (SWCStringUtils.equals(importProp, "number")
                || SWCStringUtils.equals(importProp, "empnumber")) {
            return ResManager.loadKDString("编码",
                    "PersonImportDataTask_5",
                    "swc-hsas-business", new Object[0]);
        } else if (SWCStringUtils.equals(importProp, "name")) {
            return ResManager.loadKDString("名称",
                    "PersonImportDataTask_6",
                    "swc-hsas-business", new Object[0]);
        }
        return "";
    }

    private Map<String, Map<String, Map<String, List<DynamicObject>>>> getBasedataRel(
            Map<String, Map<String, Set<String>>> basedataValMap) {
        // The result is keyed by base entity, then import property, then import value, with a list
        // per value because one value can match several records.
        log.info("getBasedataRel...{}", JSONObject.toJSONString(basedataValMap));
        // 返回结果(基础资料实体--(导入属性--(导入属性值--数据)))
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>( 16);
        // 基础资料实体--(导入属性--导入属性值集合)
        for (Map.Entry<String, Map<String, Set<String>>> entrySet : basedataValMap.entrySet()) {
            // (导入属性--导入属性值集合)
            Map<String, Set<String>> importDataMap = entrySet.getValue();
            if (null == importDataMap) {
                continue;
            }
            for (Map.Entry<String, Set<String>> importEntrySet : importDataMap.entrySet()) {
                assembleBaseDataRel(importEntrySet, entrySet, basedataValRels);
            }
        }
        return basedataValRels;
    }

    private void assembleBaseDataRel(Map.Entry<String, Set<String>> importEntrySet,
            Map.Entry<String, Map<String, Set<String>>> entrySet, Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        String importKey = importEntrySet.getKey();
        // 获取基础资料实体id
        String basedataEntityId = entrySet.getKey();
        // One query per base entity and import property, with an "in" filter holding every value
        // staged for it in this batch.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(basedataEntityId);
        QFilter qFilter = new QFilter(importKey, "in", importEntrySet.getValue());
        // 获取基础资料属性集合
        Set<String> selectProps = getDefSelectProps();
        // Selected columns start from the defaults and plugins can add to the set before it is
        // joined into the select list.
        fireSetDataBaseSelectPropEvent(basedataEntityId, selectProps);
        Set<String> entitySet = Sets.newHashSet(
                "hsas_employee", "hsas_depemp", "haos_adminorghr",
                "hsas_payrollgrp", "hrpi_person", "hsas_salaryfile");
        // For these six entities the filter is handed to BaseDataHisHelper.addHisCurrFilter before
        // the query runs.
        if (entitySet.contains(basedataEntityId)) {
           BaseDataHisHelper.addHisCurrFilter(qFilter);
        }
        DynamicObject[] dyobjs = serviceHelper.query(String.join(",", selectProps),
                new QFilter[]{qFilter});
        // <importprop值--对象>
        Map<String, List<DynamicObject>> basedataRel = new HashMap<>(16);
        // Records are grouped by their value of the import property; two records with the same
        // value land in one list and later cause the not-unique error.
        for (DynamicObject dyobj : dyobjs) {
            putBaseDataRel(basedataRel, dyobj, importKey);
        }
        // 导入属性--(导入属性值--数据)
        // The map for the base entity is shared, so a base entity looked up by several import
        // properties keeps the results of each one.
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels
                .computeIfAbsent(basedataEntityId, k -> new HashMap<>(16));
        importPropVals.put(importKey, basedataRel);
    }

    // 记录映射关系
    private void putBaseDataRel(Map<String, List<DynamicObject>> basedataRel, DynamicObject dbDyobj, String importKey) {
        // The list for a value is created on its first record and extended by later ones.
        List<DynamicObject> existDyobjs = basedataRel
                .get(dbDyobj.getString(importKey));
        if (null != existDyobjs) {
            existDyobjs.add(dbDyobj);
        } else {
            existDyobjs = new ArrayList<DynamicObject>(10);
            existDyobjs.add(dbDyobj);
            basedataRel.put(dbDyobj.getString(importKey), existDyobjs);
        }
    }

    // 获取基础资料默认属性
    private Set<String> getDefSelectProps() {
        // Splitting on commas and trimming gives the five names id, name, number, status and
        // enable; status and enable feed isUseStatusQualified.
        Set<String> defSelectProps = new HashSet<>(16);
        String def = "id, name, number, status, enable";
        for (String str : def.split(",")) {
            defSelectProps.add(str.trim());
        }
        return defSelectProps;
    }

    // 为辅助实体设置主实体关联的PkID
    private void fillImportDataRelPkId(ImportEntityRel importEntityRel, ImportRowInfo rowInfo) {
        // 获取实体对应的动态对象
        Map<String, DynamicObject> multiEntityDyobjData = rowInfo.getDyobjs();
        // For each non-main entity with an object in this row, the field named by getParentFieldId
        // is pointed at the parent entity's object of the same row.
        List<ImportEntity> otherEntities = importEntityRel.getOtherEntities();
        for (ImportEntity otherEntity : otherEntities) {
            String entityId = otherEntity.getEntityId();
            String parentEntityId = otherEntity.getParentEntityId();
            // 实体对象
            DynamicObject dyobj = multiEntityDyobjData.get(entityId);
            // 如果不为空，则把主实体的ID设置到子实体中去
            if (null != dyobj) {
                // hsas_taxfiletmp 直接引用父实体对象
                if (entityId.equals("hsas_taxfiletmp")) {
                    dyobj.set(otherEntity.getParentFieldId(),
                            multiEntityDyobjData.get(parentEntityId));
                } else {
                    dyobj.set(otherEntity.getParentFieldId(),
                            PersonHelper.genDyobjById(parentEntityId,
                                    multiEntityDyobjData.get(parentEntityId).getLong("id")));
                }
            }
        }
    }

    
    // 校验通过的数据生成动态对象(将importJSONData中的数据值放入到dyobj对象中，并维护基础资料信息)
    private void genDynamicObject(String entityId, ImportRowInfo rowInfo,
                                  PersonImportLogger importLogger,
                                  Map<String, Map<String, Set<String>>> basedataValMap) {
        // 主实体类型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // An empty object is created for the entity and every field in its metadata is set, from
        // the JSON value when present and from defaults otherwise, so fields missing from the
        // sheet still get values.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        // 创建动态对象
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        // 获取excel数据中的这个实体id的数据
        JSONObject importJSONData = rowInfo.getData().getJSONObject(entityId);
        // Without a section for this entity in the row JSON no object is created, and later steps
        // skip this entity for the row.
        if (null != importJSONData) {
            // key:id/name;
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
            allFields.forEach((fieldKey, dp) -> {
                // 组装动态对象,获取基础资料导入属性值
                fillDyobjValue(fieldKey,
                        importJSONData, dyobj, importLogger, rowInfo.getRowIndex(), dp,
                        basedataValMap);
            });
            // The id is generated before any save, so error infos keyed by primary key can be
            // mapped back to the row and related objects can reference it.
            Long pkId = ORM.create().genLongId(entityId);
            dyobj.set("id", pkId);
            // 放入到rowInfo中
            rowInfo.putEntityDyobj(entityId, dyobj);
        }
    }

    private void fillDyobjValue(String fieldKey,
            JSONObject importJSONData, DynamicObject dyobj, PersonImportLogger importLogger,
            int rowIndex, IDataEntityProperty dp, Map<String, Map<String, Set<String>>> basedataValMap) {
        // 将导入的数据取出来放入到单据上
        String fieldValue = importJSONData.getString(fieldKey);
        // An empty or missing value takes the default path instead of the typed conversion.
        if (!SWCStringUtils.isEmpty(fieldValue)) {
            setValueIfValExist(fieldKey, fieldValue, importJSONData,
                    dyobj, importLogger, rowIndex, dp, basedataValMap);
        } else {
            setValueIfValNotExist(fieldKey, dyobj, dp);
        }
    }

    private void setValueIfValNotExist(String fieldKey, DynamicObject dyobj, IDataEntityProperty dp) {
        // Tested before the general FieldProp branch, so these take the current time or user id
        // rather than a field default; properties matching no branch are left as created.
        if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
            dyobj.set(fieldKey, new Date());
        } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
            dyobj.set(fieldKey, RequestContext.get().getUserId());
        } else if (dp instanceof FieldProp) {
            // 文本、单选、多选、整数、金额等字段类型的默认值
            dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
        }
    }

    private void setValueIfValExist(String fieldKey, String fieldValue,
            JSONObject importJSONData, DynamicObject dyobj, 
            PersonImportLogger importLogger, int rowIndex, IDataEntityProperty dp,
            Map<String, Map<String, Set<String>>> basedataValMap) {
        // The value is stored according to the property type; text, combo and unmatched types get
        // the string unchanged.
        if (dp instanceof TextProp || dp instanceof LargeTextProp) {
            dyobj.set(fieldKey, fieldValue);
        } else if (dp instanceof VarcharProp || dp instanceof MuliLangTextProp) {
            dyobj.set(fieldKey, fieldValue);
        } else if (dp instanceof ComboProp) {
            dyobj.set(fieldKey, fieldValue);
        } else if (dp instanceof DecimalProp) {
            // A non-numeric value is logged as a row error for this row.
            try {
                dyobj.set(fieldKey, new BigDecimal(fieldValue));
            } catch (NumberFormatException e) {
                log.error(e);
                importLogger.putRowError(rowIndex, ImportLogger.formatException(e));
            }
        } else if (dp instanceof DateProp) {
            // 日期类型
            putDatePropData(fieldKey, fieldValue, dyobj, rowIndex, importLogger, dp);
        } else if (dp instanceof DateTimeProp) {
            // 额外对日期进行转换
            putDateTimePropData(fieldKey, fieldValue, dyobj, rowIndex,
                    importLogger, dp);
        } else if (dp instanceof BooleanProp) {
            // 值对应true,false
            if (SWCStringUtils.equals(fieldValue, "true")) {
                dyobj.set(fieldKey, Boolean.TRUE);
            } else {
                dyobj.set(fieldKey, Boolean.FALSE);
            }
        } else if (dp instanceof BasedataProp) {
            // 将导入属性值插入到dyobj中
            putBasedataPropData(fieldKey, dyobj, dp, basedataValMap, importJSONData);
        } else {
            
            dyobj.set(fieldKey, fieldValue);
        }
    }

    private void putDatePropData(String fieldKey, String fieldValue, DynamicObject dyobj,
                                 int rowIndex, PersonImportLogger importLogger,
                                 IDataEntityProperty dp) {
        // Date fields accept only the yyyy-MM-dd pattern; a parse failure logs a localised error
        // naming the field and leaves the field unset.
        try {
            dyobj.set(fieldKey,
                    SWCDateTimeUtils.parseDate(fieldValue, "yyyy-MM-dd"));
        } catch (ParseException e) {
            log.error("日期转换错误。" + e);
            importLogger.putRowError(rowIndex, String.format(
                    ResManager.loadKDString("%s：日期转换错误。", "PersonImportDataTask_7",
                            "swc-hsas-business", new Object[0]),
                    dp.getDisplayName()));
        }
    }

    private void putDateTimePropData(String fieldKey, String fieldValue, DynamicObject dyobj,
                                     int rowIndex, PersonImportLogger importLogger,
                                     IDataEntityProperty dp) {
        // Date-time fields use the default pattern of SWCDateTimeUtils.parseDate, with the same
        // error handling as date fields.
        try {
            dyobj.set(fieldKey, SWCDateTimeUtils.parseDate(fieldValue));
        } catch (ParseException e) {
            log.error("日期转换错误。" + e);
            importLogger.putRowError(rowIndex, String.format(
                    ResManager.loadKDString("%s：日期转换错误。", "PersonImportDataTask_7",
                            "swc-hsas-business", new Object[0]),
                    dp.getDisplayName()));
        }
    }

    /**
     * 维护基础资料Map基础资料和导入属性
     * @param fieldKey 基础资料FieldId
     * @param dyobj 数据对象
     * @param dp 基础资料属性
     * @param basedataValSum 基础资料实体--(导入属性--导入属性值集合)
     * @param JSONObj 基础资料数据JSONObj
     */
    private void putBasedataPropData(String fieldKey, DynamicObject dyobj, IDataEntityProperty dp,
            Map<String, Map<String, Set<String>>> basedataValSum, JSONObject JSONObj) {
        // The field's JSON is an object naming the lookup property under "importprop" and holding
        // the value under that property's key, for example {"importprop":"number","number":"D01"}.
        // "D01" joins the set for this base entity and "number" in basedataValSum, with the nested
        // map and set created on first use, so a value repeated across the batch is queried once.
        JSONObject basedataJson = JSONObj.getJSONObject(fieldKey);
        // 获取导入属性
        String importProp = basedataJson.getString("importprop");
        // 导入属性值
        String basedataVal = basedataJson.getString(importProp);
        String basedataEntityId = ((BasedataProp) dp).getBaseEntityId();
        Map<String, Set<String>> importPropVals = basedataValSum.get(basedataEntityId);
        if (null == importPropVals) {
            importPropVals = new HashMap<>(16);
            basedataValSum.put(basedataEntityId, importPropVals);
        }
        Set<String> importProps = importPropVals.get(importProp);
        if (null == importProps) {
            importProps = new HashSet<>(16);
            importPropVals.put(importProp, importProps);
        }
        importProps.add(basedataVal);
        // 暂存导入属性值，填充基础资料时再替换
        dyobj.set(fieldKey, basedataVal);
    }

    // 获取rowIndex(起始索引)，获取行数据
    private List<ImportRowInfo> getImportRowInportantInfo(
            List<ImportBillData> rowdatas, PersonImportLogger importLogger) {
        // 有行数据组成的List
        List<ImportRowInfo> rowInfos = new ArrayList<>(10);
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        for (ImportBillData rowdata : rowdatas) {
            // Row indexes are startIndex + 1; this shifted index is the key for every row error
            // logged during import.
            ImportRowInfo rowInfo = new ImportRowInfo(rowdata.getStartIndex() + 1, rowdata.getData());
            // 增加已经处理的数据
            importLogger.tick();
            // 只有没有错误的数据才会被引入
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                rowInfos.add(rowInfo);
            }
        }
        return rowInfos;
    }

    // 输出错误数据
    private void outputFailedData(Map.Entry<String, PersonImportLogger> urlLogger) {
        // The source file is downloaded again and re-read with PersonImportFailedSheetHandler,
        // which is given this file's logger and the file service; any error here is only logged so
        // the summary still completes.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            log.info(conf.getFormView().getPageId() + "。。。引入准备生成错误数据文件------");
            ExcelReader reader = new ExcelReader();
            reader.read(service.getInputStream(urlLogger.getKey()),
                    new PersonImportFailedSheetHandler(conf, urlLogger.getValue(), service));
        } catch (Throwable e) {
            log.error(e);
        }
    }

    private void fireBeforeGenDyobjDataEvent(
            Map<String, Object> data, 
            List<ImportRowInfo> rowInfos) {
        // Maps returned by plugins are merged into data in plugin order, so a later plugin's key
        // replaces an earlier one; null results are ignored.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            Map<String, Object> returnMap = plugin.beforeGenDyobjData(rowInfos);
            if (null != returnMap) {
                data.putAll(returnMap);
            }
        }
    }

    private boolean fireAssembleDataEvent(ImportRowInfo rowInfo, 
            PersonImportLogger importLogger,
            Map<String, Object> data) {
        // 遍历所有插件
        // 分别执行组装数据方法
        // 插件返回true表示校验不通过，记录错误并中止
        boolean pluginBreak = false;
        // The first plugin returning true stops the loop and its class name goes into a row error;
        // later plugins are not called for that row.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            pluginBreak = plugin.assembleMultiEntityRel(data, rowInfo.getDyobjs());
            // 校验不通过时抛给前台
            if (pluginBreak) {
                importLogger.putRowError(rowInfo.getRowIndex(),
                        MessageFormat.format(ResManager.loadKDString("引入插件{0}校验不通过。",
                                "PersonImportDataTask_8", "swc-hsas-business",
                                new Object[0]), plugin.getClass().getName()));
                break;
            }
        }
        return pluginBreak;
    }


    private void fireBeforeFillBasedataEvent( 
            Map<String, Object> fillData, 
            Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) { 
        // Same merge, into fillData; plugins see the lookup results before any field is filled.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
           Map<String, Object> returnMap =  plugin.beforeFillBasedata(basedataValRels);
           if (null != returnMap) {
            fillData.putAll(returnMap);
           } 
        }
    }

    private boolean fireFillSpecificBasedataBasedOnRelEvent(
            DynamicProperty dp,
            DynamicObject dyobj,
            List<DynamicObject> basedataDyObjs,
            Map<String, Object> fillData,
            int rowIndex,
            PersonImportLogger importLogger) { 
        boolean isBreak = false;
        // Every plugin is called and the returned value is the last plugin's, so the decision
        // rests on that plugin alone.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            isBreak = plugin.fillSpecificBasedataBasedOnRel(dp, dyobj, basedataDyObjs, 
                    fillData, rowIndex, importLogger);
        }
        return isBreak;
    }

    private boolean fireFillBasedataWithSpecialUseStatusEvent(
            DynamicProperty dp, DynamicObject dyobj, DynamicObject 
            basedataDyObj, int rowIndex, PersonImportLogger importLogger) { 
        boolean isBreak = false;
        // Same rule: all plugins run and the last one's result decides.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            isBreak = plugin.fillBasedataWithSpecialUseStatus(dp, dyobj, basedataDyObj, rowIndex, importLogger);
        }
        return isBreak;
    }

    private void fireAfterAssembleDataEvent( 
            List<ImportRowInfo> rowInfos,  
            Map<String, Object> fillData,
            PersonImportLogger importLogger,
            Map<String, Object> data) { 
        // Runs after all lookups are filled, with both shared maps and the whole batch.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            plugin.afterAssembleData(data, fillData, importLogger, rowInfos);
        }
    }

    // 获取基础资料属性插件扩展
    private void fireSetDataBaseSelectPropEvent(String entityId, Set<String> selectProps) {
        log.info("fireSetDataBaseSelectPropEvent...begin");
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
        	log.info("fireSetDataBaseSelectPropEvent...getName...", plugin.getClass().getName());
            // Plugins add column names to the set in place; the set is joined into the query's
            // select list afterwards.
            plugin.setDataBaseSelectProp(entityId, selectProps);
        }
        log.info("fireSetDataBaseSelectPropEvent...end");
    }

    private void fireImplementAPIEvent(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Called once per batch between validation and save; plugins can add row errors through
        // the logger, which keeps those rows out of the save.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            plugin.implementAPI(rowInfos, importLogger);
        }
    }
}
