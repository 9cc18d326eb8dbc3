package kd.bos.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

class TempFileCacheTest {

    @Test
    void fileIsReadableThroughTheFileServiceUntilItsTimeoutPasses() throws IOException, InterruptedException {
        byte[] data = {1, 2, 3, 4};
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = cache.saveAsUrl("a.xlsx", new ByteArrayInputStream(data), 1);

        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            assertArrayEquals(data, IOUtils.toByteArray(in));
        }
        Thread.sleep(1100);
        assertThrows(KDBizException.class, () -> cache.getInputStream(url));
    }
}
