// Replacement of the shared payroll base library's bill operation plug-in base.
package kd.swc.hsbp.opplugin.web;

/**
 * 薪酬单据（如薪资档案）操作插件的基类。
 */
public class SWCCoreBaseBillOp extends SWCDataBaseOp {
}
