// Stand-in for the host platform's operation message (one message of an operation result).
package kd.bos.entity.operate.result;

/**
 * 操作结果中的一条信息：所属数据的主键和文本。
 */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
