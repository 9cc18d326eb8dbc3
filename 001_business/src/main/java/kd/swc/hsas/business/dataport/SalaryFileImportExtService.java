/*
 * Implements the salary-file import extension interface without adding or overriding any members.
 */
package kd.swc.hsas.business.dataport;

import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryFileImportExtService;

public class SalaryFileImportExtService implements ISalaryFileImportExtService {
}
