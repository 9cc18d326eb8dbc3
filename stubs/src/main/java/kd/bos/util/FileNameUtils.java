// Stand-in for the host platform's file name utility (storage paths in the file service).
package kd.bos.util;

/**
 * 文件服务中的存放路径。
 */
public class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * 附件路径：/租户/账套/attachments/唯一号/文件名。
     */
    public static String getAttachmentFileName(String tenantId, String accountId, String uid, String fileName) {
        return '/' + tenantId + '/' + accountId + "/attachments/" + uid + '/' + fileName;
    }

    /**
     * 导出文件路径：/租户/账套/export/应用/实体/文件名。
     */
    public static String getExportFileName(String tenantId, String accountId, String appId, String entityId,
            String fileName) {
        return '/' + tenantId + '/' + accountId + "/export/" + appId + '/' + entityId + '/' + fileName;
    }
}
