/*
 * Adds no fields, only a distinct type for accumulator results.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 累加器的结果。
 */
public class AccItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;
}
