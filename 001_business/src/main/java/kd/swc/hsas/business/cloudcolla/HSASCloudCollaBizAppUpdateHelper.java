/*
 * Fills in the empty bizapp field on three kinds of record, in a fixed order. Trigger
 * collaboration records take it from their entity object's bizappid. Payroll act records take it
 * from the trigger collaboration in the first row of their entryentity. hsas_payrollactgtpl
 * records take it from the payroll act in their first entry row. Each step queries only records
 * whose bizapp is empty or absent, loads the referenced records in one query, maps id to app id,
 * sets bizapp and saves every queried record back.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Singleton with a private constructor; the one instance is reached through getInstance.
 */
public class HSASCloudCollaBizAppUpdateHelper {

    /**
     * Holder class: the JVM creates INSTANCE when Load is first used, which happens on the first
     * getInstance call.
     */
    static class Load {
        private static HSASCloudCollaBizAppUpdateHelper INSTANCE = new HSASCloudCollaBizAppUpdateHelper();
    }

    public static HSASCloudCollaBizAppUpdateHelper getInstance() {
        return HSASCloudCollaBizAppUpdateHelper.Load.INSTANCE;
    }

    private HSASCloudCollaBizAppUpdateHelper() {
    }

    /**
     * The order matters: payRollActUpdate reads bizapp from hsas_triggercolla records that
     * triggerCollaUpdate has just saved, and payRollActTplUpdate reads bizapp from hsas_payrollact
     * records saved by payRollActUpdate.
     */
    public void execute() {
        this.triggerCollaUpdate();
        this.payRollActUpdate();
        this.payRollActTplUpdate();
    }

    private void triggerCollaUpdate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_triggercolla");
        // Only records that have an entity object and still lack an app are loaded, so records
        // that already have an app are not queried or saved again.
        final QFilter filter = QFilter.isNotNull("entityobject").and(QFilter.emptyOrNotExists("bizapp"));
        final DynamicObject[] queryDatas = helper.query("id,entityobject,entityobject.bizappid,bizapp", new QFilter[]{filter});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }
        // A set removes duplicates, so an entity object shared by several trigger records is
        // requested once.
        Set<String> objectSet = Arrays.stream(queryDatas).map(item -> item.getString("entityobject.id")).collect(Collectors.toSet());
        SWCDataServiceHelper objectOrm = new SWCDataServiceHelper("bos_entityobject");
        final DynamicObject[] apps = objectOrm.query("id,number,bizappid", new QFilter[]{new QFilter("id", "in", objectSet)});
        if (apps == null || apps.length == 0) {
            return;
        }
        // On a duplicate id the first value is kept. Objects without a bizappid are dropped,
        // because Collectors.toMap would fail on a null value.
        Map<String, String> objectAppMap = Arrays.stream(apps).filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizappid.id"))).collect(Collectors.toMap(item -> item.getString("id"), item -> item.getString("bizappid.id"), (k, v) -> k));
        for (DynamicObject triggerColla : queryDatas) {
            String entityObjectId = triggerColla.getString("entityobject.id");
            // An entity object with no app, or one not returned by the query, gives null from the
            // map, so that record's bizapp stays empty and matches the filter again on the next
            // run.
            triggerColla.set("bizapp", objectAppMap.get(entityObjectId));
        }
        // All queried records are saved together, including those whose bizapp is still null.
        helper.save(queryDatas);
    }

    private void payRollActUpdate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollact");
        final DynamicObject[] queryDatas = helper.query("id,bizapp,triggercolla.bizapp", new QFilter[]{QFilter.emptyOrNotExists("bizapp")});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }
        // Ids are gathered from every entry row, although the loop below uses only the first row
        // of each record.
        Set<Long> triggerIds = new HashSet<>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            Set<Long> tempIds = entryEntity.stream().map(item -> item.getLong("triggercolla.id")).collect(Collectors.toSet());
            triggerIds.addAll(tempIds);
        }
        SWCDataServiceHelper triggerCollaHelper = new SWCDataServiceHelper("hsas_triggercolla");
        // If none of the referenced trigger records are found, the method returns and nothing is
        // saved.
        final DynamicObject[] triggers = triggerCollaHelper.query("id,number,bizapp", new QFilter[]{new QFilter("id", "in", triggerIds)});
        if (triggers == null || triggers.length == 0) {
            return;
        }
        Map<Long, String> triggerAppMap = Arrays.stream(triggers).filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizapp.id"))).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("bizapp.id"), (k, v) -> k));
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // 以第一行分录的触发协同确定业务应用
            Long triggerCollaId = (entryEntity.get(0)).getLong("triggercolla.id");
            // A record whose first row has no trigger id keeps its current bizapp rather than
            // being set from the map.
            if (triggerCollaId == null || triggerCollaId == 0L) {
                continue;
            }
            // For example, if the first row points to trigger 1001 and the map holds 1001 -> "42",
            // bizapp becomes "42"; a trigger missing from the map gives null.
            queryData.set("bizapp", triggerAppMap.get(triggerCollaId));
        }
        helper.save(queryDatas);
    }

    private void payRollActTplUpdate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollactgtpl");
        final DynamicObject[] queryDatas = helper.query("id,bizapp,payrollact.bizapp", new QFilter[]{QFilter.emptyOrNotExists("bizapp")});
        if (queryDatas == null || queryDatas.length == 0) {
            return;
        }
        Set<Long> triggerIds = new HashSet<>(queryDatas.length);
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // Rows whose payroll act id is 0 are left out of the query set.
            Set<Long> tempIds = entryEntity.stream().filter(item -> item.getLong("payrollact.id") != 0).map(item -> item.getLong("payrollact.id")).collect(Collectors.toSet());
            triggerIds.addAll(tempIds);
        }
        SWCDataServiceHelper payRollActHelper = new SWCDataServiceHelper("hsas_payrollact");
        final DynamicObject[] payRollActs = payRollActHelper.query("id,number,bizapp", new QFilter[]{new QFilter("id", "in", triggerIds)});
        if (payRollActs == null || payRollActs.length == 0) {
            return;
        }
        Map<Long, String> payRollActAppMap = Arrays.stream(payRollActs).filter(item -> SWCStringUtils.isNotEmpty(item.getString("bizapp.id"))).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("bizapp.id"), (k, v) -> k));
        for (DynamicObject queryData : queryDatas) {
            DynamicObjectCollection entryEntity = queryData.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            // There is no 0 or null check here, unlike the payroll act step; an id missing from
            // the map gives null, so bizapp is set to null.
            Long payRollActId = (entryEntity.get(0)).getLong("payrollact.id");
            queryData.set("bizapp", payRollActAppMap.get(payRollActId));
        }
        helper.save(queryDatas);
    }
}
