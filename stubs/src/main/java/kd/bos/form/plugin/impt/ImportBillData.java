// Stand-in for the host platform's block of rows read by an import.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * 引入读出的一块数据：数据及其在文件中的起止行号；没有数据即为空块（读完的标记）。
 */
public class ImportBillData {

    private final JSONObject data;

    private final int startIndex;

    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
