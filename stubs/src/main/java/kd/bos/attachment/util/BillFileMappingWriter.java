// Stand-in for the host platform's writer of the file-to-bill mapping of attachments.
package kd.bos.attachment.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.AttachmentInfo;

/**
 * 附件文件与单据的对应：按下载地址记下附件所属的实体和附件 id。
 */
public class BillFileMappingWriter {

    private static final Log LOGGER = LogFactory.getLog(BillFileMappingWriter.class);

    private static final Map<String, AttachmentInfo> MAPPINGS = new ConcurrentHashMap<>();

    private BillFileMappingWriter() {
    }

    public static void syncWriteFileBillMapping(List<AttachmentInfo> infos) {
        for (AttachmentInfo info : infos) {
            MAPPINGS.put(info.getDownloadUrl(), info);
            LOGGER.info("file {} ({}) mapped to attachment {} of {}", info.getFileName(), info.getDownloadUrl(),
                    info.getAttPkId(), info.getEntityNum());
        }
    }
}
