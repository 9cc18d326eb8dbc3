/*
 * Prepares recurring business data records before save, submit and audit commit. For save and
 * submit, doSaveBizData normalises datasources and datavalue through setSaveData, drops
 * extended-property rows with blank values and rebuilds the propval summary from the rows left.
 * formateDate then passes bsed and bsled through yyyy-MM-dd formatting. For audit, doAuditBizData
 * loads the existing recurring records for the batch's salary files and bizitems in one query,
 * asks BizDataHelper which of them need updating against each incoming record, and updates those
 * in one batch.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.RecurBizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class RecurBizDataSaveOp extends SWCDataBaseOp {

    public static final Log log = LogFactory.getLog(RecurBizDataSaveOp.class);


    /**
     * Besides the bizitem and value fields, this loads bizitemprop.name, propdatavalue and the
     * other property fields of the recurbizpropentry rows, plus propval; doSaveBizData reads these
     * when filtering rows and building the summary.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("bizitem.isminvalnull");
        e.getFieldKeys().add("bizitem.ismaxvalnull");
        e.getFieldKeys().add("bizitem.ctrlstrategy");
        e.getFieldKeys().add("bizitem.isextprop");
        e.getFieldKeys().add("bizitem.bizitempropentry.bizitemprop");
        e.getFieldKeys().add("salaryfile.employee");
        e.getFieldKeys().add("salaryfile.person");
        e.getFieldKeys().add("salaryfile.employee.id");
        e.getFieldKeys().add("salaryfile.org.id");
        e.getFieldKeys().add("calperiodtype");
        e.getFieldKeys().add("calperiod");
        e.getFieldKeys().add("bsed");
        e.getFieldKeys().add("bsled");
        e.getFieldKeys().add("datavalue");
        e.getFieldKeys().add("datasources");
        e.getFieldKeys().add("decimalvalue");
        e.getFieldKeys().add("datevalue");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datatype");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datalength");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.scalelimit");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.isminvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.minvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.ismaxvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.maxvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.earliestdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.lastdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.name");
        e.getFieldKeys().add("recurbizpropentry.propdatavalue");
        e.getFieldKeys().add("propval");
    }


    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        // 添加校验器
        args.addValidator(new RecurBizDataValidator());
        args.addValidator(new BizDataValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "save":
            case "submit":
                // 保存前，扩展属性的处理
                doSaveBizData(dataEntities);
                // 保存前，格式化数据
                formateDate(dataEntities);
                break;
            // Audit skips the value normalisation and date formatting done for save and submit.
            case "audit":
                doAuditBizData(dataEntities);
                break;
            default:
                // 不作处理
                break;
        }
    }

    /**
     * Handles bsed and bsled independently: each non-null date goes through formatDateToDate with
     * yyyy-MM-dd. On ParseException the error is logged and the original date is written back, so
     * a failure never clears the field.
     */
    private void formateDate(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date bsed = dynamicObject.getDate("bsed");
            if (bsed != null) {
                try {
                    bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
                } catch (ParseException e1) {
                    log.info("NonrecurbizDataSaveOp bsed formate error!");
                }
                dynamicObject.set("bsed", bsed);
            }
            Date bsled = dynamicObject.getDate("bsled");
            if (bsled != null) {
                try {
                    bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
                } catch (ParseException e1) {
                    log.info("RecurbizDataSaveOp bsled formate error!");
                }
                dynamicObject.set("bsled", bsled);
            }
        }

    }

    /**
     * Ids go into sets, so the lookup sees each salary file and bizitem once however many records
     * share them. Existing data is fetched by one query before the loop rather than once per
     * record. The update runs once for everything collected, and is skipped when no record
     * produced a non-empty list.
     */
    private void doAuditBizData(DynamicObject[] dataEntities) {
        BizDataHelper bizDataHelper = new BizDataHelper();
        Set<Long> salaryFileIdSet = new HashSet<>(dataEntities.length);
        Set<Long> bizItemIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            salaryFileIdSet.add(data.getLong("salaryfile.id"));
            Long bizItemId = data.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
        }
        // 查询已有的定期业务数据
        Table<Long, Long, List<DynamicObject>> oldRecurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        List<DynamicObject> needUpdateObjList = new ArrayList<>(10);
        for (DynamicObject data : dataEntities) {
            List<DynamicObject> updateList = bizDataHelper.dealNeedUpdateBsledData(oldRecurBizData, data);
            if (updateList != null && updateList.size() > 0) {
                needUpdateObjList.addAll(updateList);
            }
        }
        // 批量更新需要调整生效止期的数据
        if (!needUpdateObjList.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            helper.update(needUpdateObjList.toArray(new DynamicObject[needUpdateObjList.size()]));
        }
    }

    /**
     * Per record, datasources becomes "1" when it is empty or "1", the option variables go to
     * setSaveData, and then the recurbizpropentry rows are filtered. A record with no rows gets
     * propval cleared and skips the rest of the loop.
     */
    private void doSaveBizData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            if ("1".equals(data.getString("datasources")) || SWCStringUtils.isEmpty(data.getString("datasources"))) {
                data.set("datasources", "1");
            }
            String isImport = null;
            Map<String, String> variables = this.getOption().getVariables();
            if (this.getOption().containsVariable("isImport")) {
                isImport = variables.get("isImport");
            }
            String isListOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                isListOp = variables.get("isListOp");
            }
            setSaveData(data, bizItem, isImport, isListOp);
            // 处理扩展属性的数据，去掉值为空的分录
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
            if (entryColl == null || entryColl.size() == 0) {
                data.set("propval", null);
                continue;
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            // Rows are kept only when propdatavalue is non-empty and not just whitespace. Example:
            // rows A="5" and B="  " leave only A, and propval becomes "A：5".
            DynamicObjectCollection newEntryColl = helper.generateEmptyEntryCollection(data, "recurbizpropentry");
            for (DynamicObject entryObj : entryColl) {
                String propVal = entryObj.getString("propdatavalue");
                if (SWCStringUtils.isNotEmpty(propVal) && SWCStringUtils.isNotEmpty(propVal.trim())) {
                    newEntryColl.add(entryObj);
                }
            }
            // The summary joins each name and value with a full-width colon and separates rows
            // with a full-width semicolon, with none after the last row. When every row was blank,
            // propval is set to null instead.
            StringBuilder propSb = new StringBuilder();
            if (newEntryColl != null && newEntryColl.size() > 0) {
                data.set("recurbizpropentry", newEntryColl);
                // 设置文本类型拼接数据
                int size = newEntryColl.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject newEntryObj = newEntryColl.get(i);
                    String propName = newEntryObj.getString("bizitemprop.name");
                    String propVal = newEntryObj.getString("propdatavalue");
                    propSb.append(propName).append('：').append(propVal);
                    if (i != size - 1) {
                        propSb.append('；');
                    }
                }
                data.set("propval", propSb.toString());
            } else {
                data.set("propval", null);
            }

        }
    }

    /**
     * Only when isImport and isListOp are both the string "false" is datavalue rebuilt from the
     * typed fields. When either is absent or holds anything else, the stored datavalue is kept and
     * only rounded for types 1010 and 1020.
     */
    private void setSaveData(DynamicObject data, DynamicObject bizItem, String isImport, String isListOp) {
        String value = null;
        long dataTypeId = bizItem.getLong("datatype.id");
        if (isImport != null && StringUtils.equals(isImport, Boolean.FALSE.toString())
                && isListOp != null && StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            //如果是(selected)货币/数值类型，则出录入的数据进行处理(截位)
            if (dataTypeId == 1030L) {
                // Typed path: 1030 copies datavalue back, 1050 formats datevalue as yyyy-MM-dd,
                // and 1010/1020 round decimalvalue. Any other type leaves value null, which then
                // clears datavalue.
                value = data.getString("datavalue");
            } else if (dataTypeId == 1050L) {
                // 如果是日期类型，则直接格式化
                value = SWCDateTimeUtils.format(data.getDate("datevalue"), "yyyy-MM-dd");
            } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
                value = data.getBigDecimal("decimalvalue").toPlainString();
                Object scalelimit = bizItem.get("scalelimit");
                if (dataTypeId == 1020L) {
                    scalelimit = data.getInt("currency.amtprecision");
                }
                // Scale is 10 unless scalelimit is set, and for 1020 it comes from the currency's
                // amtprecision instead. Example: a 1010 item with scalelimit 2 and decimalvalue
                // 7.125 stores "7.13", and toPlainString keeps the text out of exponent form.
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                value = (new BigDecimal(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            data.set("datavalue", value);
            //若果是引入进来的数据，对原来的数据截位处理
        } else {
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // datavalue must be a decimal string here, or the BigDecimal constructor throws
                // NumberFormatException. With no scalelimit the value is kept to 10 places, so
                // "1.23456789012" becomes "1.2345678901".
                BigDecimal importValue = new BigDecimal(data.getString("datavalue"));
                Object scalelimit = bizItem.get("scalelimit");
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (dataTypeId == 1020L) {
                    scale = data.getInt("currency.amtprecision");
                }
                data.set("datavalue", importValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        }
    }
}
