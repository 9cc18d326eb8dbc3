/*
 * Adds no fields, only a distinct type for business item results.
 */
package kd.swc.hsas.common.dto.calitem;

/**
 * 业务项目的结果。
 */
public class BsItemResultDTO extends BaseItemResultDTO {

    private static final long serialVersionUID = 1L;
}
