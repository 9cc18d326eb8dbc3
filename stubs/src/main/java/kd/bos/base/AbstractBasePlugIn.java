// Stand-in for the host platform's base class of base-data form plug-ins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 基础资料表单插件基类。
 */
public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
