/*
 * Receives the rows of one import file in order through handleRow. Row 0 must name the main
 * entity, the title row builds the field mapping, and every later non-empty row is converted and
 * queued. Row 1, and any empty row after the title, falls through every branch and is ignored. The
 * handler shares three things with other code: the per-file logger taken from the config, the
 * config's set of completed files, and the queue, which it only fills. The mapping must exist
 * before any data row arrives, so a data row met without a parsed title row fails.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * 人员导入解析：把引入文件逐行解析成按实体分组的数据，放入该文件的数据队列，由
 * {@link PersonImportDataTask} 的导入线程消费。
 * <p>
 * 引入模板的第 0 行是"实体名 # 实体ID"，第 1 行是提示，第 2 行是"字段名 # 实体ID.字段"的标题行，
 * 第 3 行起是数据。每个数据行成为一条 {@link ImportBillData}（起止行号都是该行的行号）；行中的格式
 * 错误记在导入日志的"行号 + 1"下，该行照样入队，由导入线程计数后跳过。读完后把文件标记为完成，
 * 再放入一条空数据唤醒等待中的导入线程。
 */
public class PersonImportSheetHandler extends SheetHandler {

    private static Log log = LogFactory.getLog(PersonImportSheetHandler.class);

    // 实体名行
    private static final int ENTITY_ROW = 0;

    // 标题行
    private static final int TITLE_ROW = 2;

    // 名称与标识的分隔符
    private static final String POUND_SIGN = " # ";

    private final PersonImportConfig conf;

    private final String url;

    private final LinkedBlockingQueue<ImportBillData> dataQueue;

    private final PersonImportLogger importLogger;

    private final String mainEntityId;

    // 标题行解析出的实体映射关系
    private PersonImportEntityMapping mapping;

    // 最后读到的行号
    private int lastRowNum;

    public PersonImportSheetHandler(PersonImportConfig conf, String url,
            LinkedBlockingQueue<ImportBillData> dataQueue) {
        this.conf = conf;
        this.url = url;
        this.dataQueue = dataQueue;
        // The logger is looked up by this file's address. The config must therefore hold a logger
        // for the url before the handler is built.
        this.importLogger = conf.getUrlLoggers().get(url);
        this.mainEntityId = conf.getImportEntityRel().getMainEntity().getEntityId();
    }

    @Override
    public void handleRow(ParsedRow row) {
        int rowNum = row.getRowNum();
        Map<Integer, String> rowData = row.getData();
        // Both values are updated before the branches run, so a row that throws still leaves
        // lastRowNum and the logger's row index at that row.
        lastRowNum = rowNum;
        importLogger.setRowIndex(rowNum);
        if (rowNum == ENTITY_ROW) {
            checkEntity(rowData.get(0));
        } else if (rowNum == TITLE_ROW) {
            mapping = PersonImportEntityMapping.create(conf.getImportEntityRel(), rowData);
            if (mapping.isEntityEmpty()) {
                throw new KDBizException(ResManager.loadKDString("引入模板的标题行没有可引入的字段，请使用下载的模板引入。",
                        "PersonImportSheetHandler_1", "swc-hsas-business"));
            }
        } else if (rowNum > TITLE_ROW && !rowData.isEmpty()) {
            pushRow(rowNum, rowData);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        importLogger.setLastRowIndex(lastRowNum);
        // The file is marked complete before the wake-up item is queued. A thread woken by that
        // item therefore already sees the file as finished.
        conf.addCompleteUrl(url);
        // 空数据只用于唤醒导入线程，导入线程按超时处理后看到文件已完成即结束
        putData(new ImportBillData(new JSONObject(), 0, 0));
        log.info("----引入文件解析完成----" + url + "----" + lastRowNum);
    }

    private void checkEntity(String entityCell) {
        String entityId = null;
        // Takes the text after the last separator and trims it: a cell "Name # abc" yields "abc".
        // A cell without the separator leaves entityId null, which never equals mainEntityId, so
        // the template is rejected.
        if (entityCell != null && entityCell.contains(POUND_SIGN)) {
            entityId = entityCell.substring(entityCell.lastIndexOf(POUND_SIGN) + POUND_SIGN.length()).trim();
        }
        if (!mainEntityId.equals(entityId)) {
            throw new KDBizException(ResManager.loadKDString("引入模板与当前引入的业务对象不一致，请使用下载的模板引入。",
                    "PersonImportSheetHandler_0", "swc-hsas-business"));
        }
    }

    private void pushRow(int rowNum, Map<Integer, String> rowData) {
        if (mapping == null) {
            throw new KDBizException(ResManager.loadKDString("引入模板的标题行没有可引入的字段，请使用下载的模板引入。",
                    "PersonImportSheetHandler_1", "swc-hsas-business"));
        }
        JSONObject data = new JSONObject();
        // pushData fills data, grouped by entity, from the mapped cells and returns the format
        // errors found in this row.
        Set<String> errors = mapping.pushData(rowData, data, mainEntityId);
        // 没有一个可引入字段有值的行按空行跳过，不计入处理行数
        if (errors.isEmpty() && isBlank(data)) {
            return;
        }
        if (!errors.isEmpty()) {
            // 导入线程按"起始行号 + 1"找错误，这里用同样的行号
            importLogger.putRowError(rowNum + 1, errors);
        }
        // Start and end row are both this row's number, so each queued item covers exactly one
        // sheet row.
        putData(new ImportBillData(data, rowNum, rowNum));
    }

    private boolean isBlank(JSONObject data) {
        // A row is blank when no value is a non-empty JSONObject. For example, {"a":{}} is blank,
        // and values of any other type never make a row non-blank.
        for (Object entityData : data.values()) {
            if (entityData instanceof JSONObject && !((JSONObject) entityData).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void putData(ImportBillData billData) {
        try {
            // 队列已满时等待导入线程消费
            dataQueue.put(billData);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the checked exception is turned into a
            // business exception, so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new KDBizException(ResManager.loadKDString("引入数据解析被中断。",
                    "PersonImportSheetHandler_2", "swc-hsas-business"));
        }
    }
}
