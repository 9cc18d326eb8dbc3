/*
 * Prepares non-recurring business data records before a save or submit commits them.
 * onPreparePropertys loads the bizitem, salary file, period, value and currency fields that the
 * later steps read, and onAddValidators registers two validators. For save and submit,
 * beforeExecuteOperationTransaction first normalises each record's datasources, datavalue and
 * organisation fields through doSaveBizData and setSaveData. It then passes bsed through
 * formateDate; other operation keys only log timings. The isImport and isListOp option variables
 * are the same for every record in the batch and decide how setSaveData derives datavalue.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class NonRecurBizDataSaveOp extends SWCDataBaseOp {

    public static final Log log = LogFactory.getLog(NonRecurBizDataSaveOp.class);

    /**
     * Each key listed here is loaded so the later steps can read it; doSaveBizData copies the
     * salaryfile.* values into the record's own org, payrollregion, payrollgroup, adminorg and
     * empgroup fields, and setSaveData reads currency.amtprecision.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("bizitem.isminvalnull");
        e.getFieldKeys().add("bizitem.ismaxvalnull");
        e.getFieldKeys().add("bizitem.ctrlstrategy");
        e.getFieldKeys().add("salaryfile.person");
        e.getFieldKeys().add("salaryfile.org");
        e.getFieldKeys().add("salaryfile.payrollregion");
        e.getFieldKeys().add("salaryfile.payrollgroup");
        e.getFieldKeys().add("salaryfile.adminorg");
        e.getFieldKeys().add("salaryfile.empgroup");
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
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("payrollregion");
        e.getFieldKeys().add("payrollgroup");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("empgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 添加校验器
        args.addValidator(new NonRecurBizDataValidator());
        args.addValidator(new BizDataValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        long start = System.currentTimeMillis();
        String operationKey = e.getOperationKey();

        DynamicObject[] dataEntities = e.getDataEntities();
        log.info("NonRecurBizDataSaveOp batch size is:" + dataEntities.length);
        switch (operationKey) {
            case "save":
            case "submit":
                long start1 = System.currentTimeMillis();
                // 保存前，十进制、货币类型的明细数据进行截位处理
                doSaveBizData(dataEntities);
                // Date handling runs second and only touches bsed, so it keeps the values
                // doSaveBizData has just set.
                DynamicObject[] dynamicObjects = e.getDataEntities();
                formateDate(dynamicObjects);
                log.info("NonRecurBizDataSaveOp beginOperationTransaction total use time:" + (System.currentTimeMillis() - start1));
                break;
            default:
                break;
        }
        log.info("NonRecurBizDataSaveOp total use time:" + (System.currentTimeMillis() - start));
    }

    /**
     * Passes each non-null bsed through SWCDateTimeUtils.formatDateToDate with the pattern
     * yyyy-MM-dd and skips records with no bsed. On ParseException the error is logged and the
     * original date is written back, so a failure never clears the field.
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
        }
    }

    /**
     * For each record, datasources is set to "1" when it is empty or already "1", so any other
     * source value is kept. The isImport and isListOp option variables are read, and are null when
     * absent, then passed to setSaveData. Finally the five organisation fields are copied from the
     * linked salary file, overwriting what the record held.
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
            data.set("org", data.get("salaryfile.org"));
            data.set("payrollregion", data.get("salaryfile.payrollregion"));
            data.set("payrollgroup", data.get("salaryfile.payrollgroup"));
            data.set("adminorg", data.get("salaryfile.adminorg"));
            data.set("empgroup", data.get("salaryfile.empgroup"));
        }
    }

    /**
     * Only when isImport and isListOp are both the string "false" does this rebuild datavalue from
     * the typed fields. Any other combination, including either variable being absent, keeps the
     * stored datavalue text and only rounds it for data types 1010 and 1020.
     */
    private void setSaveData(DynamicObject data, DynamicObject bizItem, String isImport, String isListOp) {
        String value = null;
        long dataTypeId = bizItem.getLong("datatype.id");
        if (isImport == null || !StringUtils.equals(isImport, Boolean.FALSE.toString())
                || isListOp == null || !StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // Expects datavalue to hold a decimal string here; an empty or non-numeric value
                // makes the BigDecimal constructor throw NumberFormatException.
                BigDecimal importValue = new BigDecimal(data.getString("datavalue"));
                Object scalelimit = bizItem.get("scalelimit");
                // Scale defaults to 10 places and is replaced by the bizitem's scalelimit when
                // that is set; for type 1020 it is then replaced by the currency's amtprecision.
                // Example: type 1020 with amtprecision 2 turns "12.345" into "12.35" under
                // HALF_UP.
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (dataTypeId == 1020L) {
                    scale = data.getInt("currency.amtprecision");
                }
                data.set("datavalue", importValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        } else {
            // Typed path: 1030 keeps datavalue as it is, 1050 formats datevalue as yyyy-MM-dd, and
            // 1010/1020 start from decimalvalue. For any other type value stays null, so datavalue
            // is set to null.
            if (dataTypeId == 1030L) {
                value = data.getString("datavalue");
            } else if (dataTypeId == 1050L) {
                // 如果是日期类型，则直接格式化
                value = SWCDateTimeUtils.format(data.getDate("datevalue"), "yyyy-MM-dd");
            } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // 如果是(selected)货币/数值类型，则出录入的数据进行处理(截位)
                value = data.getBigDecimal("decimalvalue").toPlainString();
                Object scalelimit = bizItem.get("scalelimit");
                if (dataTypeId == 1020L) {
                    scalelimit = data.getInt("currency.amtprecision");
                }
                // Same scale rule as the other path, and toPlainString keeps the text out of
                // exponent form. Example: a 1010 item with no scalelimit turns decimalvalue
                // 3.14159265358979 into "3.1415926536".
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                value = (new BigDecimal(value)).setScale(scale, RoundingMode.HALF_UP).toPlainString();

            }
            data.set("datavalue", value);
        }
    }
}
