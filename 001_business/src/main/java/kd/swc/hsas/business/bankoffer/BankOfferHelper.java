/*
 * Supports bank payment-file export: it resolves {key} placeholders in file-name and header
 * templates, supplies localized label, demo-value and amount-precision lookups, validates pay
 * detail rows, and formats values into padded or delimited text. Validation methods share
 * getErrorDTO, so each failed check appends a BankOfferExportErrorDTO to a list the caller owns.
 * errorExcelExport turns that list into rows through getData and reflective getters, writes a
 * streaming workbook, uploads it with writeFile and stores the URL in a per-record cache. The two
 * static tables are filled once in the static block and only read afterwards, while the label maps
 * are rebuilt from resources on every call.
 */
package kd.swc.hsas.business.bankoffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.bankoffer.excel.PageBatchDataProvider;
import kd.swc.hsas.business.bankoffer.excel.WorkbookBankOfferDeclareExport;
import kd.swc.hsas.business.bankoffer.vo.ExportResult;
import kd.swc.hsas.business.bankoffer.vo.WorkbookInfo;
import kd.swc.hsas.common.dto.BankOfferExportErrorDTO;
import kd.swc.hsas.common.dto.BankOfferProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataSummaryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 银行报盘工具类
 */
public class BankOfferHelper {

    private static final Log logger = LogFactory.getLog(BankOfferHelper.class);

    /**
     * Maps a template placeholder key to the pay detail property path its value is read from, e.g.
     * agentpaybank to agentpaybank.union_number; keys absent here are used as paths unchanged by
     * getBaseDataValue and by the collecting extractMessage.
     */
    private static final Map<String, String> BASEDATA_MAP = new HashMap<>(16);
    private static final String EMPTY = "";
    /**
     * Appended by writeFile to the name it is given, so callers pass names without an extension.
     */
    private static final String EXCEL_SUFFIX = ".xlsx";
    // 不属于发放明细的字段
    private static final HashSet<String> NOT_PAY_DETAIL_FILED = new LinkedHashSet<>(16);

    static {
        BASEDATA_MAP.put("country", "caltask.country");
        BASEDATA_MAP.put("totalamount", "payamount");
        BASEDATA_MAP.put("paysubjecthisnum", "paysubjecthis.number");
        BASEDATA_MAP.put("agentpaybank", "agentpaybank.union_number");
        BASEDATA_MAP.put("bankcgsettingid", "agentpaybank.bank_cate");
        BASEDATA_MAP.put("bankcgsettingnum", "agentpaybank.bank_cate.type_code");

        // Listing totalnum and exportdate here keeps the collecting extractMessage from adding
        // them to the pay detail field set; their placeholders are still replaced from the value
        // map under their own names.
        NOT_PAY_DETAIL_FILED.add("totalnum");
        NOT_PAY_DETAIL_FILED.add("exportdate");
    }

