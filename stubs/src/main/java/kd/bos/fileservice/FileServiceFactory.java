// Stand-in for the host platform's file service factory.
package kd.bos.fileservice;

/**
 * 文件服务工厂。
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT_SERVICE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT_SERVICE;
    }
}
