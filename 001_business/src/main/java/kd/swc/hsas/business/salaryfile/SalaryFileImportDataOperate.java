package kd.swc.hsas.business.salaryfile;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 人员薪资档案导入时的公共操作
 */
public class SalaryFileImportDataOperate {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SalaryFileImportDataOperate() {
    }

    /**
     * 记录一行的导入错误
     *
     * @param rowIndex 行号
     * @param msg 错误信息
     * @param logger 导入日志
     */
    public static void log(int rowIndex, String msg, ImportLogger logger) {
        logger.putRowError(rowIndex, msg);
    }
}
