/*
 * Imports salary-file rows by letting the inherited helper build and filter per-entity
 * DynamicObjects from the row infos, then saving each entity's batch through a local operation
 * call keyed by that entity's configured operation. Per-entity results go to the inherited error
 * assembly, and any exception instead marks every row of the batch as failed. Basedata references
 * must also pass a status/enable check that is overridden here.
 */
package kd.swc.hsas.business.dataport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.sdk.swc.hsas.common.entity.ImportEntityRel;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileImportDataTask extends PersonImportDataTask {
    private static Log log = LogFactory.getLog(SalaryFileImportDataTask.class);

    public SalaryFileImportDataTask(RequestContext ctx, PersonImportConfig pic, String bizType) {
        super(ctx, pic, bizType);
    }

    @Override
    public void importData(ImportEntityRel importEntityRel,
        Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos,
        LinkedBlockingQueue<ImportRowInfo> queue, PersonImportLogger importLogger) {

        // 分别组建、过滤实体数据
        Map<String, List<DynamicObject>> multiEntityDyobjRel = this.getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);

        // Filled by localImportData with one OperationResult per entity id that was actually
        // saved.
        Map<String, OperationResult> operationResults = new HashMap<>(16);

        // 无可导入数据时直接返回
        if (this.isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            return;
        }

        // 多实体批量执行操作
        this.localImportData(importEntityRel, multiEntityDyobjRel, operationResults, entityOpRel, rowInfos, importLogger);

    }

    /**
     * Entity batches are saved one after another in the map's iteration order; the collected
     * results are then turned into row errors by the inherited assembleErrorInfosDuringImport.
     */
    public void localImportData(ImportEntityRel importEntityRel,
        Map<String, List<DynamicObject>> multiEntityDyobjRel, Map<String, OperationResult> operationResults,
        Map<String, String> entityOpRel, List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {

        // 执行多实体批次保存操作
        try {
            OperationServiceImpl operationService = new OperationServiceImpl();
            for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
                String entityId = entrySet.getKey();
                String opKey = entityOpRel.get(entityId);
                DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream().toArray(DynamicObject[]::new);
                // An entity with no operation key in entityOpRel is skipped, so it gets no save
                // and no result entry.
                if (SWCStringUtils.isEmpty(opKey)) {
                    continue;
                }
                OperateOption operateOption = OperateOption.create();
                // These variables travel with the operation call; what they change is decided by
                // the operation and its plug-ins.
                operateOption.setVariableValue("ignoreinteraction", "true");
                operateOption.setVariableValue("normalsave", "true");
                operateOption.setVariableValue("import", "1");
                OperationResult OperationResult = operationService.localInvokeOperation(opKey, multiEntityDyobjRelArray, operateOption);
                operationResults.put(entityId, OperationResult);
                // The first failing entity stops the loop: later entities are neither saved nor
                // given a result, and error assembly sees only the results gathered so far.
                if (!OperationResult.isSuccess()) {
                    break;
                }
            }

            // 组装自定义导入错误信息
            this.assembleErrorInfosDuringImport(operationResults, importEntityRel, rowInfos, importLogger);
        } catch (Exception ex) {
            // Any exception, including one thrown by the error assembly, puts the same generic
            // message on every row of the batch, whichever entity caused it.
            log.error("importData error...localImportData...", ex);
            for (ImportRowInfo rowInfo : rowInfos) {
                importLogger.putRowError(rowInfo.getRowIndex(), "Batch save error[localImportData]");
            }
        }
    }

    /**
     * 判断数据是否可用
     */
    @Override
    protected boolean isUseStatusQualified(DynamicObject basedata) {
        // A property the entity type lacks counts as passing; otherwise status must be "C" and
        // enable must be "1", and both must hold, so status "C" with enable "0" is rejected.
        DataEntityPropertyCollection properties = basedata.getDataEntityType().getProperties();
        boolean isSubmited = false;
        if (!properties.containsKey("status") || SWCStringUtils.equals(basedata.getString("status"), "C")) {
            isSubmited = true;
        }
        boolean isEnabled = false;
        if (!properties.containsKey("enable") || SWCStringUtils.equals(basedata.getString("enable"), "1")) {
            isEnabled = true;
        }
        return isSubmited && isEnabled;
    }
}
