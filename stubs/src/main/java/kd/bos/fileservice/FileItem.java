// Stand-in for the host platform's file item to upload.
package kd.bos.fileservice;

import java.io.InputStream;

/**
 * 待上传的文件：文件名、存放路径和内容。
 */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
