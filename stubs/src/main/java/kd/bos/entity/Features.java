// Stand-in for the host platform's field features (what a field allows).
package kd.bos.entity;

/**
 * 字段特性：能否复制、能否引出。
 */
public class Features {

    private boolean copyable;

    private boolean exportable;

    public boolean isCopyable() {
        return copyable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
