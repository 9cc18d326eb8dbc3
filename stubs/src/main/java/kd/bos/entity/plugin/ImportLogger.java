// Stand-in for the host platform's import logger (counts and row errors of one imported file).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 引入日志：源文件、错误文件、处理行数、成功数、失败数、读到的行号和最后行号，以及按行号记的错误。
 */
public class ImportLogger {

    private String srcFile;
    private String errFile;
    private int total;
    private int success;
    private int failed;
    private int rowIndex;
    private int lastRowIndex;
    private Map<Integer, List<ImportLog>> logCache = new ConcurrentSkipListMap<>();

    public ImportLogger() {
    }

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    /**
     * 异常的文本：异常及其各层原因的类名和消息。
     */
    public static String formatException(Throwable e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e));
        for (Throwable cause = e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            sb.append("; caused by: ").append(cause);
        }
        return sb.toString();
    }

    /**
     * 记一条行错误。
     */
    public synchronized void putRowError(int rowIndex, String msg) {
        logCache.computeIfAbsent(rowIndex, row -> new ArrayList<>(1)).add(new ImportLog(rowIndex, msg));
    }

    /**
     * 已处理行数加一。
     */
    public synchronized void tick() {
        total++;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    /**
     * 一条行错误。
     */
    public static class ImportLog {

        public final int rowIndex;
        public final String msg;

        public ImportLog(int rowIndex, String msg) {
            this.rowIndex = rowIndex;
            this.msg = msg;
        }
    }
}
