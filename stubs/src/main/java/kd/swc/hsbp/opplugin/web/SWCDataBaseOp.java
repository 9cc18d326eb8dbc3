// Replacement of the shared payroll base library's operation plug-in base.
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 薪酬数据操作插件的基类：各操作事件沿用平台操作插件的处理，子类按需覆盖。
 */
public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
