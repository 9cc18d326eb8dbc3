package kd.swc.hsas.common.constants;

/**
 * 核算结果检查方案的常量。
 */
public interface CalResultCheckConstants {

    /** 数据类型（hsbs_datatype）"金额" 的 id；检查方案只取金额型的项目 */
    Long AMOUNT_TYPE_ID = 1020L;
}
