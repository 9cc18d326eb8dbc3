// Stand-in for the host platform's attachment-field service; attachments are bd_attachment objects in the store.
package kd.bos.servicehelper.attachment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * 附件字段服务：页面上传的附件先存为临时附件（bd_attachment，tempfile 为 1，pageid 为页面 id），
 * 保存单据时转为正式附件。
 */
public class AttachmentFieldServiceHelper {

    private static final String ENTITY = "bd_attachment";

    private AttachmentFieldServiceHelper() {
    }

    /**
     * 把页面的临时附件转为正式附件（tempfile 置 0）。
     *
     * @param param 页面 id，或 JSON 文本 {"PkId": 单据 id, "PageId": 页面 id}（附件再记下所属单据 id）
     * @return 转正的附件数
     */
    public static int saveTempAttachments(String param) {
        String pageId = param;
        Object billId = null;
        if (param != null && param.trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(param);
            pageId = json.getString("PageId");
            billId = json.get("PkId");
        }
        int count = 0;
        for (DynamicObject stored : EntityStore.list(ENTITY)) {
            if (pageId != null && pageId.equals(stored.getString("pageid")) && stored.getInt("tempfile") == 1) {
                DynamicObject attachment = EntityStore.copy(stored, false);
                attachment.set("tempfile", 0);
                if (billId != null) {
                    attachment.set("interid", billId);
                }
                EntityStore.save(attachment);
                count++;
            }
        }
        return count;
    }
}
