// Stand-in for the host platform's encrypters: a plain reversible encoding of stored values.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 加解密：密文为前缀 "{enc}" 加 UTF-8 文本的 Base64；解密不带前缀的值时原样返回。
 */
public class Encrypters {

    private static final String PREFIX = "{enc}";

    private Encrypters() {
    }

    /**
     * 解密；不是密文时原样返回，密文内容不是合法 Base64 时抛出 IllegalArgumentException。
     */
    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
