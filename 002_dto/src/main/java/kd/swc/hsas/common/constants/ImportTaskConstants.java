package kd.swc.hsas.common.constants;

/**
 * 引入任务（薪资数据引入）的常量。
 */
public interface ImportTaskConstants {

    /** 预置的默认员工组的 id；引入行既无员工组也无档案编号时取它 */
    Long DEFAULT_EMPGROUPID = 1010L;
}
