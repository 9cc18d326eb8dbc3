package kd.bos.entity.datamodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

class AbstractFormDataModelTest {

    private static AbstractFormDataModel newModel() {
        return new AbstractFormDataModel(new DynamicObject(new MainEntityType("test_datamodel"))) {
        };
    }

    private static List<Object> names(AbstractFormDataModel model) {
        return model.getEntryEntity("entryentity").stream().map(row -> row.get("name")).collect(Collectors.toList());
    }

    @Test
    void batchRowsTakeSetterColumnsInFieldOrderAfterExistingRows() {
        AbstractFormDataModel model = newModel();
        model.createNewEntryRow("entryentity");
        model.setValue("name", "first", 0);
        TableValueSetter setter = new TableValueSetter();
        setter.addField("name", new Object[0]);
        setter.addField("amount");
        setter.addRow("a", 1);
        setter.addRow("b", 2);
        setter.addRow("c", 3);

        model.beginInit();
        int[] rows = model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();

        assertArrayEquals(new int[] {1, 2, 3}, rows);
        assertEquals("b", model.getValue("name", 2));
        assertEquals(3, model.getEntryRowEntity("entryentity", 3).get("amount"));
        // Only the row created and the value set before beginInit count as changes.
        assertEquals(2, model.getPendingChanges().size());

        // Indexes refer to the rows before deletion, in any order.
        model.deleteEntryRows("entryentity", new int[] {3, 1});
        assertEquals(Arrays.asList("first", "b"), names(model));
    }

    @Test
    void subEntryRowsGoToTheCurrentRowOfItsEntry() {
        AbstractFormDataModel model = newModel();
        model.batchCreateNewEntryRow("entryentity", 2);
        for (DynamicObject row : model.getEntryEntity("entryentity")) {
            row.getDynamicObjectCollection("subentryentity");
        }

        model.setEntryCurrentRowIndex("entryentity", 1);
        model.batchCreateNewEntryRow("subentryentity", 2);
        model.deleteEntryRows("subentryentity", new int[] {0});

        assertEquals(0, model.getEntryRowEntity("entryentity", 0).getDynamicObjectCollection("subentryentity").size());
        assertEquals(1, model.getEntryRowEntity("entryentity", 1).getDynamicObjectCollection("subentryentity").size());
    }
}
