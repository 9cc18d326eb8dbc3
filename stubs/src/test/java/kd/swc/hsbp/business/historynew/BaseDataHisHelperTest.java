package kd.swc.hsbp.business.historynew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class BaseDataHisHelperTest {

    @Test
    void versionAndCurrentFiltersSplitTheBusinessObjectFromItsVersions() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("test_his_filter");
        long boId = saveBusinessObject(helper, "bo", date(2000, 1, 1));
        DynamicObject version = helper.generateEmptyDynamicObject();
        version.set("boid", boId);
        version.set("iscurrentversion", "0");
        long versionId = helper.saveOne(version).getLong("id");

        QFilter versions = BaseDataHisHelper.addHisVerFilter(new QFilter("boid", "=", boId));
        QFilter current = BaseDataHisHelper.addHisCurrFilter(new QFilter("boid", "=", boId));
        assertEquals(Collections.singletonList(versionId), ids(helper, versions));
        assertEquals(Collections.singletonList(boId), ids(helper, current));
    }

    @Test
    void timeVersionsChainByDateAndTheEffectiveOneFeedsTheBusinessObject() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("test_his_timeversion");
        long boId = saveBusinessObject(helper, "v1", date(2000, 1, 1));
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        saveVersion(boId, "v2", date(2001, 1, 1));
        saveVersion(boId, "v3", nextYear.getTime());
        long v2b = saveVersion(boId, "v2b", date(2001, 1, 1));

        QFilter filter = BaseDataHisHelper.addHisVerFilter(new QFilter("boid", "=", boId));
        Map<String, DynamicObject> byName = Stream.of(helper.query("id", new QFilter[] {filter}))
            .collect(Collectors.toMap(v -> v.getString("name"), Function.identity()));
        assertEquals("2", byName.get("v1").getString("datastatus"));
        assertEquals(date(2000, 12, 31), byName.get("v1").getDate("bsled"));
        assertEquals("-1", byName.get("v2").getString("datastatus"));
        assertEquals("1", byName.get("v2b").getString("datastatus"));
        assertEquals("0", byName.get("v3").getString("datastatus"));
        assertTrue(byName.get("v2b").getDate("bsled").before(byName.get("v3").getDate("bsed")));
        DynamicObject bo = helper.queryOne(boId);
        assertEquals("v2b", bo.getString("name"));
        assertEquals(v2b, bo.getLong("sourcevid"));
    }

    private static long saveBusinessObject(SWCDataServiceHelper helper, String name, Date bsed) {
        DynamicObject bo = helper.generateEmptyDynamicObject();
        bo.set("name", name);
        bo.set("bsed", bsed);
        bo.set("iscurrentversion", "1");
        long id = helper.saveOne(bo).getLong("id");
        bo.set("boid", id);
        helper.saveOne(bo);
        return id;
    }

    private static long saveVersion(long boId, String name, Date bsed) {
        DynamicObject version = new SWCDataServiceHelper("test_his_timeversion").generateEmptyDynamicObject();
        version.set("boid", boId);
        version.set("name", name);
        version.set("bsed", bsed);
        assertTrue(BaseDataHisHelper.saveTimeVersion(new DynamicObject[] {version}, true).isSuccess());
        return version.getLong("id");
    }

    private static List<Long> ids(SWCDataServiceHelper helper, QFilter filter) {
        return Stream.of(helper.queryOriginalArray("id", new QFilter[] {filter})).map(row -> row.getLong("id"))
            .collect(Collectors.toList());
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
