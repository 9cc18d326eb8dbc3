/*
 * Operation plugin for hsas_approvebilltpl records. Before the transaction, it cancels the
 * operation when the onlyValidate variable is "true", and on save it marks every entity as in
 * effect. After the transaction, the operation key selects which related hsas_approvebilltpl rows
 * are reloaded: source versions on audit, business and current rows on auditconfirmchange, and
 * temporary rows on changesave. The three update methods share one path: query by a filter, run
 * ApproveSettingHelper.assembleData on each row in place, then save the same array; they differ
 * only in which ids they filter on.
 */
package kd.swc.hsas.opplugin.web.approve;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 算薪审查规则
 */
public class CalApproveBillTplOp extends AbstractOperationServicePlugIn {

    /**
     * 校验-表单验证部分结束后调用
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The default "" means a missing variable reads as an empty string, which never matches,
        // so the operation is not cancelled; the comparison is case-sensitive against "true".
        String action = this.getOption().getVariableValue("onlyValidate", "");
        if (StringUtils.equals(action, Boolean.TRUE.toString())) {
            e.setCancel(true);
        }

        if ("save".equals(e.getOperationKey())) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // A null or empty array skips the loop, so there is nothing to mark.
            if (!ArrayUtils.isEmpty(dataEntities)) {
                for (DynamicObject entity : dataEntities) {
                    // 标记为生效
                    entity.set("iseffect", true);
                }
            }
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Any key other than the three below leaves the data untouched.
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 审核确认变更：更新算薪审查规则
        if ("auditconfirmchange".equals(key)) {
            updateBoDatas(dataEntities);
        }
        // 更新算薪审查规则
        else if ("audit".equals(key)) {
            updateVerDatas(dataEntities);
        }
        // 变更保存：更新临时数据
        else if ("changesave".equals(key)) {
            updateTmpDatas(dataEntities);
        }
    }

    /**
     * 更新来源版本数据
     *
     * @param dataEntities 数据实体
     */
    private void updateVerDatas(DynamicObject[] dataEntities) {
        List<Long> vids = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Each record is matched through its sourcevid, so the source version rows are
            // rebuilt, not the records passed in.
            vids.add(dataEntity.getLong("sourcevid"));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter qfilter = new QFilter("id", "in", vids);

        // The query selects the property list that SWCHisBaseDataHelper gives for
        // hsas_approvebilltpl.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[]{qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * 更新业务数据及当前数据
     *
     * @param dataEntities 数据实体
     */
    private void updateBoDatas(DynamicObject[] dataEntities) {
        List<Long> ids = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getLong("boid"));
            // Both ids go into one filter; for example, boid 100 and id 205 give id in (100, 205),
            // so the business row and the current row are both reassembled and saved.
            ids.add(dataEntity.getLong("id"));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        QFilter qfilter = new QFilter("id", "in", ids);

        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[]{qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * 更新临时版本数据
     *
     * @param dataEntities 数据实体
     */
    private void updateTmpDatas(DynamicObject[] dataEntities) {
        List<Long> boids = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            boids.add(dataEntity.getLong("boid"));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // The filter matches on boid, not id, so every row sharing a business object is a
        // candidate.
        QFilter qfilter = new QFilter("boid", "in", boids);
        // Only rows with datastatus -3 among those boids, the temporary versions, are reassembled.
        qfilter.and("datastatus", "=", "-3");
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_approvebilltpl");
        DynamicObject[] dynamicObjects = helper.query(selectProperties, new QFilter[]{qfilter}, null);
        assembleDatas(dynamicObjects);
        helper.save(dynamicObjects);
    }

    /**
     * 逐条组装审查规则数据
     *
     * @param dynamicObjects 审查规则
     */
    private void assembleDatas(DynamicObject[] dynamicObjects) {
        // Rows are changed in place; callers save this same array afterwards.
        for (DynamicObject data : dynamicObjects) {
            ApproveSettingHelper.assembleData(data);
        }
    }

}
