// Stand-in for the host platform's schedule job type.
package kd.bos.schedule.api;

/**
 * 作业类型。
 */
public enum JobType {
    /** 实时作业：派发后立即执行。 */
    REALTIME,
    /** 按调度计划执行的作业。 */
    BIZ
}
