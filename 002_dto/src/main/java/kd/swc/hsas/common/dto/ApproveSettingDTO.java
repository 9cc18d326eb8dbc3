/*
 * Serializable holder for the rows of a template's overview entry. The list is stored and returned
 * as the same reference, not a copy, so a change made through either side is seen by both.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 交付确认单模板的设置：概览分录的各行。
 */
public class ApproveSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 概览分录的行 */
    private List<ApproveSettingViewDTO> approveSettingViewDTOList;

    public List<ApproveSettingViewDTO> getApproveSettingViewDTOList() {
        return approveSettingViewDTOList;
    }

    public void setApproveSettingViewDTOList(List<ApproveSettingViewDTO> approveSettingViewDTOList) {
        this.approveSettingViewDTOList = approveSettingViewDTOList;
    }
}
