// Stand-in for the host platform's export log helper; logs are bos_exportlog objects in the store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;

/**
 * 导出日志（实体 bos_exportlog）。
 */
public class ExportLogHelper {

    private ExportLogHelper() {
    }

    /**
     * 新建一条导出日志。
     *
     * @param entityNumber 导出的实体标识
     * @param name         业务对象名称
     * @param total        要导出的行数
     * @param exportStatus 导出状态
     * @return 日志主键
     */
    public static Object create(String entityNumber, String name, int total, String exportStatus) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_exportlog"));
        log.set("entitynumber", entityNumber);
        log.set("name", name);
        log.set("total", total);
        log.set("complete", 0);
        log.set("exportstatus", exportStatus);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        return EntityStore.save(log).getPkValue();
    }
}
