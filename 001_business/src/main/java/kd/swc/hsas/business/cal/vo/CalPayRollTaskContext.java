/*
 * Immutable grouping for one calculation request: a trace id plus the tasks that passed and the
 * tasks that failed checking. The lists are stored as passed in, so the builder still shares them.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.List;

/**
 * 一次计算请求的上下文：批次标识与通过、未通过校验的核算任务
 */
public class CalPayRollTaskContext {

    /**
     * 批次标识，计算进度缓存的键含此标识
     */
    private final String traceId;

    /**
     * Neither list is checked here, so either may be null or empty.
     */
    private final List<CalPayRollTask> validDatas;

    private final List<CalPayRollTask> invalidDatas;

    public CalPayRollTaskContext(String traceId, List<CalPayRollTask> validDatas, List<CalPayRollTask> invalidDatas) {
        this.traceId = traceId;
        this.validDatas = validDatas;
        this.invalidDatas = invalidDatas;
    }

    public String getTraceId() {
        return traceId;
    }

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }
}
