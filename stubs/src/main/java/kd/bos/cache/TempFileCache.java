// Stand-in for the host platform's temporary file cache, kept in this process's memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;

/**
 * 临时文件缓存：保存文件内容，返回下载地址；超过给定秒数后文件失效。
 * 文件服务也能按这个地址读出内容。
 */
public class TempFileCache {

    private static final String URL_MARK = "/tempfile/download.do?id=";

    private final Map<String, TempFile> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /**
     * 保存输入流的全部内容。
     *
     * @param name    文件名
     * @param in      内容
     * @param timeout 有效秒数
     * @return 下载地址
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return saveAsUrl(name, out.toByteArray(), timeout);
    }

    public String saveAsUrl(String name, byte[] data, int timeout) {
        long now = System.currentTimeMillis();
        files.values().removeIf(file -> file.expireAt <= now);
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, new TempFile(data.clone(), now + timeout * 1000L));
        return UrlService.getDomainContextUrl() + URL_MARK + id;
    }

    /**
     * 按地址读出内容；文件不存在或已失效时抛出业务异常。
     */
    public InputStream getInputStream(String url) {
        int at = url == null ? -1 : url.indexOf(URL_MARK);
        TempFile file = at < 0 ? null : files.get(url.substring(at + URL_MARK.length()));
        if (file == null || file.expireAt <= System.currentTimeMillis()) {
            throw new KDBizException("The temporary file does not exist or has expired: " + url);
        }
        return new ByteArrayInputStream(file.data);
    }

    /**
     * 地址是否是临时文件的地址。
     */
    public boolean isTempFileUrl(String url) {
        return url != null && url.contains(URL_MARK);
    }

    private static final class TempFile {
        private final byte[] data;
        private final long expireAt;

        TempFile(byte[] data, long expireAt) {
            this.data = data;
            this.expireAt = expireAt;
        }
    }
}
