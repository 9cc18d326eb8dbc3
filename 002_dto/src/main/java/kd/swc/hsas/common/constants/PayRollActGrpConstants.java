package kd.swc.hsas.common.constants;

/**
 * 算发薪活动组（协作）的常量，供算发薪活动组的帮助类实现。
 */
public interface PayRollActGrpConstants {
}
