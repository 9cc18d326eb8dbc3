// Replacement of the shared payroll base library's history (time version) helper.
package kd.swc.hsbp.business.historynew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

/**
 * 历史模型：每个业务对象有一条当前数据（iscurrentversion 为 "1"，boid 即自己的 id），以及若干时间
 * 版本（iscurrentversion 为 "0"，boid 指向业务对象）。版本按生效日期 bsed 与失效日期 bsled 首尾相接，
 * 数据状态 datastatus："0" 待生效、"1" 生效中、"2" 已失效、"-1" 被同日新版本替换。
 */
public class BaseDataHisHelper {

    private static final String CURRENT_VERSION = "iscurrentversion";

    /** 没有后续版本时的失效日期 */
    private static final Date MAX_DATE = date(2999, Calendar.DECEMBER, 31);

    /** 版本同步到业务对象时不复制的字段 */
    private static final Set<String> NOT_SYNCED = new HashSet<>(Arrays.asList("boid", CURRENT_VERSION));

    private BaseDataHisHelper() {
    }

    /**
     * 只取业务对象的当前数据。
     */
    public static QFilter getHisCurrFilter() {
        return new QFilter(CURRENT_VERSION, "=", "1");
    }

    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(getHisCurrFilter());
    }

    /**
     * 只取时间版本（不取业务对象的当前数据）。
     */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter(CURRENT_VERSION, "=", "0"));
    }

    /**
     * 页面上的数据是否为时间版本（boid 指向另一条数据）。
     */
    public static boolean isHisPage(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        if (data == null) {
            return false;
        }
        long boid = data.getLong("boid");
        return boid != 0L && boid != data.getLong("id");
    }

    /**
     * 保存时间版本。每个版本按其 boid 接入该业务对象的版本链：同一生效日期的旧版本被替换，前一版本
     * 的失效日期改为新版本生效的前一天，新版本失效于后一版本生效的前一天（没有后一版本时为
     * 2999-12-31）；各版本的数据状态按今天重算。业务对象还没有版本时，先以它当前的数据（生效日期为
     * 它的 bsed）建立第一个版本。syncCurrent 为真时，把今天生效的版本的数据写到业务对象上（主键、
     * boid 不变，sourcevid 为该版本）。全部成功或全部不保存。
     */
    public static HisResponse<VersionChangeRespData> saveTimeVersion(DynamicObject[] versions, boolean syncCurrent) {
        List<DynamicObject> saved = new ArrayList<>(versions.length);
        List<DynamicObject> currentBos = new ArrayList<>(versions.length);
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject version : versions) {
                    saveTimeVersion(version, syncCurrent, saved, currentBos);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                return HisResponse.error(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return HisResponse.success(new VersionChangeRespData(saved, currentBos));
    }

    private static void saveTimeVersion(DynamicObject version, boolean syncCurrent, List<DynamicObject> saved,
            List<DynamicObject> currentBos) {
        long boid = version.getLong("boid");
        if (boid == 0L) {
            throw new IllegalArgumentException("The time version has no business object (boid).");
        }
        Date today = dayOf(new Date());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(version.getDataEntityType().getName());
        Date bsed = version.getDate("bsed") == null ? today : dayOf(version.getDate("bsed"));
        List<DynamicObject> chain = new ArrayList<>(Arrays.asList(queryChain(helper, boid)));
        DynamicObject bo = helper.loadSingle(boid);
        if (chain.isEmpty() && bo != null && bo.getDate("bsed") != null && dayOf(bo.getDate("bsed")).before(bsed)) {
            DynamicObject first = helper.generateEmptyDynamicObject();
            SWCHisBaseDataHelper.transferDynamicObject(bo, first, NOT_SYNCED, null);
            first.set("boid", boid);
            first.set(CURRENT_VERSION, "0");
            first.set("bsed", dayOf(bo.getDate("bsed")));
            chain.add(first);
        }

        List<DynamicObject> changed = new ArrayList<>();
        List<DynamicObject> kept = new ArrayList<>();
        DynamicObject previous = null;
        Date bsled = MAX_DATE;
        for (DynamicObject old : chain) {
            Date oldBsed = dayOf(old.getDate("bsed"));
            if (oldBsed.equals(bsed)) {
                old.set("datastatus", "-1");
                changed.add(old);
            } else if (oldBsed.before(bsed)) {
                previous = old;
                kept.add(old);
            } else {
                if (bsled == MAX_DATE) {
                    bsled = addDays(oldBsed, -1);
                }
                kept.add(old);
            }
        }
        if (previous != null) {
            previous.set("bsled", addDays(bsed, -1));
            previous.set("datastatus", status(previous, today));
            changed.add(previous);
        }
        version.set(CURRENT_VERSION, "0");
        version.set("bsed", bsed);
        version.set("bsled", bsled);
        version.set("datastatus", status(version, today));
        changed.add(version);
        helper.save(changed.toArray(new DynamicObject[0]));
        saved.add(version);
        kept.add(version);

        if (syncCurrent && bo != null) {
            for (DynamicObject effective : kept) {
                if ("1".equals(status(effective, today))) {
                    SWCHisBaseDataHelper.transferDynamicObject(helper.loadSingle(effective.getPkValue()), bo,
                        NOT_SYNCED, null);
                    bo.set(CURRENT_VERSION, "1");
                    bo.set("sourcevid", effective.getPkValue());
                    helper.updateOne(bo);
                    currentBos.add(bo);
                    break;
                }
            }
        }
    }

    /**
     * 业务对象的有效时间版本，按生效日期。
     */
    private static DynamicObject[] queryChain(SWCDataServiceHelper helper, long boid) {
        QFilter filter = new QFilter("boid", "=", boid);
        filter.and("id", "!=", boid);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        return helper.query("id,bsed,bsled,datastatus", new QFilter[] {addHisVerFilter(filter)}, "bsed asc");
    }

    private static String status(DynamicObject version, Date today) {
        if (dayOf(version.getDate("bsed")).after(today)) {
            return "0";
        }
        Date bsled = version.getDate("bsled");
        return bsled != null && dayOf(bsled).before(today) ? "2" : "1";
    }

    private static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
