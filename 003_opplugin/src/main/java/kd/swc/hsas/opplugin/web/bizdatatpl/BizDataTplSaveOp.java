/*
 * Fills missing numbers on save. Entities without an identifynumber get codes, fetched in one
 * batch from the hsbs code service with the prefix "HSAS". An entity that has a bizitem but no
 * bizuniquecode gets one built by BizDataUniqueCodeUtils from its identifynumber and bizitem id.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 
 *异动管理保存插件
 */
public class BizDataTplSaveOp extends SWCDataBaseOp {
    
    private static final Log LOGGER = LogFactory.getLog(BizDataTplSaveOp.class);
    
    private static final String CODE_PRE_FIX = "HSAS";
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests identifynumber so it is loaded for the empty check below.
        e.getFieldKeys().add("identifynumber");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        String operationKey = event.getOperationKey();
        if("save".equals(operationKey)) {
            long startTime = System.currentTimeMillis();
            DynamicObject[] dataEntities = event.getDataEntities();
            // An empty batch returns before the remote code service is called.
            if(dataEntities.length <= 0) {
                return;
            }
            LOGGER.info("BizDataTplSaveOp getBizDataCodes size:" + dataEntities.length);

            // One code is fetched per entity, even for entities that already have a number. The
            // list is read by entity position, so code i is used only if entity i has no number.
            List<String> bizDataCodeList = (List<String>)SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes", new Object[] {CODE_PRE_FIX, dataEntities.length});
            for(int index = 0; index < dataEntities.length; index++) {
                DynamicObject dataEntity = dataEntities[index];
                String identifynumber = dataEntity.getString("identifynumber");
                if(SWCStringUtils.isEmpty(identifynumber)) {
                    // Example: for three entities where the second already has a number, codes 0
                    // and 2 are assigned and code 1 goes unused.
                    identifynumber = bizDataCodeList.get(index);
                    dataEntity.set("identifynumber", identifynumber);
                }
                
                long bizItemId = dataEntity.getLong("bizitem.id");
                String bizuniquecode = dataEntity.getString("bizuniquecode");
                // This uses identifynumber after the fill above, so a new row's unique code comes
                // from its freshly assigned number.
                if(bizItemId != 0 && SWCStringUtils.isEmpty(bizuniquecode)) {
                    dataEntity.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifynumber, bizItemId));
                }
            }
            LOGGER.info("BizDataTplSaveOp getBizDataCodes use time:" + (System.currentTimeMillis()-startTime));
        }
    }
}
