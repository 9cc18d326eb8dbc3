// Replacement of the shared payroll base library's history model constants.
package kd.swc.hsbp.common.history.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 历史模型常量。数据状态 datastatus："0" 待生效、"1" 生效中、"2" 已失效；"-1"、"-2" 等为无效的版本。
 */
public final class SWCHisBaseConstants {

    private SWCHisBaseConstants() {
    }

    /**
     * 有效版本的数据状态：待生效、生效中、已失效。每次给新的列表，调用方可以再加入状态。
     */
    public static List<String> getValidStatus() {
        return new ArrayList<>(Arrays.asList("0", "1", "2"));
    }
}
