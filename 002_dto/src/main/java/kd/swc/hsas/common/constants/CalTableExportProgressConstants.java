package kd.swc.hsas.common.constants;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

/**
 * 核算结果引出的分页与线程池。
 */
public interface CalTableExportProgressConstants {

    /** 每页（每个引出任务）的行数 */
    int PAGE_SIZE = 1000;

    /** 流式工作簿在内存中保留的行数 */
    int ROW_ACCESS_WINDOWS_SIZE = 1000;

    /** 分页写入 Excel 的线程池 */
    ExecutorService EXPORT_EXCEL_POOL = ThreadPools.newExecutorService("EXPORT_EXCEL_POOL", 4);

    /** 分页计算合计的线程池 */
    ExecutorService CANCULATE_TOTAL_POOL = ThreadPools.newExecutorService("CANCULATE_TOTAL_POOL", 4);
}
