/*
 * Provides shared helpers for payroll scene forms. They register F7 selection listeners, open
 * modal popups and build base-data selection filters from org permission and country. They also
 * check calculation-border rows and required reference fields against records that are audited and
 * enabled, and disable org, number and country on history pages. The class holds no instance
 * state, so any instance from createInstance behaves the same. getErrMarkAndInfoMap gathers ids
 * from the border rows, removes those the helper reports as usable, and passes what is left to
 * getErrorNames, which joins it into a map keyed by field mark.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * @Description 薪酬方案基础服务
 */
public class SWCPayRollSceneService {
    private static final Log logger = LogFactory.getLog(SWCPayRollSceneService.class);

    /**
     * Each call builds a new instance; the only field is the static logger, so there is nothing to
     * share or reset between instances.
     */
    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * 给多个拟定字段设置F7 过滤
     *
     * @param plugin    插件对象
     * @param fieldArrs 字段key
     */
    public void multiSetBeforeF7SelectListener(final Object plugin, final String... fieldArrs) {
        // A null or empty key array returns at once, so no control is touched.
        if (fieldArrs == null || SWCArrayUtils.isEmpty(fieldArrs)) {
            return;
        }
        for (String fieldArr : fieldArrs) {
            // The plugin must be both an AbstractBasePlugIn and a BeforeF7SelectListener, and each
            // key must name a BasedataEdit control, or the casts throw ClassCastException.
            BasedataEdit baseDataEdit = ((AbstractBasePlugIn) plugin).getControl(fieldArr);
            baseDataEdit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
        }
    }

