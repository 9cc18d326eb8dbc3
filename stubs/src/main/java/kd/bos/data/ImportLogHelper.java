// Stand-in for the host platform's import log helper; logs are bos_importlog objects in the store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

/**
 * 引入日志（实体 bos_importlog）。
 */
public class ImportLogHelper {

    private static final String ENTITY = "bos_importlog";

    private ImportLogHelper() {
    }

    /**
     * 写下引入的结果并把日志置为完成（importstatus 为 "1"）；日志还不存在时以该主键新建。
     *
     * @param logId  日志主键
     * @param data   结果（JSON 文本）
     * @param total  处理行数
     * @param failed 失败行数
     */
    public static void logAll(Object logId, String data, int total, int failed) {
        DynamicObject stored = EntityStore.find(ENTITY, logId);
        DynamicObject log;
        if (stored == null) {
            log = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            log.set(DynamicObjectType.PK_NAME, EntityStore.key(logId));
        } else {
            log = EntityStore.copy(stored, false);
        }
        log.set("data", data);
        log.set("total", total);
        log.set("failed", failed);
        log.set("importstatus", "1");
        log.set("modifier", RequestContext.get().getCurrUserId());
        log.set("modifytime", new Date());
        EntityStore.save(log);
    }
}
