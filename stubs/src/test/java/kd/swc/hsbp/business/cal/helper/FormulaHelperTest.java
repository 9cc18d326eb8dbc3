package kd.swc.hsbp.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class FormulaHelperTest {

    @Test
    void renamedAccumulatorIsRewrittenOnlyWhereFormulasReferToItAsAnAccumulator() {
        SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsas_accumulator");
        DynamicObject acc = accHelper.generateEmptyDynamicObject();
        acc.set("name", "old");
        acc.set("uniquecode", "AC_T1");
        long accId = accHelper.saveOne(acc).getLong("id");
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObject formula = formulaHelper.generateEmptyDynamicObject();
        formula.set("originalexp", "ac[old] + AC【old】 + SL[old] + AC[older] + BAC[old]");
        long formulaId = formulaHelper.saveOne(formula).getLong("id");

        Map<String, String> uniqueCodeRelMap = new HashMap<>();
        Map<String, String> changeMap = FormulaHelper.getChangeMap(Collections.singletonMap(accId, "new"), "AC",
            uniqueCodeRelMap);
        FormulaHelper.updateCalElementName(changeMap, uniqueCodeRelMap, "AC");

        assertEquals(Collections.singletonMap("old", "new"), changeMap);
        assertEquals("new", uniqueCodeRelMap.get("AC_T1"));
        assertEquals("ac[new] + AC【new】 + SL[old] + AC[older] + BAC[old]",
            formulaHelper.queryOne("originalexp", formulaId).getString("originalexp"));
    }
}
