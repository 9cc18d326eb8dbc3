package kd.swc.hsas.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 发薪规则（支付设置）的常量。
 */
public interface PaySalaryAccountConstants {

    /**
     * 不指向具体基础数据的标记："0" 全部、"2" 其他；标记 "1" 为指定的基础数据。
     */
    List<String> NOTTARGET = Collections.unmodifiableList(Arrays.asList("0", "2"));

    /**
     * 需要银行卡的支付类别（hsbs_paycategory）的 id：预置的 "银行代发"。
     */
    List<Long> NEEDBANKCARDIDS = Collections.singletonList(1010L);
}
