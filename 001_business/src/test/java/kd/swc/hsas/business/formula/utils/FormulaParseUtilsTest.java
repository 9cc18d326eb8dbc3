package kd.swc.hsas.business.formula.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.swc.hsbp.common.enums.DataTypeEnum;

import org.junit.jupiter.api.Test;

class FormulaParseUtilsTest {

    @Test
    void typeErrorsNameTheDataTypeAndAnUnknownTypeAsBlank() {
        assertEquals("数值", FormulaParseUtils.getDataTypeDesc(DataTypeEnum.NUMBERIC));
        assertEquals("文本", FormulaParseUtils.getDataTypeDesc(DataTypeEnum.STRING));
        assertEquals("日期", FormulaParseUtils.getDataTypeDesc(DataTypeEnum.DATE));
        assertEquals("布尔", FormulaParseUtils.getDataTypeDesc(DataTypeEnum.BOOLEAN));
        // A function parameter of an unknown declared type resolves to null.
        assertEquals("", FormulaParseUtils.getDataTypeDesc(DataTypeEnum.getDataType("money")));
    }
}
