// Stand-in for the host platform's logger.
package kd.bos.logging;

/**
 * 日志：消息中的 {} 依次由参数填充；最后一个参数为异常且未被占位符用掉时，连同堆栈一起输出。
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
