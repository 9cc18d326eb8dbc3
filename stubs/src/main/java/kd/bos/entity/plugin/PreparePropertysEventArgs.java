// Stand-in for the host platform's prepare-properties event arguments.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 准备字段：插件加入操作要用到的字段。存储中的数据总是整条读出，这里的字段只是插件的声明。
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
