package kd.swc.hsas.opplugin.validator.accumulator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 累加器提交校验器
 */
public class AccumulatorSubmitValidator extends SWCDataBaseValidator {

    /**
     * Checks the data status, then the member entry: at least one member, each row naming a
     * salary item or a business item and a start date not after its end date, and rows of the
     * same member (same member unique code) with date ranges that do not overlap.
     */
    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A record whose status fails gets only the status message.
            if (!checkStatus(extendedDataEntity, dataEntity.getString("status"))) {
                continue;
            }
            DynamicObjectCollection members = dataEntity.getDynamicObjectCollection("accmemberentry");
            // An empty entry is reported once, and there are no rows to check.
            if (members.isEmpty()) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护累加器成员。",
                        "AccumulatorSubmitValidator_1", "swc-hsas-opplugin", new Object[0]));
                continue;
            }
            checkMembers(extendedDataEntity, members);
        }
    }

    /**
     * Only a draft (or a new record without a status) may be submitted. Returns whether the status
     * passed, so the member checks run only then.
     */
    protected boolean checkStatus(ExtendedDataEntity extendedDataEntity, String status) {
        // An empty status is a new record that has not been saved yet; A is draft.
        if (SWCStringUtils.isEmpty(status) || "A".equals(status)) {
            return true;
        }
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                "累加器{0}：只有暂存的数据才允许提交。", "AccumulatorSubmitValidator_0", "swc-hsas-opplugin", new Object[0]),
                extendedDataEntity.getDataEntity().getString("number")));
        return false;
    }

    private void checkMembers(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection members) {
        // Rows are grouped by member unique code; a row without one is keyed by its item.
        Map<String, List<DynamicObject>> memberRows = new HashMap<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            int seq = i + 1;
            long salaryItemId = member.getLong("salaryitem.id");
            long bizItemId = member.getLong("bizitem.id");
            if (salaryItemId == 0L && bizItemId == 0L) {
                addRowMessage(extendedDataEntity, "累加器成员第{0}行未选择薪酬项目或业务项目。", "AccumulatorSubmitValidator_2", seq);
                // A rejected row never enters the overlap map, so it is compared with no other
                // row.
                continue;
            }
            Date startDate = member.getDate("accmemstartdate");
            Date endDate = member.getDate("accmemenddate");
            // This guarantees that every row in the map has a start date, which the overlap test
            // relies on.
            if (startDate == null) {
                addRowMessage(extendedDataEntity, "累加器成员第{0}行请填写生效日期。", "AccumulatorSubmitValidator_3", seq);
                continue;
            }
            if (endDate != null && startDate.after(endDate)) {
                addRowMessage(extendedDataEntity, "累加器成员第{0}行的生效日期不能晚于失效日期。", "AccumulatorSubmitValidator_4", seq);
                continue;
            }
            String key = member.getString("memuniquecode");
            if (SWCStringUtils.isEmpty(key)) {
                // If both items are set, the salary item gives the key.
                key = salaryItemId != 0L ? "SI_" + salaryItemId : "BI_" + bizItemId;
            }
            List<DynamicObject> rows = memberRows.computeIfAbsent(key, k -> new ArrayList<>(4));
            // Only earlier rows are checked, so of two overlapping rows the later one is reported.
            // The break keeps it to one message per row.
            for (DynamicObject other : rows) {
                if (overlaps(member, other)) {
                    addRowMessage(extendedDataEntity, "累加器成员第{0}行与同一成员的其他行生效期间重叠。", "AccumulatorSubmitValidator_5", seq);
                    break;
                }
            }
            // Added even when it overlaps, so later rows of the same member are also checked
            // against it.
            rows.add(member);
        }
    }

    /**
     * Two ranges overlap unless one ends before the other starts; an empty end date runs on
     * without end.
     */
    private static boolean overlaps(DynamicObject member, DynamicObject other) {
        Date start = member.getDate("accmemstartdate");
        Date end = member.getDate("accmemenddate");
        Date otherStart = other.getDate("accmemstartdate");
        Date otherEnd = other.getDate("accmemenddate");
        // Touching ranges count as overlapping: a row ending on day 10 and one starting on day 10
        // clash.
        return (end == null || !end.before(otherStart)) && (otherEnd == null || !otherEnd.before(start));
    }

    private void addRowMessage(ExtendedDataEntity extendedDataEntity, String text, String key, int seq) {
        this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(text, key,
                "swc-hsas-opplugin", new Object[0]), seq));
    }
}
