// Stand-in for the host platform's form show type.
package kd.bos.form;

/**
 * 表单的打开方式。
 */
public enum ShowType {

    /** 模态窗口。 */
    Modal,
    /** 主界面新页签。 */
    MainNewTabPage,
    /** 嵌入在指定容器中。 */
    InContainer
}
