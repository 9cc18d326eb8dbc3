// Stand-in for the host platform's file upload event.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 上传事件：上传完成的文件地址。
 */
public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }
}
