package kd.swc.hsas.common.formula.enums;

/**
 * 公式节点与编译结果的类型。
 */
public enum ExpressionNodeTypeEnum {

    /** 取值结果（项目、函数、数字、字符串、计算） */
    RESULT,
    /** 赋值 */
    ASS,
    /** 只定义不赋值的变量 */
    DEFINE,
    /** 判断结果 */
    BOOLEAN,
    /** 条件关键字 */
    CONDITION,
    /** 函数 */
    FUN,
    /** 数据分级 */
    DM,
    /** 数字 */
    NUM,
    /** NULL */
    NULL,
    /** EXIT */
    EXIT
}
