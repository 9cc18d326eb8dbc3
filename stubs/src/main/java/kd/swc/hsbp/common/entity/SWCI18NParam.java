// Replacement of the shared payroll base library's multi-language text parameter.
package kd.swc.hsbp.common.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 一段多语言文本的默认文本、资源键与资源所在工程，用时再按当前语言取文本。
 */
public class SWCI18NParam {

    private final String text;

    private final String key;

    private final String resource;

    public SWCI18NParam(String text, String key, String resource) {
        this.text = text;
        this.key = key;
        this.resource = resource;
    }

    /**
     * 当前语言的文本。
     */
    public String loadKDString() {
        return ResManager.loadKDString(text, key, resource);
    }
}
