// Replacement of the shared payroll base library's calculation progress cache utilities.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

/**
 * 计算进度：应用缓存中一个键下的计数 Map（successcount 成功、failcount 失败、stopcount 终止）。
 */
public class FormulaCacheUtils {

    private FormulaCacheUtils() {
    }

    /**
     * 把各计数加到进度键 progressKey 下已有的计数上（没有时从 0 起），返回新的计数。
     */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Integer> updateProgress(ISWCAppCache cache, int successCount,
            int failCount, int stopCount, String progressKey) {
        Map<String, Integer> stored = cache.get(progressKey, Map.class);
        Map<String, Integer> progress = stored == null ? new HashMap<>(4) : new HashMap<>(stored);
        progress.put("successcount", progress.getOrDefault("successcount", 0) + successCount);
        progress.put("failcount", progress.getOrDefault("failcount", 0) + failCount);
        progress.put("stopcount", progress.getOrDefault("stopcount", 0) + stopCount);
        cache.put(progressKey, progress);
        return progress;
    }
}