    /**
     * 打开弹窗
     * 对于有返回值的，记得实现IFormCallBack接口
     *
     * @param f7Name           form id
     * @param customParams     自定义参数
     * @param needCallBack     是否需要回调 true 需要，false 不需要
     */
    public void openPopupOfF7Name(String f7Name, AbstractFormPlugin formPlugin, final Map<String, Object> customParams, boolean needCallBack) {

        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A null or empty map leaves the parameter's default custom params in place.
        if (customParams != null && customParams.size() > 0) {
            showParameter.setCustomParams(customParams);
        }
        if (needCallBack) {
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
            // Caches the popup's page id under f7Name joined to the parent view's page id, so code
            // elsewhere on this page can find the popup opened for that form id. The close
            // callback's action id is f7Name.
            formPlugin.getPageCache().put(f7Name + formPlugin.getView().getPageId(), showParameter.getPageId());
        }

        showParameter.setFormId(f7Name);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * 对于基础资料有组织的F7的基本过滤 判断组织和国家
     */
    public QFilter getCommonQFilter(DynamicObject dataEntity, String orgField, String countryField, String customKey) {
        // Every filter starts by limiting to enabled ("1") records with status "C"; the org and
        // country parts are ANDed onto it.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // The org permission filter is added only when orgField and customKey are both non-null
        // and customKey is one of the listed keys. orgField's value is never read, since the org
        // id always comes from "org.id". For example, "periodtype" yields hsbs_calperiodtype,
        // while an unlisted key leaves entityID null and adds no org filter.
        if (orgField != null && customKey != null) {
            String entityID = null;
            switch (customKey) {
                case "calrule":
                    entityID = "hsas_calrule";
                    break;
                case "periodtype":
                    entityID = "hsbs_calperiodtype";
                    break;
                case "callistview":
                    entityID = "hsas_callistview";
                    break;
                case "callistrule":
                    entityID = "hsas_callistrule";
                    break;
                case "calbordermulbd":
                    entityID = "hsbs_bizitem";
                    break;
                case "salarycalcstyle":
                    entityID = "hsas_salarycalcstyle";
                    break;
                case "salaryslipview":
                    entityID = "hsbs_salaryslipview";
                    break;
                case "payrollgrpmulsum":
                    entityID = "hsbs_salslipsumview";
                    break;
                default:
                    break;
            }
            if (entityID != null) {
                logger.info("SWCPayRollSceneService.getCommonQFilter: the org id is {}, and entity name is {}", dataEntity.getLong("org.id"), entityID);
                filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID, dataEntity.getLong("org.id")));
            }
        }
        // As with orgField, countryField only switches the country filter on; the id is always
        // read from "country.id".
        if (countryField != null) {
            long countryId = dataEntity.getLong("country.id");
            filter.and(AreaHelper.addCountryFilter(countryId));
        }
        return filter;
    }

    /**
     * 校验薪酬核算边界并获取校验的数据
     */
    public Map<String, String> getErrMarkAndInfoMap(DynamicObjectCollection calBorderEntryEntity) {
        // Holds the seq of each required row that has no business items.
        List<String> errSeqList = new ArrayList<>(10);
        // A null or empty entry collection gives an empty map, meaning no errors.
        if (SWCListUtils.isEmpty(calBorderEntryEntity)) {
            return new HashMap<>(0);
        }

        // Keyed by primary key, so an item picked on several rows is checked and reported once.
        Map<Long, String> sumBizDataIdAndNameMap = new HashMap<>(16);
        // 薪资计算方式id和名称集合
        Map<Long, String> sumSalaryCalStyleIdAndNameMap = new HashMap<>(calBorderEntryEntity.size());
        for (DynamicObject calBorderDyObj : calBorderEntryEntity) {
            DynamicObjectCollection multiBizData = calBorderDyObj.getDynamicObjectCollection("calbordermulbd");
            Integer seq = calBorderDyObj.getInt("seq");
            // 0: 非必填; 1:必填
            if ("1".equals(calBorderDyObj.getString("attachcondition"))) {
                if (SWCListUtils.isEmpty(multiBizData)) {
                    // 存入边界中所在行序号
                    errSeqList.add(String.valueOf(seq));
                } else {
                    for (DynamicObject bizDataDyObj : multiBizData) {
                        DynamicObject bizData = bizDataDyObj.getDynamicObject("fbasedataid");
                        if (!HRObjectUtils.isEmpty(bizData)) {
                            sumBizDataIdAndNameMap.put((Long) bizData.getPkValue(), bizData.getString("name"));
                        }
                    }
                }
            }
            // Every border row is collected here, whether its condition is required or not. A row
            // without a calculation style is skipped, and duplicate ids collapse to one entry.
            if (calBorderDyObj.getLong("salarycalcstyle.id") != 0L) {
                sumSalaryCalStyleIdAndNameMap.put(calBorderDyObj.getLong("salarycalcstyle.id"),
                        calBorderDyObj.getString("salarycalcstyle.name"));
            }
        }
        Map<String, String> errMarkAndInfoMap = new HashMap<>(16);
        // 已审核并且启用的薪资计算方式数据 和 业务项目数据
        Set<Long> salaryCalStyleAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsas_salarycalcstyle",
                sumSalaryCalStyleIdAndNameMap.keySet());
        Set<Long> bizItemDataAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsbs_bizitem",
                sumBizDataIdAndNameMap.keySet());

        // 剩下的即为不可用的数据
        sumSalaryCalStyleIdAndNameMap.keySet().removeAll(salaryCalStyleAuditedAndEnabledIdSet);
        sumBizDataIdAndNameMap.keySet().removeAll(bizItemDataAuditedAndEnabledIdSet);

        // Three marks can appear: "calbordermulbd" for seqs of required rows without items,
        // "salarycalcstyle.id" for unusable styles, and "errMulBd" for unusable business items. A
        // mark is present only when it has at least one entry.
        getErrorNames(errMarkAndInfoMap, errSeqList, "calbordermulbd");

        getErrorNames(errMarkAndInfoMap, sumSalaryCalStyleIdAndNameMap.values(), "salarycalcstyle.id");

        getErrorNames(errMarkAndInfoMap, sumBizDataIdAndNameMap.values(), "errMulBd");
        return errMarkAndInfoMap;
    }

    /**
     * 将错误信息用分隔符拼接后放入错误信息集合
     */
    private void getErrorNames(Map<String, String> errMarkAndInfoMap, Collection<String> errInfos, String errMarkName) {
        Map<String, String> errMsgMap;
        String msgKey = "CommaSeparator";
        String commaLabel;
        // The separator comes from the "CommaSeparator" entry. If the message map or that entry is
        // null, nothing is added for any mark, and the caller sees no error.
        if ((errMsgMap = PayRollSceneErrorInfo.getErrMsgMap()) != null &&
                (commaLabel = errMsgMap.get(msgKey)) != null) {
            StringJoiner errSj = new StringJoiner(commaLabel);
            errInfos.forEach(errSj::add);
            // An empty collection joins to length 0 and adds no entry. Seqs ["2","5"] with a ","
            // separator would store "2,5".
            if (errSj.length() > 0) {
                errMarkAndInfoMap.put(errMarkName, errSj.toString());
            }
        }
    }


    /**
     * 判断必填字段是否被删除或者被禁用或者状态变动
     */
    public List<String> checkFieldsAuditAndEnable(DynamicObject dataEntity) {
        // 校验并返回不可用的必填字段
        List<String> fields = new ArrayList<>(Arrays.asList("periodtype.id", "calrule.id", "callistview.id", "callistrule.id"));
        // 获取数据字段和实体名称
        Map<String, String> fieldAndEntityMap = PayRollTaskService.createInstance().getFieldAndEntityMap();
        // 去除为空或已审核并启用的字段
        for (Iterator<String> iterator = fields.iterator(); iterator.hasNext(); ) {
            // The iterator is used so entries can be removed while walking the list.
            String field = iterator.next();
            long pKId;
            String entityName;
            // A field is dropped if its id is 0 (unset), if no entity name is known for it (null
            // map or missing key), or if the record is audited and enabled. Short-circuiting means
            // the audit query runs only for set fields with a known entity. What remains are set
            // but unusable fields, still in the order periodtype, calrule, callistview,
            // callistrule.
            if (((pKId = dataEntity.getLong(field)) == 0 ||
                    fieldAndEntityMap == null ||
                    (entityName = fieldAndEntityMap.get(field)) == null ||
                    PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, pKId))) {
                iterator.remove();
            }
        }
        return fields;
    }

    /**
     * 锁定公共字段
     */
    public void lockCommonFields(IFormView iFormView) {
        // A null view or a non-history page returns without changes.
        if (null == iFormView || !BaseDataHisHelper.isHisPage(iFormView)) {
            return;
        }

        //设置组织字段不可编辑
        MainOrgEdit orgEdit = (MainOrgEdit) iFormView.getControl("org");
        if (null != orgEdit) {
            // Each control is null-checked, so a form lacking any of the three still has the
            // others disabled.
            orgEdit.setEnable(null, Boolean.FALSE, 0);
        }

        //设置编码字段不可编辑
        TextEdit numberEdit = (TextEdit) iFormView.getControl("number");
        if (null != numberEdit) {
            numberEdit.setEnable(null, Boolean.FALSE, 0);
        }

        //设置国家字段不可编辑
        BasedataEdit basedataEdit = (BasedataEdit) iFormView.getControl("country");
        if (null != basedataEdit) {
            basedataEdit.setEnable(null, Boolean.FALSE, 0);
        }

    }

}
