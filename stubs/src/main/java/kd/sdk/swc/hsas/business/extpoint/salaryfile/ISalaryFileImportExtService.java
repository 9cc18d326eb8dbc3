// Replacement of the payroll SDK's salary-file import extension point.
package kd.sdk.swc.hsas.business.extpoint.salaryfile;

/**
 * 薪资档案导入扩展点。项目未调用其任何方法，实现类只用于登记该扩展点。
 */
public interface ISalaryFileImportExtService {
}
