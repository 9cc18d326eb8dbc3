/*
 * Splits a batch of pay details into those whose card is matched by rule and those left for manual
 * assignment. Both lists are final and created empty, so every caller shares the same pair of
 * lists.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 发放明细的配卡分类：按规则配卡的明细，和需要手工配卡的明细。
 * 多个配卡线程同时修改这两个列表，列表是同步的。
 */
public class AssignBankCardType {

    /**
     * Iterating a synchronized list still needs a synchronized block on the list itself.
     */
    private final List<AssignBankCardDTO> detailCardMatchByRule = Collections.synchronizedList(new ArrayList<>(16));

    private final List<AssignBankCardDTO> detailNeedManuallyAssign = Collections.synchronizedList(new ArrayList<>(16));

    /**
     * 按规则配卡的明细；规则配卡失败的明细会被移出
     */
    public List<AssignBankCardDTO> getDetailCardMatchByRule() {
        return detailCardMatchByRule;
    }

    /**
     * 需要手工配卡的明细；规则配卡失败的明细会被加入
     */
    public List<AssignBankCardDTO> getDetailNeedManuallyAssign() {
        return detailNeedManuallyAssign;
    }
}