    /**
     * 替换占位符中的标签名称与字段
     *
     * @param isLabel 提取标签名字还是值
     */
    public static String extractMessage(String fileName, boolean isLabel,
                                        boolean isFileName) {
        // 开始符号，结束符号，始末符号重置
        int start = 0;
        // Scans for {...} pairs and swaps the text inside the braces between field key and
        // localized label, keeping the braces. start holds the latest '{', so in "{a{b}" only "b"
        // is treated as a placeholder, and endFlag makes a second '}' with no new '{' in between
        // be ignored. Example, isLabel false and isFileName true: "工资_{payrolldate}" becomes
        // "工资_{薪资所属年月}"; with isLabel true the reverse happens.
        int startFlag = 0;
        int endFlag = 0;
        // Replacements go into this copy while the loop keeps indexing the unchanged fileName, so
        // positions stay valid even when a label is longer or shorter than its key.
        String newFileName = fileName + EMPTY;
        for (int i = 0; i < fileName.length(); i++) {
            if (fileName.charAt(i) == '{') {
                if (endFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                startFlag++;
                start = i;
            } else if (fileName.charAt(i) == '}') {
                if (startFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                if (endFlag == 0) {
                    // isLabel picks the direction: true looks the text up as a label and yields
                    // its key, false looks it up as a key and yields its label; isFileName chooses
                    // the file-name tables, which know country, or the content tables, which know
                    // totalamount and the two paysubjecthis keys.
                    String flagName = fileName.substring(start + 1, i);
                    String name;
                    // 传入标签占位提取值，传入值占位提取标签
                    if (isLabel) {
                        name = getValueLabel(flagName, isFileName);
                    } else {
                        name = getLabelValue(flagName, isFileName);
                    }
                    // Text that no table knows yields null, so the placeholder is left as written.
                    if (StringUtils.isNotBlank(name)) {
                        // replaceFirst treats flagName as a regular expression, so the '.' inside
                        // labels such as 付款银行.银行类别.名称 matches any character, which still matches
                        // the literal text; the first remaining occurrence in the copy is the one
                        // replaced.
                        newFileName = newFileName.replaceFirst("\\{" + flagName + "\\}", "\\{" + name + "\\}");
                    }
                }
                endFlag++;
            }
        }
        return newFileName;
    }

    /**
     * 得到标签名称对应的示例值
     */
    public static Map<String, String> getNameToDemoMap() {
        // Sample values keyed by localized label, for previewing a template written in label form;
        // getFieldToDemoMap holds the same eleven samples keyed by field. The country label has no
        // entry, so a lookup for it returns null.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business");
        filedNameLangMap.put(name, "1000");
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_6", "swc-hsas-business");
        String value = ResManager.loadKDString("人民币", "BankOfferHelper_79", "swc-hsas-business");
        filedNameLangMap.put(name, value);
        name = ResManager.loadKDString("收款币别总金额", "BankOfferHelper_7", "swc-hsas-business");
        filedNameLangMap.put(name, "8,000,000.00");
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business");
        value = ResManager.loadKDString("某某公司", "BankOfferHelper_80", "swc-hsas-business");
        filedNameLangMap.put(name, value);
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business");
        filedNameLangMap.put(name, "0010");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business");
        filedNameLangMap.put(name, "202101");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        value = ResManager.loadKDString("某某银行", "BankOfferHelper_81", "swc-hsas-business");
        filedNameLangMap.put(name, value);

        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        filedNameLangMap.put(name, "XXX");
        name = ResManager.loadKDString("引出报盘日期", "BankOfferHelper_11", "swc-hsas-business");
        filedNameLangMap.put(name, "20210101");
        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business");
        filedNameLangMap.put(name, "6214********8888");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        filedNameLangMap.put(name, "102655030396");
        return filedNameLangMap;
    }

    /**
     * 得到字段对应的示例值
     */
    public static Map<String, String> getFieldToDemoMap() {
        // Keys are the content placeholder keys of getContentFieldToNameMap; because the
        // value-replacing extractMessage looks keys up unmapped when its field set is null, this
        // map can fill a key-form template for a preview. There is no entry for country.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        filedNameLangMap.put("totalnum", "1000");
        String value;
        value = ResManager.loadKDString("人民币", "BankOfferHelper_79", "swc-hsas-business");
        filedNameLangMap.put("paycurrency", value);
        filedNameLangMap.put("totalamount", "8,000,000.00");
        filedNameLangMap.put("paysubjecthis", ResManager.loadKDString("某某公司", "BankOfferHelper_80", "swc-hsas-business"));
        filedNameLangMap.put("paysubjecthisnum", "0010");
        filedNameLangMap.put("payrolldate", "202101");

        value = ResManager.loadKDString("某某银行", "BankOfferHelper_81", "swc-hsas-business");
        filedNameLangMap.put("bankcgsettingid", value);

        filedNameLangMap.put("bankcgsettingnum", "XXX");
        filedNameLangMap.put("exportdate", "20210101");
        filedNameLangMap.put("agentpayaccount", "6214********8888");
        filedNameLangMap.put("agentpaybank", "102655030396");
        return filedNameLangMap;
    }

    /**
     * 收集占位符中的字段，并用字段值替换占位符
     */
    public static String extractMessage(String fileName, Set<String> filedName,
                                        Map<String, String> filedNameMap) {
        // 开始符号，结束符号，始末符号重置
        int start = 0;
        // Uses the same brace scan as the label variant but does two optional jobs: with a
        // non-null filedName it collects the pay detail property paths the template needs, and
        // with a non-null filedNameMap it replaces each placeholder, braces included, by its
        // value. Passing null turns that job off. Example: "{totalamount}" with both given adds
        // payamount, paycurrency and salaryitem to the set and is replaced by
        // filedNameMap.get("payamount").
        int startFlag = 0;
        int endFlag = 0;
        String newFileName = fileName + EMPTY;
        // A fresh map per call, so putAll of the content labels does not leak between calls;
        // together the keys cover twelve placeholders, the file-name nine plus totalamount,
        // paysubjecthis and paysubjecthisnum.
        Map<String, String> fileFieldToNameMap = getFileFieldToNameMap();
        fileFieldToNameMap.putAll(getContentFieldToNameMap());
        Set<String> keySet = fileFieldToNameMap.keySet();
        for (int i = 0; i < fileName.length(); i++) {
            if (fileName.charAt(i) == '{') {
                if (endFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                startFlag++;
                start = i;
            } else if (fileName.charAt(i) == '}') {
                if (startFlag > 0) {
                    startFlag = 0;
                    endFlag = 0;
                }
                // Only a key known to the label tables is collected; unknown placeholders are
                // still cleared below when a value map is supplied.
                if (endFlag == 0) {
                    String flagName = fileName.substring(start + 1, i);
                    if (filedName != null && keySet.contains(flagName)
                            && !NOT_PAY_DETAIL_FILED.contains(flagName)) {
                        // flagName is rewritten to the pay detail path here, so the value lookup
                        // below uses that path; the replacement still targets the original placeholder.
                        flagName = BASEDATA_MAP.get(flagName) == null ? flagName : BASEDATA_MAP.get(flagName);
                        filedName.add(flagName);
                        if ("payamount".equals(flagName)) {
                            filedName.add("paycurrency");
                            filedName.add("salaryitem");
                        }
                    }
                    // The lookup uses the remapped flagName only when a field set was passed; with
                    // filedName null the raw key is used, e.g. "agentpaybank" rather than
                    // "agentpaybank.union_number", so the value map must be keyed to match the
                    // call.
                    if (filedNameMap != null) {
                        String name = filedNameMap.get(flagName);
                        if (StringUtils.isNotEmpty(name)) {
                            newFileName = newFileName.replaceFirst("\\{" + fileName.substring(start + 1, i) + "\\}", name);
                        } else {
                            // A missing or empty value deletes the whole placeholder with its
                            // braces, e.g. "A_{country}_B" becomes "A__B", unlike the label
                            // variant, which leaves unmatched text alone.
                            newFileName = newFileName.replaceFirst("\\{" + fileName.substring(start + 1, i) + "\\}", EMPTY);
                        }
                    }
                }
                endFlag++;
            }
        }
        return newFileName;
    }

    /**
     * 得到基础数据对应的发放明细字段
     */
    public static String getBaseDataValue(String flagName) {
        // The same remapping the collecting extractMessage applies: paysubjecthisnum gives
        // paysubjecthis.number, while payrolldate comes back unchanged.
        return BASEDATA_MAP.get(flagName) == null ? flagName : BASEDATA_MAP.get(flagName);
    }

    /**
     * 得到value的名称
     */
    public static String getLabelValue(String key, boolean isFileName) {
        // Key to label; returns null for a key outside the chosen table, e.g. country with
        // isFileName false or totalamount with isFileName true.
        if (isFileName) {
            return getFileFieldToNameMap().get(key);
        } else {
            return getContentFieldToNameMap().get(key);
        }
    }

    /**
     * 得到名称的value
     */
    public static String getValueLabel(String key, boolean isFileName) {
        // Label to key, the inverse of getLabelValue over the same table choice; an unknown label
        // gives null.
        if (isFileName) {
            return getFileNameToFieldMap().get(key);
        } else {
            return getContentNameToFieldMap().get(key);
        }
    }

    /**
     * 得到文件名标签字段名称标签
     */
    public static Map<String, String> getFileFieldToNameMap() {
        // Builds nine key-to-label entries for file-name placeholders, loading each label through
        // ResManager on every call; getFileNameToFieldMap must list the same pairs inverted, or a
        // template would not convert back and forth between key and label form.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business");
        filedNameLangMap.put("totalnum", name);
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_6", "swc-hsas-business");
        filedNameLangMap.put("paycurrency", name);
        name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business");
        filedNameLangMap.put("country", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business");
        filedNameLangMap.put("payrolldate", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        filedNameLangMap.put("bankcgsettingid", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        filedNameLangMap.put("bankcgsettingnum", name);
        name = ResManager.loadKDString("引出报盘日期", "BankOfferHelper_11", "swc-hsas-business");
        filedNameLangMap.put("exportdate", name);

        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business");
        filedNameLangMap.put("agentpayaccount", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        filedNameLangMap.put("agentpaybank", name);
        return filedNameLangMap;
    }

    /**
     * 得到文件名标签名称到字段的映射
     */
    public static Map<String, String> getFileNameToFieldMap() {
        // Inverse of getFileFieldToNameMap; since the nine labels are distinct, no entry
        // overwrites another.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business");
        filedNameLangMap.put(name, "totalnum");
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_6", "swc-hsas-business");
        filedNameLangMap.put(name, "paycurrency");
        name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business");
        filedNameLangMap.put(name, "country");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business");
        filedNameLangMap.put(name, "payrolldate");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        filedNameLangMap.put(name, "bankcgsettingid");
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        filedNameLangMap.put(name, "bankcgsettingnum");
        name = ResManager.loadKDString("引出报盘日期", "BankOfferHelper_11", "swc-hsas-business");
        filedNameLangMap.put(name, "exportdate");

        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business");
        filedNameLangMap.put(name, "agentpayaccount");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        filedNameLangMap.put(name, "agentpaybank");
        return filedNameLangMap;
    }

    /**
     * 得到银行报盘内容字段名称标签
     */
    public static Map<String, String> getContentFieldToNameMap() {
        // Eleven key-to-label entries for header and content placeholders; compared with the
        // file-name table it adds totalamount, paysubjecthis and paysubjecthisnum and leaves out
        // country.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business");
        filedNameLangMap.put("totalnum", name);
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_6", "swc-hsas-business");
        filedNameLangMap.put("paycurrency", name);
        name = ResManager.loadKDString("收款币别总金额", "BankOfferHelper_7", "swc-hsas-business");
        filedNameLangMap.put("totalamount", name);
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business");
        filedNameLangMap.put("paysubjecthis", name);
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business");
        filedNameLangMap.put("paysubjecthisnum", name);

        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business");
        filedNameLangMap.put("payrolldate", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        filedNameLangMap.put("bankcgsettingid", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        filedNameLangMap.put("bankcgsettingnum", name);
        name = ResManager.loadKDString("引出报盘日期", "BankOfferHelper_11", "swc-hsas-business");
        filedNameLangMap.put("exportdate", name);

        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business");
        filedNameLangMap.put("agentpayaccount", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        filedNameLangMap.put("agentpaybank", name);
        return filedNameLangMap;
    }

    /**
     * 得到银行报盘内容名称标签到字段的映射
     */
    public static Map<String, String> getContentNameToFieldMap() {
        // Inverse of getContentFieldToNameMap; the two must be edited together so that
        // extractMessage can convert a placeholder both ways.
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        String name = ResManager.loadKDString("总笔数", "BankOfferHelper_5", "swc-hsas-business");
        filedNameLangMap.put(name, "totalnum");
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_6", "swc-hsas-business");
        filedNameLangMap.put(name, "paycurrency");
        name = ResManager.loadKDString("收款币别总金额", "BankOfferHelper_7", "swc-hsas-business");
        filedNameLangMap.put(name, "totalamount");
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business");
        filedNameLangMap.put(name, "paysubjecthis");
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business");
        filedNameLangMap.put(name, "paysubjecthisnum");
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_9", "swc-hsas-business");
        filedNameLangMap.put(name, "payrolldate");
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        filedNameLangMap.put(name, "bankcgsettingid");
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        filedNameLangMap.put(name, "bankcgsettingnum");
        name = ResManager.loadKDString("引出报盘日期", "BankOfferHelper_11", "swc-hsas-business");
        filedNameLangMap.put(name, "exportdate");

        name = ResManager.loadKDString("付款账号", "BankOfferHelper_84", "swc-hsas-business");
        filedNameLangMap.put(name, "agentpayaccount");
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        filedNameLangMap.put(name, "agentpaybank");
        return filedNameLangMap;
    }

    /**
     * 得到所有的字段名称标签
     */
    public static Map<String, String> getAllFieldToNameMap() {
        // Adds the remapped property paths from BASEDATA_MAP to both label tables so a collected
        // path can be shown by its label, e.g. caltask.country gives 核算任务所属国家地区; isSameFileName
        // uses it to name the fields whose values differ.
        Map<String, String> allFiledNameLangMap = new HashMap<>(16);
        allFiledNameLangMap.putAll(getFileFieldToNameMap());
        String name = ResManager.loadKDString("核算任务所属国家地区", "BankOfferHelper_59", "swc-hsas-business");
        allFiledNameLangMap.put("caltask.country", name);
        allFiledNameLangMap.putAll(getContentFieldToNameMap());
        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business");
        allFiledNameLangMap.put("paysubjecthis.number", name);
        name = ResManager.loadKDString("付款银行.联行号", "BankOfferHelper_85", "swc-hsas-business");
        allFiledNameLangMap.put("agentpaybank.union_number", name);
        name = ResManager.loadKDString("付款银行.银行类别.名称", "BankOfferHelper_65", "swc-hsas-business");
        allFiledNameLangMap.put("agentpaybank.bank_cate", name);
        name = ResManager.loadKDString("付款银行.银行类别.行别代码", "BankOfferHelper_66", "swc-hsas-business");
        allFiledNameLangMap.put("agentpaybank.bank_cate.type_code", name);
        return allFiledNameLangMap;
    }

    /**
     * 得到金额类型名称到金额字段的映射
     */
    public static Map<String, String> getAmountTypeMap() {
        // Label to amount property; these property names are the keys of getAmountPrecisionMap, so
        // a chosen amount type also determines where its precision is read.
        Map<String, String> amountTypeMap = new HashMap<>(16);
        String name = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business");
        amountTypeMap.put(name, "payamount");
        name = ResManager.loadKDString("原币金额", "BankOfferHelper_38", "swc-hsas-business");
        amountTypeMap.put(name, "oriamount");
        name = ResManager.loadKDString("核算金额", "BankOfferHelper_40", "swc-hsas-business");
        amountTypeMap.put(name, "calamount");
        return amountTypeMap;
    }

    /**
     * 得到金额对应币别的精度字段
     */
    public static Map<String, String> getAmountPrecisionMap() {
        // Amount property to the path of its currency's precision; getPayDetailValueString reads
        // that path as the scale, and BigDecimal properties not listed here get two decimals.
        Map<String, String> amountPrecisionMap = new HashMap<>(16);
        amountPrecisionMap.put("payamount", "paycurrency.amtprecision");
        amountPrecisionMap.put("oriamount", "oricurrency.amtprecision");
        amountPrecisionMap.put("calamount", "calcurrency.amtprecision");
        return amountPrecisionMap;
    }

    /**
     * 得到发放明细字段名称标签
     */
    public static Map<String, String> getPayDetailFieldMap() {
        // LinkedHashMap keeps insertion order, so iteration yields name, amount, currency, bank
        // fields and then organisation fields as written. Some labels come from other resource
        // keys than in the placeholder tables, e.g. 收款币别 uses BankOfferHelper_34 here and
        // BankOfferHelper_6 there.
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
        String name = ResManager.loadKDString("姓名", "BankOfferHelper_12", "swc-hsas-business");
        filedNameLangMap.put("salaryfilehis.person.name", name);
        name = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business");
        filedNameLangMap.put("payamount", name);
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_34", "swc-hsas-business");
        filedNameLangMap.put("paycurrency.name", name);

        name = ResManager.loadKDString("银行账号", "BankOfferHelper_48", "swc-hsas-business");
        filedNameLangMap.put("perbankcard.bankcardnum", name);
        name = ResManager.loadKDString("收款银行", "BankOfferHelper_49", "swc-hsas-business");
        filedNameLangMap.put("perbankcard.bankdeposit.name", name);
        name = ResManager.loadKDString("账户名", "BankOfferHelper_46", "swc-hsas-business");
        filedNameLangMap.put("perbankcard.username", name);
        name = ResManager.loadKDString("账户关系", "BankOfferHelper_47", "swc-hsas-business");
        filedNameLangMap.put("perbankcard.accountrelation.name", name);

        name = ResManager.loadKDString("工号", "BankOfferHelper_13", "swc-hsas-business");
        filedNameLangMap.put("salaryfilehis.person.number", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_27", "swc-hsas-business");
        filedNameLangMap.put("payrolldate", name);
        name = ResManager.loadKDString("薪资起始日期", "BankOfferHelper_30", "swc-hsas-business");
        filedNameLangMap.put("caltask.STARTDATE", name);
        name = ResManager.loadKDString("薪资截止日期", "BankOfferHelper_31", "swc-hsas-business");
        filedNameLangMap.put("caltask.ENDDATE", name);
        name = ResManager.loadKDString("实发项目", "BankOfferHelper_32", "swc-hsas-business");
        filedNameLangMap.put("salaryitem.name", name);
        name = ResManager.loadKDString("支付形式", "BankOfferHelper_43", "swc-hsas-business");
        filedNameLangMap.put("paytype.name", name);

        name = ResManager.loadKDString("支付主体.编码", "BankOfferHelper_68", "swc-hsas-business");
        filedNameLangMap.put("paysubjecthis.number", name);
        name = ResManager.loadKDString("支付主体.名称", "BankOfferHelper_67", "swc-hsas-business");
        filedNameLangMap.put("paysubjecthis.name", name);
        name = ResManager.loadKDString("所属公司.编码", "BankOfferHelper_73", "swc-hsas-business");
        filedNameLangMap.put("company.number", name);
        name = ResManager.loadKDString("所属公司.名称", "BankOfferHelper_74", "swc-hsas-business");
        filedNameLangMap.put("company.name", name);
        name = ResManager.loadKDString("行政组织.编码", "BankOfferHelper_75", "swc-hsas-business");
        filedNameLangMap.put("department.number", name);
        name = ResManager.loadKDString("行政组织.名称", "BankOfferHelper_76", "swc-hsas-business");
        filedNameLangMap.put("department.name", name);
        name = ResManager.loadKDString("算发薪管理组织.编码", "BankOfferHelper_69", "swc-hsas-business");
        filedNameLangMap.put("org.number", name);
        name = ResManager.loadKDString("算发薪管理组织.名称", "BankOfferHelper_70", "swc-hsas-business");
        filedNameLangMap.put("org.name", name);
        name = ResManager.loadKDString("挂靠行政组织.编码", "BankOfferHelper_71", "swc-hsas-business");
        filedNameLangMap.put("adminorg.number", name);
        name = ResManager.loadKDString("挂靠行政组织.名称", "BankOfferHelper_72", "swc-hsas-business");
        filedNameLangMap.put("adminorg.name", name);
        return filedNameLangMap;
    }

    /**
     * 得到组装错误信息时查询的发放明细字段
     */
    public static List<String> getPayDetailErrorFieldList() {
        // Select list for the pay detail query in isSameFileName, joined with commas there.
        // Arrays.asList gives a fixed-size list, so adding to the result throws
        // UnsupportedOperationException.
        List<String> filedNameLangList = Arrays.asList("salaryfilehis.person.name",
                "salaryfilehis.person.number", "salaryfilehis.number", "org.name", "adminorg.name",
                "empgroup.name", "company.name", "department.name",
                "position.name", "job.name", "laborreltype.name", "laborrelstatus.name",
                "caltask.number", "payrollgroup.name", "payrolldate", "caltask.calcount",
                "salaryitem.name", "paycurrency", "payamount", "payrate",
                "paytype", "paysubjecthis", "agentpaybank.id", "receivername",
                "payrollacrel.name", "perbankcard.bankdeposit.name",
                "oricurrency","calcurrency", "agentpayaccount",
                "perbankcard.bankcardnum");

        return filedNameLangList;
    }

    /**
     * 获取错误信息明细表字段名称标签
     */
    public static Map<String, String> getPayDetailErrorDTOFieldMap() {
        // Keys are named like the BankOfferExportErrorDTO fields that getData uses as row keys, so
        // each label pairs with the value stored under the same name; insertion order is kept. id
        // has no label, and getData skips it as well.
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
        String name = ResManager.loadKDString("姓名", "BankOfferHelper_12", "swc-hsas-business");
        filedNameLangMap.put("personName", name);
        name = ResManager.loadKDString("工号", "BankOfferHelper_13", "swc-hsas-business");
        filedNameLangMap.put("empNumber", name);
        name = ResManager.loadKDString("薪资档案编号", "BankOfferHelper_88", "swc-hsas-business");
        filedNameLangMap.put("salaryFileNumber", name);
        name = ResManager.loadKDString("算发薪管理组织", "BankOfferHelper_15", "swc-hsas-business");
        filedNameLangMap.put("orgName", name);
        name = ResManager.loadKDString("挂靠行政组织", "BankOfferHelper_16", "swc-hsas-business");
        filedNameLangMap.put("adminorgName", name);
        name = ResManager.loadKDString("计薪人员组", "BankOfferHelper_17", "swc-hsas-business");
        filedNameLangMap.put("empgroupName", name);
        name = ResManager.loadKDString("公司", "BankOfferHelper_0", "swc-hsas-business");
        filedNameLangMap.put("companyName", name);
        name = ResManager.loadKDString("部门", "BankOfferHelper_1", "swc-hsas-business");
        filedNameLangMap.put("departmentName", name);
        name = ResManager.loadKDString("岗位", "BankOfferHelper_2", "swc-hsas-business");
        filedNameLangMap.put("positionName", name);
        name = ResManager.loadKDString("职位", "BankOfferHelper_18", "swc-hsas-business");
        filedNameLangMap.put("jobName", name);
        name = ResManager.loadKDString("用工关系类型", "BankOfferHelper_19", "swc-hsas-business");
        filedNameLangMap.put("laborreltypeName", name);
        name = ResManager.loadKDString("用工关系状态", "BankOfferHelper_20", "swc-hsas-business");
        filedNameLangMap.put("laborrelstatusName", name);
        name = ResManager.loadKDString("薪资核算任务", "BankOfferHelper_24", "swc-hsas-business");
        filedNameLangMap.put("calTaskNumber", name);
        name = ResManager.loadKDString("薪资核算组", "BankOfferHelper_25", "swc-hsas-business");
        filedNameLangMap.put("payrollGroupName", name);
        name = ResManager.loadKDString("薪资所属年月", "BankOfferHelper_27", "swc-hsas-business");
        filedNameLangMap.put("payrollDate", name);
        name = ResManager.loadKDString("核算次数", "BankOfferHelper_28", "swc-hsas-business");
        filedNameLangMap.put("calCount", name);
        name = ResManager.loadKDString("实发项目", "BankOfferHelper_32", "swc-hsas-business");
        filedNameLangMap.put("salaryItemName", name);
        name = ResManager.loadKDString("收款币别", "BankOfferHelper_34", "swc-hsas-business");
        filedNameLangMap.put("payCurrencyName", name);
        name = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business");
        filedNameLangMap.put("payAmount", name);
        name = ResManager.loadKDString("占比(%)", "BankOfferHelper_36", "swc-hsas-business");
        filedNameLangMap.put("payRate", name);
        name = ResManager.loadKDString("支付形式", "BankOfferHelper_43", "swc-hsas-business");
        filedNameLangMap.put("payType", name);
        name = ResManager.loadKDString("支付主体", "BankOfferHelper_44", "swc-hsas-business");
        filedNameLangMap.put("paySubjectHisName", name);
        name = ResManager.loadKDString("账户名", "BankOfferHelper_46", "swc-hsas-business");
        filedNameLangMap.put("receiverName", name);
        name = ResManager.loadKDString("账户关系", "BankOfferHelper_47", "swc-hsas-business");
        filedNameLangMap.put("payrollacrelName", name);
        name = ResManager.loadKDString("银行账号", "BankOfferHelper_48", "swc-hsas-business");
        filedNameLangMap.put("bankAccount", name);
        name = ResManager.loadKDString("收款银行", "BankOfferHelper_49", "swc-hsas-business");
        filedNameLangMap.put("bebankName", name);
        name = ResManager.loadKDString("错误信息", "BankOfferHelper_60", "swc-hsas-business");
        filedNameLangMap.put("errorMsg", name);
        return filedNameLangMap;
    }

    /**
     * 创建表头内容分录的数据设置器
     */
    public static TableValueSetter createHeadContentTableSetter() {
        // Registers the six field names of the header-content entry; rows the caller then sets
        // must refer to these names.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("headtype");
        setter.addField("subheadcontent");
        setter.addField("selectfield");
        setter.addField("fieldshowtype");
        setter.addField("alignment");
        setter.addField("collocation");
        return setter;
    }

    /**
     * 更新报盘引出进度信息并反馈后台任务进度
     */
    public static synchronized void updateBankOfferProgressInfo(
            ISWCAppCache appCache, int batchSize, int errorSize) {
        // Read-modify-write of the shared progress entry; synchronized makes concurrent callers in
        // this JVM apply their batches one after another, so no batch is lost between the get and
        // the put. Example: total 100, success 38, fail 2, then batchSize 20 with errorSize 3
        // gives success 55 and fail 5, finish grows and remain shrinks by 20, and the reported
        // progress is 60.
        BankOfferProgressInfo progressInfo = appCache.get("cache_bankreport_key", BankOfferProgressInfo.class);
        if (progressInfo == null) {
            // Without a cached entry nothing is counted and no progress is reported.
            return;
        }

        int remain = progressInfo.getRemain();
        int finishCount = progressInfo.getFinish();
        int fail = progressInfo.getFail();
        int success = progressInfo.getSuccess();

        // errorSize must not exceed batchSize, or the success count goes down.
        progressInfo.setFinish(finishCount + batchSize);
        progressInfo.setSuccess(success + (batchSize - errorSize));
        progressInfo.setFail(fail + errorSize);
        progressInfo.setRemain(remain - batchSize);
        // 更新缓存
        appCache.put("cache_bankreport_key", progressInfo);

        // The background task id sits in the same cache under platformTaskInfo.
        String floatingTaskId =
                appCache.get("platformTaskInfo", String.class);

        // The percentage is int arithmetic and truncates, e.g. 100 processed of 300 reports 33;
        // total must be positive, since zero makes the division throw ArithmeticException.
        HRBackgroundTaskHelper.getInstance().feedbackProgress(
                floatingTaskId,
                (progressInfo.getSuccess() + progressInfo.getFail())
                        * 100 / progressInfo.getTotal(), EMPTY, null);
    }

    /**
     * 判断收款金额币别是否和模板一致
     */
    public static boolean isNotSamePayCurrency(DynamicObject currency,
                                               DynamicObject payCurrency,
                                               DynamicObject payDetail,
                                               List<BankOfferExportErrorDTO> errorDTOS) {
        // Compares template currency and pay detail currency by id; on a mismatch the message
        // names the pay currency first and the template currency second, one DTO is appended and
        // true is returned. Both currency objects must be non-null.
        Long currencyId = currency.getLong("id");
        Long payCurrencyId = payCurrency.getLong("id");
        if (!currencyId.equals(payCurrencyId)) {
            String currencyName = currency.getString("name");
            String payCurrencyName = payCurrency.getString("name");
            String errorMsg = ResManager.loadKDString(
                    "发放明细的收款币别（{0}）与报盘模板适用币别（{1}）不一致，文件引出失败。",
                    "BankOfferHelper_64", "swc-hsas-business",
                    payCurrencyName, currencyName);
            // 组装错误DTO
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail);
            errorDTOS.add(errorDTO);
            return true;
        }
        return false;
    }

    /**
     * 命名字段在发放明细中的值不唯一时，为各条发放明细组装错误DTO
     */
    public static boolean isSameFileName(List<String> errorFiledList, List<Long> idList,
                                         List<BankOfferExportErrorDTO> errorDTOS) {
        // Returns false at once when no field is reported as non-unique. Otherwise each row the
        // query returns for idList gets a DTO carrying the same message, and the result is true
        // whether or not any row is found.
        if (errorFiledList.isEmpty()) {
            return false;
        }
        // 查询发放明细报盘信息，出现了字段值不唯一，组装错误DTO
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", idList);
        DynamicObject[] query = helper.query(String.join(",", getPayDetailErrorFieldList()),
                new QFilter[]{filter});
        // 不唯一的字典转换
        List<String> list = errorFiledList.stream().map(
                v -> getAllFieldToNameMap().get(v)).collect(Collectors.toList());
        // Field paths become labels joined with commas, e.g. [payrolldate, caltask.country] yields
        // "薪资所属年月,核算任务所属国家地区的值不唯一…".
        String errorMsg = MessageFormat.format(ResManager.loadKDString(
                "{0}的值不唯一，导致文件名或表头信息生成失败，文件引出失败。",
                "BankOfferExportService_0", "swc-hsas-business"),
                String.join(",", list));
        for (DynamicObject payDetail : query) {
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail);
            errorDTOS.add(errorDTO);
        }
        return true;
    }

    /**
     * 判断收款金额大于模板上限
     */
    public static boolean isLargeLimitAmount(BigDecimal limitAmount,
                                             BigDecimal payAmount,
                                             DynamicObject payDetail,
                                             List<BankOfferExportErrorDTO> errorDTOS) {
        // An amount equal to the limit passes: limit 5000.00 and payAmount 5000.00 compare as 0
        // and the method returns false. Both values must be non-null.
        if (limitAmount.compareTo(payAmount) >= 0) {
            return false;
        }
        String errorMsg = String.format(ResManager.loadKDString(
                "报盘明细收款金额大于单个金额上限，文件引出失败。",
                "BankOfferHelper_83", "swc-hsas-business"));
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail);
        errorDTOS.add(errorDTO);
        return true;
    }

    /**
     * 付款银行类别和模板不匹配时组装错误DTO
     */
    public static void isNotSamePayBank(Boolean isNoAcctExport,
                                        DynamicObject payDetail,
                                        List<BankOfferExportErrorDTO> errorDTOS) {
        // Always appends exactly one DTO and returns nothing; it only picks the message. A missing
        // payment bank or bank category leaves id 0 and name " ". isNoAcctExport is unboxed, so it
        // must not be null.
        Long payBankCateId = 0L;
        String payBankCateName = " ";
        DynamicObject agentPayBankObject = payDetail.getDynamicObject("agentpaybank");
        if (agentPayBankObject != null) {
            DynamicObject bankCate = agentPayBankObject.getDynamicObject("bank_cate");
            if (bankCate != null) {
                payBankCateId = bankCate.getLong("id");
                payBankCateName = bankCate.getString("name");
            }
        }
        // 不引出无付款账户的发放明细，并且付款银行类别为空
        if (!isNoAcctExport && payBankCateId == 0) {
            // Chosen when rows without payment information are excluded and no bank category was
            // found; when such rows are allowed, or a category exists, the other message says the
            // category has no template, showing a blank name for a missing category.
            String errorMsg = ResManager.loadKDString(
                    "本次报盘不引出无付款信息的发放明细。"
                    , "BankOfferHelper_89", "swc-hsas-business", payBankCateName);
            // 组装错误DTO
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail);
            errorDTOS.add(errorDTO);
        } else {
            String errorMsg = ResManager.loadKDString(
                    "发放明细的付款银行类别（{0}）未指定银行报盘模板，引出失败。"
                    , "BankOfferHelper_86", "swc-hsas-business", payBankCateName);
            // 组装错误DTO
            BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg, payDetail);
            errorDTOS.add(errorDTO);
        }
    }

    /**
     * 银行报盘模板明细表数据
     */
    public static List<Object[]> getBankOfferTplDetailEntData() {
        // Three default detail rows for a new template: name, pay amount and bank account number.
        // Each array holds nine positional values whose order must match the entry columns the
        // caller fills; payamount is the only row whose eighth value is true.
        List<Object[]> list = new ArrayList<>(3);
        String name = ResManager.loadKDString("姓名", "BankOfferHelper_12", "swc-hsas-business");
        Object[] one = {name, "2", name, "salaryfilehis.person.name", 0, null, EMPTY, false, false};
        String amount = ResManager.loadKDString("收款金额", "BankOfferHelper_35", "swc-hsas-business");
        Object[] two = {amount, "2", amount, "payamount", 0, null, EMPTY, true, false};
        String bankAccount = ResManager.loadKDString("银行账号", "BankOfferHelper_48", "swc-hsas-business");
        Object[] three = {bankAccount, "2", bankAccount, "perbankcard.bankcardnum", 0, null, EMPTY, false, false};
        list.add(one);
        list.add(two);
        list.add(three);
        return list;
    }

    /**
     * 判断字段长度是否超过模板位数
     */
    public static boolean isNotRightFiledLength(String payDetailValue,
                                                String filedValue,
                                                String fieldName,
                                                int filedLength, StringBuilder errorMsg) {
        // 判断字段长度是否超过模板位数
        if (filedLength < BankOfferHelper.length(payDetailValue)) {
            // Length is measured by length(), so double-width characters count twice: "张三"
            // measures 4 and fails a limit of 3. The appended text ends in a comma so that further
            // checks and getFiledLengthErrorDTO can extend the same message.
            errorMsg.append(ResManager.loadKDString(
                    "报盘明细字段[{0}]的字段来源[{1}]值长度超过模板限制（{2}），",
                    "BankOfferHelper_62", "swc-hsas-business",
                    fieldName, filedValue, String.valueOf(filedLength)));
            return true;
        }
        return false;
    }

    /**
     * 判断值是否为空
     */
    public static boolean isNull(Object payDetailValue,
                                 String fieldName, String filedValue,
                                 StringBuilder errorMsg) {
        // 判断报盘值是否为空
        if (payDetailValue != null && SWCStringUtils.isNotEmpty(payDetailValue.toString())) {
            // A value passes when it is non-null and its string form is non-empty. The argument
            // order differs from isNotRightFiledLength, although both put fieldName into {0} and
            // filedValue into {1}.
            return false;
        }
        errorMsg.append(ResManager.loadKDString(
                "报盘明细字段[{0}]的字段来源[{1}]值不允许为空，",
                "BankOfferHelper_82", "swc-hsas-business",
                fieldName, filedValue));
        return true;
    }

    /**
     * 文件引出失败
     */
    public static void getFiledLengthErrorDTO(StringBuilder errorMsg,
                                              DynamicObject payDetail,
                                              List<BankOfferExportErrorDTO> errorDTOS) {
        // Closes the sentence built by isNull and isNotRightFiledLength and turns it into one DTO;
        // it mutates the caller's builder, so a second call on the same builder appends the suffix
        // again. With fieldName 姓名 and source salaryfilehis.person.name the result reads
        // "报盘明细字段[姓名]的字段来源[salaryfilehis.person.name]值不允许为空，文件引出失败。".
        errorMsg.append(ResManager.loadKDString(
                "文件引出失败。", "BankOfferHelper_63", "swc-hsas-business"));
        // 组装错误DTO
        BankOfferExportErrorDTO errorDTO = getErrorDTO(errorMsg.toString(), payDetail);
        errorDTOS.add(errorDTO);
    }

    /**
     * 组装错误DTO
     */
    private static BankOfferExportErrorDTO getErrorDTO(String errorMsg,
                                                       DynamicObject payDetail) {
        // Copies display properties of the pay detail into the DTO, so payDetail must carry these
        // property paths; payrolldate stays a Date here, payamount becomes text, and getData
        // formats the date later.
        Long id = payDetail.getLong("id");
        String personName = payDetail.getString("salaryfilehis.person.name");
        String empNumber = payDetail.getString("salaryfilehis.person.number");
        String salaryFileHisNumber = payDetail.getString("salaryfilehis.number");
        String orgName = payDetail.getString("org.name");
        String adminorgName = payDetail.getString("adminorg.name");
        String empgroupName = payDetail.getString("empgroup.name");
        String companyName = payDetail.getString("company.name");
        String departmentName = payDetail.getString("department.name");
        String positionName = payDetail.getString("position.name");
        String jobName = payDetail.getString("job.name");
        String laborreltypeName = payDetail.getString("laborreltype.name");
        String laborrelstatusName = payDetail.getString("laborrelstatus.name");
        String calTaskNumber = payDetail.getString("caltask.number");
        String payrollGroupName = payDetail.getString("payrollgroup.name");
        Date payrollDate = payDetail.getDate("payrolldate");
        String salaryItemName = payDetail.getString("salaryitem.name");
        String payCurrencyName = payDetail.getString("paycurrency.name");
        String payAmount = payDetail.getString("payamount");
        String payTypeName = payDetail.getString("paytype.name");
        String paySubjectHisName = payDetail.getString("paysubjecthis.name");

        // 组装错误DTO
        BankOfferExportErrorDTO dto = new BankOfferExportErrorDTO();
        dto.setId(id);
        dto.setPersonName(personName);
        dto.setEmpNumber(empNumber);
        dto.setSalaryFileNumber(salaryFileHisNumber);
        dto.setOrgName(orgName);
        dto.setAdminorgName(adminorgName);
        dto.setEmpgroupName(empgroupName);
        dto.setCompanyName(companyName);
        dto.setDepartmentName(departmentName);
        dto.setPositionName(positionName);
        dto.setJobName(jobName);
        dto.setLaborreltypeName(laborreltypeName);
        dto.setLaborrelstatusName(laborrelstatusName);
        dto.setCalTaskNumber(calTaskNumber);
        dto.setPayrollGroupName(payrollGroupName);
        dto.setPayrollDate(payrollDate);
        dto.setSalaryItemName(salaryItemName);
        dto.setPayCurrencyName(payCurrencyName);
        dto.setPayAmount(payAmount);
        dto.setPayType(payTypeName);
        dto.setPaySubjectHisName(paySubjectHisName);
        dto.setErrorMsg(errorMsg);
        return dto;
    }

    /**
     * 计算字符串长度，中文字符按2计算
     *
     * @param value 字符串
     * @return 字符串长度
     */
    public static int length(String value) {
        int valueLength = 0;
        // Empty input measures 0.
        if (SWCStringUtils.isEmpty(value)) {
            return valueLength;
        }
        // Characters from U+0391 to U+FFE5 count as 2 and others as 1; e.g. "张三A1" measures
        // 2+2+1+1 = 6.
        String chinese = "[\u0391-\uffe5]";
        // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
        for (int i = 0; i < value.length(); i++) {
            // 获取一个字符
            String temp = value.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches(chinese)) {
                // 中文字符长度为2
                valueLength += 2;
            } else {
                // 其他字符长度为1
                valueLength += 1;
            }
        }
        return valueLength;
    }

    /**
     * 获取要填充值字符串
     */
    public static String getTabString(int fieldLength, int maxLength) {
        // Pads to the first tab stop at or past the widest value, with stops every 8 columns.
        // Example with maxLength 10: maxTabNum is 2, i.e. 16 columns; a field of length 3 gets
        // ceil(13/8) = 2 tabs and one of length 10 gets ceil(6/8) = 1. A field of 16 with
        // maxLength 16 gets none, and a negative count also adds none.
        double maxTabNum = Math.ceil(maxLength / 8F);
        // 当前字段要填充的制表符个数
        int fieldTabNum = (int) Math.ceil((float) (8 * maxTabNum - fieldLength) / 8F);
        StringBuilder tabString = new StringBuilder();
        for (int i = 0; i < fieldTabNum; i++) {
            tabString.append('\t');
        }
        return tabString.toString();

    }

    /**
     * 格式化千分号
     */
    public static String fmtMicrometer(String text) {
        // Picks a pattern with as many decimals as the input so the digits are kept and only
        // grouping is added: "1234.5" gives "1,234.5", "1234567.891" gives "1,234,567.891", "12."
        // gives "12". A dot at index 0, as in ".5", fails the > 0 test and gets the integer
        // pattern. text must not be null; symbols follow the default locale.
        DecimalFormat df = null;
        // 格式化小数
        // 判断是否有小数
        if (text.indexOf('.') > 0) {
            // 获取小数精度
            int scale = text.length() - text.indexOf('.') - 1;
            if (scale == 0) {
                df = new DecimalFormat("###,##0");
            } else if (scale == 1) {
                df = new DecimalFormat("###,##0.0");
            } else {
                StringBuilder format = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    format.append('0');
                }
                df = new DecimalFormat(format.toString());
            }
        } else {
            df = new DecimalFormat("###,##0");
        }
        // 转为Double
        double number = 0.0D;
        try {
            // Unparseable text, e.g. "abc", is formatted as 0 with the chosen pattern instead of
            // failing.
            number = Double.parseDouble(text);
        } catch (Exception e) {
            number = 0D;
        }

        return df.format(number);
    }

    /**
     * 位数不足补充方式和补充的内容
     */
    public static String swallowField(String filedValue, String fixWay, int fieldLength, String fixContent) {
        // Pads filedValue to fieldLength measured by length(), so double-width characters use two
        // units; fixWay "1" or "3" pads on the left and any other value on the right. Example:
        // "12", length 6, fix "0", way "1" gives "000012"; "张三" in 6 gets two pad characters. A
        // value already at or over the width is returned unchanged, not cut.
        StringBuilder builder = new StringBuilder();

        if ("1".equals(fixWay) || "3".equals(fixWay)) {
            // StringUtils pads with spaces when fixContent is null or empty, and repeats a
            // multi-character fixContent and cuts it to the exact count, e.g. "ab" for three
            // places gives "aba".
            String swallowFiled = StringUtils.leftPad(EMPTY,
                    fieldLength - BankOfferHelper.length(filedValue), fixContent);
            builder.append(swallowFiled);
            builder.append(filedValue);
        } else {

            // 右侧不足以补充方式和内容替换
            String swallowFiled = StringUtils.rightPad(EMPTY,
                    fieldLength - BankOfferHelper.length(filedValue), fixContent);
            builder.append(filedValue);
            builder.append(swallowFiled);

        }
        return builder.toString();
    }

    /**
     * 写入文件
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // The whole workbook is buffered in memory before upload, so its size bounds memory
            // use.
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName += EXCEL_SUFFIX;
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // A random UUID in the storage path keeps uploads with the same file name apart.
            String uuid = UUID.randomUUID().toString();
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                    requestContext.getAccountId(),
                    uuid,
                    fileName);
            FileItem item = new FileItem(fileName, pathParam, inStream);
            // upload returns a storage path, and the full URL built from it is the return value;
            // RequestContext must be present to supply tenant and account ids.
            String path = fileService.upload(item);
            return UrlService.getAttachmentFullUrl(path);

        } catch (Exception e) {
            // A failure anywhere from writing to building the URL is only logged, and the method
            // falls through to return the empty string; an IOException from closing the streams in
            // finally still propagates.
            logger.info("get errorExcel fail" + e.getMessage());
        } finally {
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
        return EMPTY;
    }

    /**
     * 得到类字段名称
     */
    public static String[] getFiledName(Object o) {
        // Returns only the fields declared on the runtime class, including private and static ones
        // such as serialVersionUID and excluding inherited ones; reflection does not guarantee
        // their order.
        Field[] fields = o.getClass().getDeclaredFields();
        String[] fieldNames = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fieldNames[i] = fields[i].getName();
        }
        return fieldNames;
    }

    /**
     * 根据属性名获取属性值
     */
    public static Object getFieldValueByName(String fieldName, Object o) {
        try {
            // The getter name is "get" plus the capitalized name, e.g. payrollDate gives
            // getPayrollDate; boolean "is" getters are not found.
            String firstLetter = fieldName.substring(0, 1).toUpperCase();
            String getter = "get" + firstLetter + fieldName.substring(1);
            Method method = o.getClass().getMethod(getter);
            return method.invoke(o);
        } catch (Exception e) {
            // Any failure, including a missing public getter or an empty fieldName, returns null,
            // which callers cannot tell apart from a null property.
            logger.info("get fieldValue reflex fail" + e.getMessage());
            return null;
        }
    }

    /**
     * 引出报盘失败详情Excel，并将地址写入缓存
     */
    public static void errorExcelExport(List<BankOfferExportErrorDTO> allErrorDTOS, String recordId) {
        // Null or empty input produces no file and leaves the cache untouched.
        if (CollectionUtils.isEmpty(allErrorDTOS)) {
            return;
        }
        // excel地址
        String excelUrl = null;
        // 导出的excel结果
        ExportResult exportResult = new ExportResult(0);
        // 发放明细id
        List<Long> payDetailIds = new ArrayList<>(10);
        allErrorDTOS.forEach(dto -> payDetailIds.add(dto.getId()));
        // The file name is the localized prefix plus the current day as yyyyMMdd; writeFile adds
        // .xlsx.
        String now = SWCDateTimeUtils.format(new Date(), "yyyyMMdd");
        String fileName = MessageFormat.format(
                ResManager.loadKDString("引出报盘失败详情_{0}", "BankOfferTpl_16", "swc-hsas-formplugin"), now);
        // 获取导出excel的数据和表头
        Map<String, Object> param = new HashMap<>(16);
        // Parameters for building the error sheet: a blank DTO, the file name and the label map
        // from getPayDetailErrorDTOFieldMap, whose keys are named like the row keys getData
        // produces.
        param.put("errorDTO", new BankOfferExportErrorDTO());
        param.put("filename", fileName);
        param.put("fieldNameMap", BankOfferHelper.getPayDetailErrorDTOFieldMap());
        // 获取excel表头信息
        WorkbookInfo workbookInfo = WorkbookBankOfferDeclareExport.generateErrorWb(param);
        List<?> data = getData(allErrorDTOS);
        PageBatchDataProvider dataProvider = new PageBatchDataProvider() {
        };
        // SXSSFWorkbook streams rows and keeps only the given window of rows in memory, flushing
        // older ones to temporary storage.
        Workbook wb = new SXSSFWorkbook(workbookInfo.getRowAccessWindowSize());
        ExcelHelper.writeData(wb, workbookInfo, dataProvider.addData(data), exportResult,
                new ArrayList<>(), recordId, true);
        // 写入excel文件
        try {
            // On an IOException from writeFile excelUrl stays null, and on an internal writeFile
            // failure it is the empty string; either value is still written to the cache below.
            excelUrl = writeFile(wb, fileName);
        } catch (IOException e) {
            logger.info("get export excel write fail" + e.getMessage());
        }

        // 写入缓存
        try {
            // The cache is scoped by record id, and the URL is stored there under failDetailUrl.
            ISWCAppCache appCache = SWCAppCache.get(String.format("SWC_BANKOFFER_%s", recordId));
            appCache.put("failDetailUrl", excelUrl);
        } catch (Exception e) {
            logger.info("get export excel fail" + e.getMessage());
        } finally {
            try {
                // Closing sits in finally after the cache write, so the workbook is released even
                // if caching fails; errors on close are only logged.
                wb.close();
            } catch (Exception e) {
                logger.error("Template file close fail when newWorkbook", e);
            }
        }
    }

    /**
     * 将错误DTO转换为导出数据
     */
    public static List<?> getData(List<BankOfferExportErrorDTO> allErrorDTOS) {
        // Builds one HashMap per DTO, keyed by DTO field name, in input order.
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        String[] filedNameArr = BankOfferHelper.getFiledName(new BankOfferExportErrorDTO());
        for (BankOfferExportErrorDTO errorDTO : allErrorDTOS) {
            Map<String, Object> dataMap = new HashMap<>(16);
            for (String filedName : filedNameArr) {
                // id and serialVersionUID are not data columns; getPayDetailErrorDTOFieldMap has
                // no label for them either.
                if ("id".equals(filedName) || "serialVersionUID".equals(filedName)) {
                    continue;
                }
                Object fieldValue = BankOfferHelper.getFieldValueByName(filedName, errorDTO);
                // Null properties are left out of the map rather than stored as null.
                if (null != fieldValue) {
                    // payrollDate becomes yyyy-MM-dd text and calCount becomes text; other values
                    // are stored unchanged.
                    if ("payrollDate".equals(filedName)) {
                        Date date = (Date) fieldValue;
                        dataMap.put(filedName, SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
                    } else if ("calCount".equals(filedName)) {
                        dataMap.put(filedName, String.valueOf(fieldValue));
                    } else {
                        dataMap.put(filedName, fieldValue);
                    }
                }
            }
            dataList.add(dataMap);
        }
        return dataList;
    }

    /**
     * 将字段值转换为显示名称
     */
    public static String FieldStringToName(String field, String value) {
        // Turns a stored code into display text for periodcategory and paytype; other fields
        // return value unchanged. A periodcategory other than "1" or "0" gives the empty string,
        // not the code.
        String str = EMPTY;
        if ("periodcategory".equals(field)) {
            // 周期类别
            if ("1".equals(value)) {
                str = ResManager.loadKDString("固定核算周期", "BankOfferHelper_77", "swc-hsas-business");
            } else if ("0".equals(value)) {
                str = ResManager.loadKDString("临时核算周期", "BankOfferHelper_78", "swc-hsas-business");
            }
        } else if ("paytype".equals(field)) {
            // 支付形式
            str = SWCBaseDataSummaryHelper.getPaymethod(value);
        } else {
            str = value;
        }
        return str;
    }

    /**
     * 得到舍入类型
     */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        // 四舍五入
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        } else if (dataRoundId == 1020L) {
            // 舍去
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            // 进位
            return RoundingMode.UP;

        }
        // Ids other than 1010, 1020 and 1030, 0 included, fall back to HALF_UP. Example for 1.235
        // at scale 2: 1010 gives 1.24, 1020 gives 1.23, 1030 gives 1.24.
        return RoundingMode.HALF_UP;
    }

    /**
     * 得到分隔符下拉选项与分隔符的映射
     */
    public static Map<String, String> getSeparateDropDownMap() {
        // Dropdown code to separator; codes "3" and "5" both map to the empty string, and an
        // unknown code gets null from get.
        Map<String, String> map = new HashMap<>(16);
        map.put("0", "|");
        map.put("1", ",");
        map.put("2", ";");
        map.put("3", EMPTY);
        map.put("4", " ");
        map.put("5", EMPTY);
        return map;
    }

    /**
     * 得到发放明细数据字符串
     *
     * @param payDetailObjValue 发放明细字段值
     * @param fieldSelect       字段来源
     * @param payDetail         发放明细
     */
    public static String getPayDetailValueString(Object payDetailObjValue,
                                                 String fieldSelect,
                                                 DynamicObject payDetail,
                                                 Map<Long, Integer> dataPrecisionMap) {
        String payDetailValue = EMPTY;
        if (payDetailObjValue instanceof Date) {
            // payrolldate is shown as year and month, yyyy-MM; other dates use yyyy-MM-dd.
            if ("payrolldate".equals(fieldSelect)) {
                payDetailValue = SWCDateTimeUtils.format((Date) payDetailObjValue, "yyyy-MM");
            } else {
                payDetailValue = SWCDateTimeUtils.format((Date) payDetailObjValue, "yyyy-MM-dd");
            }

        } else if (payDetailObjValue instanceof BigDecimal) {
            // 格式化
            BigDecimal bigDecimal = (BigDecimal) payDetailObjValue;
            // Amount properties listed in getAmountPrecisionMap round to their currency's
            // precision with the salary item's rounding mode; any other BigDecimal rounds HALF_UP
            // to two places. Example: payamount 1234.5678 with precision 2 and rounding id 1020
            // gives 1234.56.
            String amountPrecision = BankOfferHelper.getAmountPrecisionMap().get(fieldSelect);
            if (SWCStringUtils.isNotEmpty(amountPrecision)) {
                // payDetail must carry salaryitem.dataround.id and the precision path, which is
                // read as an int for the scale.
                long dataRoundId = payDetail.getLong("salaryitem.dataround.id");
                bigDecimal = bigDecimal.setScale(payDetail.getInt(amountPrecision),
                        BankOfferHelper.getRoundingMode(dataRoundId));
            } else {
                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
            }
            // toPlainString never uses exponent notation, e.g. 0.00000001 at scale 8 prints as
            // 0.00000001 rather than 1E-8.
            payDetailValue = bigDecimal.toPlainString();
        } else if (payDetailObjValue != null) {
            // Other values use toString and then FieldStringToName, so paytype and periodcategory
            // codes become display text; a null value yields the empty string.
            payDetailValue = payDetailObjValue.toString();
            payDetailValue = BankOfferHelper.FieldStringToName(fieldSelect, payDetailValue);
        }
        return payDetailValue;
    }

}
