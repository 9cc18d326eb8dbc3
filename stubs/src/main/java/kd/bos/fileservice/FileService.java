// Stand-in for the host platform's file service; files go under a temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;

/**
 * 文件服务：文件存放在根目录（系统属性 kd.fileservice.root，默认系统临时目录下的 kd-fileservice）下，
 * 按上传时给的路径存取。读取时也接受附件下载地址和临时文件缓存的地址。
 */
public class FileService {

    FileService() {
    }

    private static Path root() {
        return Paths.get(System.getProperty("kd.fileservice.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString()));
    }

    private static Path resolve(String path) {
        Path root = root().toAbsolutePath().normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDBizException("Illegal file path: " + path);
        }
        return file;
    }

    /**
     * 保存文件内容。
     *
     * @return 文件的路径
     */
    public String upload(FileItem item) {
        Path file = resolve(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /**
     * 按路径或下载地址读出文件；文件不存在时抛出业务异常。
     */
    public InputStream getInputStream(String pathOrUrl) {
        TempFileCache tempFiles = CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (tempFiles.isTempFileUrl(pathOrUrl)) {
            return tempFiles.getInputStream(pathOrUrl);
        }
        String path = pathOrUrl;
        int at = pathOrUrl.indexOf(UrlService.ATTACHMENT_MARK);
        if (at >= 0) {
            try {
                path = URLDecoder.decode(pathOrUrl.substring(at + UrlService.ATTACHMENT_MARK.length()), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return Files.newInputStream(resolve(path));
        } catch (NoSuchFileException e) {
            throw new KDBizException("File not found: " + pathOrUrl);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
