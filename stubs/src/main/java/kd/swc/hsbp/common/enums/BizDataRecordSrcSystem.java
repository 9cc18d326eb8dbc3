// Replacement of the shared payroll base library's business data front-end system names.
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 前端系统（srcsystem）的名称，编码同 {@link BizDataSrcSystemEnum}。
 */
public enum BizDataRecordSrcSystem {

    WTC(BizDataSrcSystemEnum.WTC.getCode(), "考勤管理", "BizDataRecordSrcSystem_0");

    private final String code;

    private final String desc;

    private final String resKey;

    BizDataRecordSrcSystem(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    /**
     * 编码对应的名称；null 给空串，未知编码（其他系统自报的编码）原样给回。
     */
    public static String getDesc(String code) {
        if (code == null) {
            return "";
        }
        for (BizDataRecordSrcSystem value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.desc, value.resKey, "swc-hsbp-common");
            }
        }
        return code;
    }
}
