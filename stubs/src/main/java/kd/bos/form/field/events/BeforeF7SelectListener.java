// Stand-in for the host platform's listener of the before-F7-select event.
package kd.bos.form.field.events;

/**
 * 基础资料选择列表（F7）打开前的监听者。
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
