/*
 * Reconciles license details with salary-file state for a batch of persons. It maps each person to
 * its personindexid and finds which index ids have an audited file. It then reads the group's
 * existing details for all mapped index ids, saves details for qualifying ids that lack one, and
 * deletes details whose id no longer qualifies. The group id is looked up once per call, and the
 * call stops early when there are no inputs, no group or no mapped index ids.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人许可记录。
 * <p>
 * 薪资核算按人占用许可：人员（personindexid）有已审核的人员薪资档案时，在核算任务所属许可分组下
 * 登记一条许可明细（hbp_certdetail，groupid 分组、pid 人员）；不再有已审核档案的人员，其许可明细
 * 被删除，许可随之释放。业务对象没有许可分组时不登记。
 */
public class PersonCertCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(PersonCertCommonHelper.class);

    private static final String APP_ID = "/UHMBBGZQ65X";

    // 许可按核算任务分组
    private static final String CERT_BIZ_OBJ = "hsas_calpayrolltask";

    private static final String CERT_DETAIL = "hbp_certdetail";

    private PersonCertCommonHelper() {
    }

    /**
     * 按人员重新计算个人许可记录
     *
     * @param personIds 人员ID（hsas_personhr）
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        // Null or empty input returns before any lookup, so nothing is saved or deleted.
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        String groupId = HRCertCommonHelper.getGroupIdByBizObjID(APP_ID, CERT_BIZ_OBJ);
        // An empty group id means the task object has no license group; the call only logs and
        // leaves all details untouched.
        if (groupId.isEmpty()) {
            LOGGER.info("calPersonCertByPersonId: no cert group for " + CERT_BIZ_OBJ);
            return;
        }
        Map<Long, Long> personIndexMap = getPersonIndexMap(personIds);
        // When none of the persons has a non-zero personindexid, there is nothing to reconcile.
        if (personIndexMap.isEmpty()) {
            return;
        }
        Set<Long> certIndexIds = getIndexIdsWithAuditedFile(personIndexMap);

        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper(CERT_DETAIL);
        // Only details of this group and of these index ids are read. Details of other persons or
        // groups are therefore never deleted here.
        QFilter filter = new QFilter("groupid", "=", groupId).and("pid", "in", personIndexMap.values());
        DynamicObject[] details = detailHelper.queryOriginalArray("id,pid", new QFilter[] {filter});
        // Worked example: mapped ids {11,12,13}, audited {12,13}, existing details for 11 and 12.
        // The detail of 11 is released, 12 is kept and a new detail is created for 13.
        Set<Long> existIndexIds = new HashSet<>(details.length);
        List<Object> releaseIds = new ArrayList<>(10);
        for (DynamicObject detail : details) {
            long indexId = detail.getLong("pid");
            existIndexIds.add(indexId);
            // Every detail of a non-qualifying index id is released, including duplicates.
            // Duplicates of a qualifying id are all kept.
            if (!certIndexIds.contains(indexId)) {
                releaseIds.add(detail.getLong("id"));
            }
        }
        List<DynamicObject> newDetails = new ArrayList<>(10);
        for (Long indexId : certIndexIds) {
            if (!existIndexIds.contains(indexId)) {
                DynamicObject detail = detailHelper.generateEmptyDynamicObject();
                detail.set("groupid", groupId);
                detail.set("pid", indexId);
                newDetails.add(detail);
            }
        }
        // Saving and deleting are each skipped when their list is empty; new details are saved
        // before old ones are deleted.
        if (!newDetails.isEmpty()) {
            detailHelper.save(newDetails.toArray(new DynamicObject[0]));
        }
        if (!releaseIds.isEmpty()) {
            detailHelper.delete(releaseIds.toArray());
        }
    }

    /**
     * 人员ID--personindexid，没有 personindexid 的人员不在其中
     */
    private static Map<Long, Long> getPersonIndexMap(List<Long> personIds) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_personhr");
        DynamicObjectCollection persons = personHelper.queryOriginalCollection("id,personindexid",
            new QFilter[] {new QFilter("id", "in", personIds)});
        Map<Long, Long> personIndexMap = new HashMap<>(persons.size());
        for (DynamicObject person : persons) {
            long indexId = person.getLong("personindexid");
            // A zero personindexid counts as none. Such persons are dropped, so they are neither
            // added nor released.
            if (indexId != 0L) {
                personIndexMap.put(person.getLong("id"), indexId);
            }
        }
        return personIndexMap;
    }

    /**
     * 有已审核人员薪资档案的人员的 personindexid
     */
    private static Set<Long> getIndexIdsWithAuditedFile(Map<Long, Long> personIndexMap) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Files are matched on person.id against the hsas_personhr ids and limited to status "C".
        // Several files of one person collapse into one index id in the result set.
        QFilter filter = new QFilter("person.id", "in", personIndexMap.keySet()).and("status", "=", "C");
        DynamicObjectCollection files = fileHelper.queryOriginalCollection("person.id", new QFilter[] {filter});
        Set<Long> indexIds = new HashSet<>(files.size());
        for (DynamicObject file : files) {
            Long indexId = personIndexMap.get(file.getLong("person.id"));
            if (indexId != null) {
                indexIds.add(indexId);
            }
        }
        return indexIds;
    }
}
