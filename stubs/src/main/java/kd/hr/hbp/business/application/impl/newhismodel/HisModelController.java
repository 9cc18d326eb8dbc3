// Replacement of the HR base library's history-model controller.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 历史模型的版本管理，数据存在业务对象自身的实体中（与时间版本的保存
 * {@code kd.swc.hsbp.business.historynew.BaseDataHisHelper#saveTimeVersion} 同一模型）：
 * <ul>
 * <li>业务对象行：id = boid，iscurrentversion 为真，持有生效版本的数据，sourcevid 为该版本的 id；
 * 其他数据按业务对象的 id 引用它。</li>
 * <li>版本行：各有自己的 id，boid 指向业务对象，iscurrentversion 为假。</li>
 * <li>datastatus：0 待生效，1 生效中，2 已失效。</li>
 * </ul>
 * 业务对象还没有版本行时（由普通保存建立），先以它当前的数据建立第一个版本。
 */
public class HisModelController implements IHisModelController {

    static final String STATUS_PENDING = "0";

    static final String STATUS_EFFECTIVE = "1";

    static final String STATUS_EXPIRED = "2";

    /** 版本和业务对象之间不复制的字段 */
    private static final Set<String> NOT_COPIED = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList("id", "boid", "iscurrentversion", "sourcevid", "datastatus")));

    /**
     * 无时间轴的版本变更：每个数据按其 boid 成为该业务对象的新版本（boid 为 0 时新建业务对象）。
     * 立即生效时原生效版本失效、新版本生效，业务对象取新版本的数据；否则新版本待生效，业务对象不变。
     * 全部成功或全部不保存。
     */
    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo param) {
        if (!EnumHisOperateType.NO_TIME_SAVE_VERSION.getType().equals(param.getOperateType())) {
            return HisResponse.error("Unsupported operate type for a version without time line: "
                + param.getOperateType());
        }
        DynamicObject[] hisDyns = param.getHisDyns();
        if (hisDyns == null || hisDyns.length == 0) {
            return HisResponse.error("No version data.");
        }
        List<DynamicObject> versions = new ArrayList<>(hisDyns.length);
        List<DynamicObject> currentBos = new ArrayList<>(hisDyns.length);
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject hisDyn : hisDyns) {
                    String entity = param.getEntityNumber() != null ? param.getEntityNumber()
                        : hisDyn.getDataEntityType().getName();
                    saveVersion(entity, hisDyn, param.isEffImmediately(), versions, currentBos);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                return HisResponse.error(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return HisResponse.success(new VersionChangeRespData(versions, currentBos));
    }

    /**
     * 启用/禁用业务对象及其全部版本（enable 为 "1"/"0"）
     */
    @Override
    public void disableOrEnableBo(HisEnableParamBo param) {
        HisBaseBo hisBaseBo = param.getHisBaseBo();
        List<Long> boIds = hisBaseBo.getBoIdList();
        if (boIds == null || boIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("boid", "in", boIds).or(new QFilter("id", "in", boIds));
        DynamicObject[] rows = BusinessDataServiceHelper.load(hisBaseBo.getEntityNumber(), "id,enable",
            new QFilter[] {filter});
        for (DynamicObject row : rows) {
            row.set("enable", param.isDisabled() ? "0" : "1");
        }
        SaveServiceHelper.save(rows);
    }

    private static void saveVersion(String entity, DynamicObject hisDyn, boolean effImmediately,
            List<DynamicObject> versions, List<DynamicObject> currentBos) {
        long boId = hisDyn.getLong("boid");
        DynamicObject bo = boId == 0L ? null : BusinessDataServiceHelper.loadSingle(boId, entity);
        List<DynamicObject> changed = new ArrayList<>(4);
        boolean newBo = bo == null;
        if (newBo) {
            bo = BusinessDataServiceHelper.newDynamicObject(entity);
            boId = boId != 0L ? boId : newId(entity);
            bo.set("id", boId);
        } else {
            DynamicObject[] existing = BusinessDataServiceHelper.load(entity, "id,datastatus",
                new QFilter[] {new QFilter("boid", "=", boId), new QFilter("id", "!=", boId)});
            if (existing.length == 0) {
                changed.add(newVersion(entity, bo, boId, STATUS_EFFECTIVE));
            }
            changed.addAll(Arrays.asList(existing));
            if (effImmediately) {
                for (DynamicObject old : changed) {
                    if (STATUS_EFFECTIVE.equals(old.getString("datastatus"))) {
                        old.set("datastatus", STATUS_EXPIRED);
                    }
                }
            }
        }
        DynamicObject version = newVersion(entity, hisDyn, boId, effImmediately ? STATUS_EFFECTIVE : STATUS_PENDING);
        if (effImmediately || newBo) {
            HRDynamicObjectUtils.copy(version, bo, NOT_COPIED, false);
            bo.set("sourcevid", version.getPkValue());
            bo.set("datastatus", version.getString("datastatus"));
        }
        bo.set("boid", boId);
        bo.set("iscurrentversion", Boolean.TRUE);
        changed.add(version);
        changed.add(bo);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        versions.add(version);
        currentBos.add(bo);
    }

    /**
     * 以源数据建立一个版本行：新 id，boid 指向业务对象，不是当前数据
     */
    private static DynamicObject newVersion(String entity, DynamicObject source, long boId, String dataStatus) {
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(entity);
        HRDynamicObjectUtils.copy(source, version, NOT_COPIED, false);
        version.set("id", newId(entity));
        version.set("boid", boId);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", dataStatus);
        return version;
    }

    private static long newId(String entity) {
        return DBServiceHelper.genLongIds(entity, 1)[0];
    }
}
