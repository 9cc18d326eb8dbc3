// Stand-in for the host platform's attachment-panel service; attachments are bos_attachment objects in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * 附件面板服务：单据的面板附件是实体 bos_attachment 的对象，以 billtype（表单标识）、
 * interid（单据 id）和 attachmentpanel（面板标识）归属到单据。
 */
public class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    /**
     * 单据在面板上的附件，每个附件为其属性名到值的 Map；没有时为空列表。
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject stored : EntityStore.list("bos_attachment")) {
            if (formId.equals(stored.getString("billtype")) && attachmentKey.equals(stored.getString("attachmentpanel"))
                    && EntityStore.key(pkId).equals(EntityStore.key(stored.get("interid")))) {
                Map<String, Object> attachment = new LinkedHashMap<>();
                for (String name : stored.getStoredNames()) {
                    attachment.put(name, stored.get(name));
                }
                attachments.add(attachment);
            }
        }
        return attachments;
    }
}
