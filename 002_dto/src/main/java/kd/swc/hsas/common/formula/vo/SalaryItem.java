/*
 * A plain holder for the formula's owner item, filled through setters; all three fields start
 * null.
 */
package kd.swc.hsas.common.formula.vo;

import kd.swc.hsbp.common.enums.DataTypeEnum;

/**
 * 公式所属的薪酬项目：名称、唯一编码与数据类型。公式结果的类型须与它一致。
 */
public class SalaryItem {

    private String name;

    private String uniquecode;

    /**
     * Uses the shared DataTypeEnum, the same type ResultExpression carries, so the two can be
     * compared directly.
     */
    private DataTypeEnum type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniquecode() {
        return uniquecode;
    }

    public void setUniquecode(String uniquecode) {
        this.uniquecode = uniquecode;
    }

    public DataTypeEnum getType() {
        return type;
    }

    public void setType(DataTypeEnum type) {
        this.type = type;
    }
}
