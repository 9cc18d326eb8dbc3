package kd.swc.hsas.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BizDataUniqueCodeUtilsTest {

    @Test
    void uniqueCodeJoinsIdentifyNumberAndBizItem() {
        assertEquals("BD0001_1001", BizDataUniqueCodeUtils.getBizDataUniqueCode("BD0001", 1001L));
    }
}
