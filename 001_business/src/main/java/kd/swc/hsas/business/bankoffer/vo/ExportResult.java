/*
 * Tallies rows of an export: the success count starts at the value passed in and the fail count at
 * zero, and each add call raises its count by one.
 */
package kd.swc.hsas.business.bankoffer.vo;

/**
 * Excel引出结果：已写入的数据行数与写入失败的行数
 */
public class ExportResult {

    private int successCount;

    private int failCount;

    /**
     * @param successCount 已写入的数据行数，续写同一工作簿时为之前写入的行数
     */
    public ExportResult(int successCount) {
        this.successCount = successCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void addSuccess() {
        successCount++;
    }

    public void addFail() {
        failCount++;
    }
}
