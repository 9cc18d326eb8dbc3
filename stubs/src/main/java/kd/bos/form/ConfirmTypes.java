// Stand-in for the host platform's confirm box type.
package kd.bos.form;

/**
 * 确认框类型。
 */
public enum ConfirmTypes {

    Default, Save
}
