package kd.hr.hbp.business.application.impl.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

class HisModelControllerTest {

    private static final String ENTITY = "test_hismodelbo";

    @Test
    void newVersionGetsOwnIdClosesTheEffectiveOneAndFeedsTheBusinessObject() {
        DynamicObject bo = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        bo.set("name", "v1");
        bo.set("datastatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {bo});
        long boId = bo.getLong("id");

        saveVersion(boId, "v2");
        HisResponse<VersionChangeRespData> response = saveVersion(boId, "v3");

        assertTrue(response.isSuccess());
        long v3Id = response.getData().getVersions().get(0).getLong("id");
        DynamicObject current = BusinessDataServiceHelper.loadSingle(boId, ENTITY);
        assertEquals("v3", current.getString("name"));
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals(v3Id, current.getLong("sourcevid"));

        DynamicObject[] versions = BusinessDataServiceHelper.load(ENTITY, "id,name,datastatus",
            new QFilter[] {new QFilter("boid", "=", boId), new QFilter("id", "!=", boId)});
        Map<String, DynamicObject> byName = Arrays.stream(versions)
            .collect(Collectors.toMap(v -> v.getString("name"), v -> v));
        assertEquals(3, versions.length);
        assertEquals("2", byName.get("v1").getString("datastatus"));
        assertEquals("2", byName.get("v2").getString("datastatus"));
        assertEquals("1", byName.get("v3").getString("datastatus"));
        assertNotEquals(boId, v3Id);
        assertFalse(byName.get("v3").getBoolean("iscurrentversion"));
    }

    private static HisResponse<VersionChangeRespData> saveVersion(long boId, String name) {
        DynamicObject hisDyn = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        hisDyn.set("boid", boId);
        hisDyn.set("name", name);
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setEffImmediately(true);
        param.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        param.setHisDyns(new DynamicObject[] {hisDyn});
        return new HisModelController().noLineTimeHisVersionChange(param);
    }
}
