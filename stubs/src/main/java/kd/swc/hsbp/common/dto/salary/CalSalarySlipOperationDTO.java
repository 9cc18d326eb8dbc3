// Replacement of the shared payroll base library's salary slip release request.
package kd.swc.hsbp.common.dto.salary;

import java.util.List;

/**
 * 一次发布工资条的请求：视图设置、核算任务、核算人员，以及是否沿用原视图、是否发布未生成与已生成发放明细的人员。
 */
public class CalSalarySlipOperationDTO {

    private final CalSalarySlipViewDTO viewDTO;

    private final List<Long> taskIdList;

    private final List<Long> calPersonIdList;

    private final Boolean useOldView;

    private final Boolean payUnCreate;

    private final Boolean payCreate;

    public CalSalarySlipOperationDTO(CalSalarySlipViewDTO viewDTO, List<Long> taskIdList, List<Long> calPersonIdList,
        Boolean useOldView, Boolean payUnCreate, Boolean payCreate) {
        this.viewDTO = viewDTO;
        this.taskIdList = taskIdList;
        this.calPersonIdList = calPersonIdList;
        this.useOldView = useOldView;
        this.payUnCreate = payUnCreate;
        this.payCreate = payCreate;
    }

    public CalSalarySlipViewDTO getViewDTO() {
        return viewDTO;
    }

    public List<Long> getTaskIdList() {
        return taskIdList;
    }

    public List<Long> getCalPersonIdList() {
        return calPersonIdList;
    }

    public Boolean getUseOldView() {
        return useOldView;
    }

    public Boolean getPayUnCreate() {
        return payUnCreate;
    }

    public Boolean getPayCreate() {
        return payCreate;
    }
}
