// Stand-in for the host platform's URL service.
package kd.bos.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 地址服务：站点地址取自系统属性 kd.url.domain。
 */
public class UrlService {

    /**
     * 附件下载地址中路径参数前的部分。
     */
    public static final String ATTACHMENT_MARK = "/attachment/download.do?path=";

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("kd.url.domain", "http://127.0.0.1:8080/ierp");
    }

    /**
     * 文件服务中的路径对应的完整下载地址。
     */
    public static String getAttachmentFullUrl(String path) {
        try {
            return getDomainContextUrl() + ATTACHMENT_MARK + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
