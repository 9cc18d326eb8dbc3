// Stand-in for the host platform's design metadata of an entry grid.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

/**
 * 分录表格的设计元数据：列（所含控件）与表格的显示选项。
 */
public class EntryAp extends ContainerAp {

    private boolean showSelChexkbox;

    private boolean multi;

    private boolean showSeq;

    private boolean showGridConfig;

    private boolean splitPage;

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        this.showSelChexkbox = showSelChexkbox;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setShowGridConfig(boolean showGridConfig) {
        this.showGridConfig = showGridConfig;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("showSelChexkbox", showSelChexkbox);
        control.put("multi", multi);
        control.put("showSeq", showSeq);
        control.put("showGridConfig", showGridConfig);
        control.put("splitPage", splitPage);
        return control;
    }
}
