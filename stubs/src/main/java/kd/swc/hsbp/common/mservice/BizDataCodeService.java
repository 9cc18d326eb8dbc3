// Replacement of the payroll base service's business data code service (hsbs IHSBSBizDataCodeService), in-process.
package kd.swc.hsbp.common.mservice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 业务数据识别号：前缀、当天日期与本次运行内递增的序号，如 BD20240105000001。
 */
public class BizDataCodeService {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * count 个互不相同的识别号。
     */
    public List<String> getBizDataCodes(String prefix, Integer count) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            codes.add(String.format("%s%s%06d", prefix == null ? "" : prefix, day, SEQUENCE.incrementAndGet()));
        }
        return codes;
    }
}
