/*
 * Extends the platform import logger with a synchronized way to attach several error messages to
 * one row, passing each message to the inherited single-message putRowError under the same row
 * index.
 */
package kd.swc.hsas.business.dataport;

import java.util.Collection;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 人员导入日志：一个引入文件的处理行数、成功数、失败数、读到的行号和最后行号，以及按行号记录的错误。
 * 失败数按有错误的行数计，一行的多条错误只算一行。
 */
public class PersonImportLogger extends ImportLogger {

    public PersonImportLogger() {
        super();
    }

    /**
     * @param srcFile 引入文件的地址
     */
    public PersonImportLogger(String srcFile) {
        super(srcFile);
    }

    /**
     * 为一行记录多条错误
     *
     * @param rowIndex 行号
     * @param msgs 错误信息
     */
    public synchronized void putRowError(int rowIndex, Collection<String> msgs) {
        for (String msg : msgs) {
            putRowError(rowIndex, msg);
        }
    }
}
