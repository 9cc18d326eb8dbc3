// Replacement of the shared payroll base library's report type value object.
package kd.swc.hsbp.business.report;

import java.io.Serializable;

/**
 * 报表类型配置：报表表单标识与名称。
 */
public class RptTypeVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String formId;

    private final String name;

    public RptTypeVo(long id, String formId, String name) {
        this.id = id;
        this.formId = formId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
