// Stand-in for the host platform's number with its display precision.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

/**
 * 带显示格式的数值：值、小数位数、币别符号及是否显示符号。
 */
public class NumberPrecision {

    private BigDecimal result;

    private int precision;

    private String sign;

    private boolean showSign;

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }
}
