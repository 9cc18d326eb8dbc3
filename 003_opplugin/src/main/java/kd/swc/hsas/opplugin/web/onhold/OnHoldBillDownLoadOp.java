/*
 * Download operation plugin for on-hold bills. Its only job is to have the organization id loaded
 * on the selected records.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发单下载插件
 */
public class OnHoldBillDownLoadOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org.id");
    }

}
