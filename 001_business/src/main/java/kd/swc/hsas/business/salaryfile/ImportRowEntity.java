/*
 * Represents one imported salary file row, reusing the generic import row's row index and data.
 */
package kd.swc.hsas.business.salaryfile;

import com.alibaba.fastjson.JSONObject;

import kd.swc.hsas.business.dataport.ImportRowInfo;

/**
 * 人员薪资档案导入的一行：行号、导入值和由它生成的动态对象，与人员导入的行相同。
 */
public class ImportRowEntity extends ImportRowInfo {

    public ImportRowEntity(int rowIndex, JSONObject data) {
        super(rowIndex, data);
    }
}
