package kd.swc.hsas.business.bankoffer.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;

import org.apache.poi.ss.util.WorkbookUtil;

/**
 * 银行报盘引出工作簿的描述
 */
public class WorkbookBankOfferDeclareExport {

    /**
     * 流式写入时内存中保留的行数
     */
    public static final int ROW_ACCESS_WINDOW_SIZE = 100;

    private WorkbookBankOfferDeclareExport() {
    }

    /**
     * 报盘失败详情工作簿：列为 fieldNameMap 中（按其顺序）错误对象声明了的字段，工作表以文件名命名
     *
     * @param param filename 文件名，fieldNameMap 字段与列标题，errorDTO 错误对象
     * @return 工作簿描述
     */
    public static WorkbookInfo generateErrorWb(Map<String, Object> param) {
        String fileName = (String) param.get("filename");
        // fieldNameMap must not be null. Its iteration order becomes the column order, which the
        // LinkedHashMap below keeps.
        Map<String, String> fieldNameMap = (Map<String, String>) param.get("fieldNameMap");
        Object errorDTO = param.get("errorDTO");
        // Only fields the error object really has can be filled by the rows, so a name-map entry
        // without a matching field gets no column. Without an error object every entry is kept.
        Set<String> dtoFields = errorDTO == null ? null
            : new HashSet<>(Arrays.asList(BankOfferHelper.getFiledName(errorDTO)));
        Map<String, String> headers = new LinkedHashMap<>(fieldNameMap.size());
        for (Map.Entry<String, String> entry : fieldNameMap.entrySet()) {
            if (dtoFields == null || dtoFields.contains(entry.getKey())) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        // POI replaces characters not allowed in sheet names and cuts the name to 31 characters;
        // the file name itself stays whole.
        return new WorkbookInfo(fileName, WorkbookUtil.createSafeSheetName(fileName), headers,
            ROW_ACCESS_WINDOW_SIZE);
    }
}
