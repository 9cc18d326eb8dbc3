/*
 * Numeric status codes that BaseResult sets by default and compares against when it classifies a
 * result.
 */
package kd.swc.hsas.common.enums;

/**
 * 服务结果的状态码。
 */
public enum ResultStatusEnum {

    SUCCESS(200),
    /** 对方已有相同的数据，无需保存，按成功处理 */
    EQUAL_SUCCESS(304),
    ERROR(500);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
