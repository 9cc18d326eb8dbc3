package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

class FileServiceTest {

    @Test
    void uploadThenDownloadByPathOrUrlGivesTheSameBytes(@TempDir Path root) throws IOException {
        String old = System.setProperty("kd.fileservice.root", root.toString());
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            byte[] data = "工资 slip".getBytes(StandardCharsets.UTF_8);
            String path = FileNameUtils.getAttachmentFileName("t", "a", "u1", "工资 1.xlsx");

            assertEquals(path, service.upload(new FileItem("工资 1.xlsx", path, new ByteArrayInputStream(data))));
            try (InputStream byPath = service.getInputStream(path);
                    InputStream byUrl = service.getInputStream(UrlService.getAttachmentFullUrl(path))) {
                assertArrayEquals(data, IOUtils.toByteArray(byPath));
                assertArrayEquals(data, IOUtils.toByteArray(byUrl));
            }
            assertThrows(KDBizException.class, () -> service.getInputStream("/t/a/missing.xlsx"));
            assertThrows(KDBizException.class, () -> service.getInputStream("/../outside.xlsx"));
        } finally {
            if (old == null) {
                System.clearProperty("kd.fileservice.root");
            } else {
                System.setProperty("kd.fileservice.root", old);
            }
        }
    }
}
