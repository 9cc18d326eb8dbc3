package kd.swc.hsas.business.cal.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 引出数据工具：表头转换与引出文件的存放
 * <p>
 * Files go to the temporary file cache for download, valid for {@link #FILE_TIMEOUT} seconds; a
 * name without the ".xlsx" suffix gets it.
 */
public class SWCExportDataHelper {

    private static final Log logger = LogFactory.getLog(SWCExportDataHelper.class);

    /**
     * 临时文件有效秒数
     */
    public static final int FILE_TIMEOUT = 10000;

    private static final String EXCEL_SUFFIX = ".xlsx";

    private SWCExportDataHelper() {
    }

    /**
     * 表头 Map 转为按列顺序的 {"key","value"} 列表
     *
     * @param headData 字段标识与列标题，按列顺序
     * @return 每列一个 Map：key 为字段标识，value 为列标题
     */
    public static List<Map<String, String>> HeadMapToListMap(Map<String, String> headData) {
        // There is one entry per column, in headData's iteration order. For example, {"name" ->
        // "Name"} gives [{key=name, value=Name}].
        List<Map<String, String>> list = new LinkedList<>();
        for (Map.Entry<String, String> entry : headData.entrySet()) {
            Map<String, String> itemMap = new HashMap<>(2);
            itemMap.put("key", entry.getKey());
            itemMap.put("value", entry.getValue());
            list.add(itemMap);
        }
        return list;
    }

    /**
     * 存放引出文件，失败时记录日志并返回空串
     *
     * @param wb 工作簿
     * @param fileName 文件名
     * @return 下载地址，失败时为空串
     */
    public static String storeFile(Workbook wb, String fileName) {
        try {
            return writeFile(wb, fileName);
        } catch (IOException | RuntimeException e) {
            logger.error("SWCExportDataHelper.storeFile error, fileName = " + fileName, e);
            return "";
        }
    }

    /**
     * 写出工作簿并存入临时文件缓存
     *
     * @param wb 工作簿
     * @param fileName 文件名
     * @return 下载地址
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole file is held in memory before it is handed to the cache.
        wb.write(outStream);
        // The check is case-sensitive: "pay" becomes "pay.xlsx", and "pay.XLSX" becomes
        // "pay.XLSX.xlsx".
        String name = fileName.endsWith(EXCEL_SUFFIX) ? fileName : fileName + EXCEL_SUFFIX;
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl(name, new ByteArrayInputStream(outStream.toByteArray()), FILE_TIMEOUT);
    }
}
