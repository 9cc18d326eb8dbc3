/*
 * Runs the migration-template save through the operation pipeline and checks both the validator's
 * refusal and the entries that save stores. One salary item numbered MT-SI01 is seeded first so
 * the entries that cite that number can be resolved. Each template carries a single entry with a
 * chosen match column. Saved templates are reloaded by their success ids to read their entries
 * back.
 */
package kd.swc.hsas.opplugin.web.migrationtpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saving migration templates from the form (MigrationTemplateSaveOp with its validator) as
 * operations.txt registers it, run through the operation pipeline.
 */
class MigrationTemplateJobsTest {

    /**
     * Ids of rows seeded here are offsets from this base.
     */
    private static final long BASE = 7_970_000L;

    private static final String TEMPLATE = "hsas_migrationtpl";

    @Test
    void saveResolvesTheItemsAndPutsThePresetColumnsFirstButRefusesABadColumn() {
        // The organisation is the current request's org, referenced by id only.
        DynamicObject org = obj("bos_org", RequestContext.get().getOrgId());
        DynamicObject item = obj("hsbs_salaryitem", BASE + 1);
        item.set("number", "MT-SI01");
        item.set("status", "C");
        item.set("enable", "1");
        item.set("datatype", obj("hsbs_datatype", BASE + 2));
        // The item is saved with status "C" and enable "1" before the operation runs, so entries
        // citing MT-SI01 have an item to resolve to.
        SaveServiceHelper.save(new DynamicObject[] {item});

        // Three templates: write task type "0" with column E, type "1" with column L, and type "0"
        // with the lowercase column e1.
        OperationResult result = OperationServiceHelper.executeOperate("save", TEMPLATE, new DynamicObject[] {
            template("0", org, "E"), template("1", org, "L"), template("0", org, "e1")}, OperateOption.create());

        // The only message refers to entry row 1 and ends with a newline; it belongs to the e1
        // template.
        assertEquals(Collections.singletonList("分录第1行对应列只能由大写字母组成。\n"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        List<String> columns = new ArrayList<>();
        // For each saved template, joins each stored entry's match column and item type, in stored
        // order, into one string.
        for (Object id : result.getSuccessPkIds()) {
            StringBuilder template = new StringBuilder();
            for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(id, TEMPLATE)
                .getDynamicObjectCollection("hsas_migrationtplent")) {
                template.append(entry.getString("matchcolumn")).append(entry.getString("itemtype"));
            }
            columns.add(template.toString());
        }
        // Each letter is paired with its item type. The first template ends up with four preset
        // columns A–D of type 0 ahead of its own E of type 1. The second has eleven, A–K, ahead of
        // L.
        assertEquals(Arrays.asList("A0B0C0D0E1", "A0K5E7N7P5B7S0E4Q8J0H1N3"), columns);
    }

    private static DynamicObject template(String writeTaskType, DynamicObject org, String column) {
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
        template.set("org", org);
        template.set("writetasktype", writeTaskType);
        template.set("startline", 2);
        template.set("endline", 100);
        DynamicObject entry = template.getDynamicObjectCollection("hsas_migrationtplent").addNew();
        entry.set("seq", 1);
        entry.set("matchcolumn", column);
        entry.set("itemtype", "1");
        entry.set("itemnumber", "MT-SI01");
        return template;
    }

    private static DynamicObject obj(String entity, long id) {
        // A reference row typed from entity metadata, with only its id set.
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        return obj;
    }

    private static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }
}
