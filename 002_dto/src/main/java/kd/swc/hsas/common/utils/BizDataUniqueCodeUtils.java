package kd.swc.hsas.common.utils;

/**
 * 业务数据的唯一码：同一业务数据识别号下，每个业务项目一条业务数据。
 */
public final class BizDataUniqueCodeUtils {

    private BizDataUniqueCodeUtils() {
    }

    /**
     * 识别号与业务项目 id 以 "_" 相连，如识别号 BD0001、业务项目 1001 为 "BD0001_1001"。
     */
    public static String getBizDataUniqueCode(String identifyNum, Long bizItemId) {
        // A null argument is written as "null", e.g. "BD0001_null".
        return identifyNum + '_' + bizItemId;
    }
}
