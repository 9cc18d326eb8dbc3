/*
 * Embeds an add form for a personal tax file in a container on a salary file form. It keeps the
 * fields mapped between the two forms in step, then validates the embedded form and saves it.
 * showOrHideTaxFile decides what is visible from whether tax calculation is enabled and whether
 * the user may add tax files. It embeds the child form once and stores the child's page id under
 * TAX_FILE_PAGE_ID in the page cache. propertyOfSalaryChanged, standardValidate and saveTaxFile
 * all find the child view through that cached id, so they do nothing with the child until it has
 * been embedded. The two static maps drive which values are copied and which mismatches are
 * reported.
 */
package kd.swc.hsas.business.salaryfile;

import com.kingdee.bos.ctrl.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryTaxFileRelViewHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelViewHelper.class);
    // 薪酬里面的字段与人员个税档案字段的映射（变更时 联动、不一致提醒）
    private static final Map<String, String> SALARY_TAX_FIELD_MAPPING = new HashMap<>(8);
    // 人员个税档案字段与薪酬里面的字段的映射（不一致提醒）
    private static final Map<String, String> TAX_SALARY_FIELD_MAPPING = new HashMap<>(8);

    public static final String FIELD_NAME_ADD_TAX_FILE_CHECKBOX = "addtaxfilecheckbox";
    public static final String TAX_FILE_PAGE_ID = "taxFilePageId";
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";
    public static final String HSAS_ADD_TAX_FILE_TMP = "hsas_addtaxfiletmp";
    public static final String BTN_SAVE_TAX_FILE = "savetaxfile";
    public static final String ADD_TAX_FILE_FLEX = "addtaxfileflex";
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    // 1：仅ITC校验；2：仅保存；3：先ITC校验，校验通过再保存
    public static final int TODO_VALIDATE = 1;
    public static final int TODO_SAVE = 2;
    public static final int TODO_VALIDATE_AND_SAVE = 3;

    static {
        // 因为薪酬里的字段可以映射到多个个税档案字段，所以这里需要处理
        SALARY_TAX_FIELD_MAPPING.put("payrollregion", "taxregion");
        SALARY_TAX_FIELD_MAPPING.put("bsed", "bsed");

        // The reverse map is built by splitting each mapped value on commas, so a salary field
        // mapped to "a,b" gives two entries, a and b, that both point back to that salary field.
        // With the current entries it holds taxregion to payrollregion and bsed to bsed. If two
        // salary fields named the same tax field, the one iterated last would win.
        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            String[] split = StringUtils.split(entry.getValue(), ",");
            for (String s : split) {
                TAX_SALARY_FIELD_MAPPING.put(s, entry.getKey());
            }
        }
    }

    /**
     * 显示或隐藏个税档案编辑区域
     *
     * @param view
     */
    public static void showOrHideTaxFile(IFormView view) {
        long countryId = view.getModel().getDataEntity().getLong("payrollregion.id");
        // ① 不启用个税申报、不显示个税档案编辑
        // ② 无个税档案新增权限时不显示个税档案编辑
        boolean hasPerm = enableTaxCal(countryId) && hasTaxFileAddPerm();
        // The checkbox is forced to false as well as hidden, so a later saveTaxFile sees it
        // unticked and returns success without saving a tax file.
        if (!hasPerm) {
            view.getModel().getDataEntity().set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.FALSE);
            view.setVisible(Boolean.FALSE, BTN_SAVE_TAX_FILE, ADD_TAX_FILE_FLEX, FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
            return;
        }
        view.setVisible(Boolean.TRUE, FIELD_NAME_ADD_TAX_FILE_CHECKBOX);

        // 修改时，不显示checkbox、只显示编辑嵌套容器
        Long salaryFileId = (Long) view.getFormShowParameter().getCustomParam("salaryFileId");
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // A null or zero salaryFileId means the salary file is new, so the normal toolbar save is
        // used. Otherwise the salary file already exists: its field panel is locked, the checkbox
        // is forced on and hidden, and only the separate tax file save button is shown.
        if (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)) {
            view.setVisible(Boolean.FALSE, BTN_SAVE_TAX_FILE);
            view.setVisible(Boolean.TRUE, "bar_save");
        } else {
            view.setEnable(Boolean.FALSE, "fieldsetpanelap");
            view.setVisible(Boolean.FALSE, FIELD_NAME_ADD_TAX_FILE_CHECKBOX, "bar_save");
            view.setVisible(Boolean.TRUE, BTN_SAVE_TAX_FILE);
            dataEntity.set(FIELD_NAME_ADD_TAX_FILE_CHECKBOX, Boolean.TRUE);
            // updateCache keeps the forced checkbox value in the model's cache before the flag is
            // read back below.
            view.getModel().updateCache();
        }

        // 展示、隐藏嵌套的个税档案动态表单
        boolean addTaxFileFlag = dataEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        // 没有勾选个税档案
        if (!addTaxFileFlag) {
            // Dropping the cached page id means that ticking the box again embeds a fresh child
            // form rather than reusing the old one.
            view.setVisible(Boolean.FALSE, ADD_TAX_FILE_FLEX);
            view.getPageCache().remove(TAX_FILE_PAGE_ID);
            return;
        }

        // The child is embedded only once while its page id is cached. countryIdForTax must be put
        // before embedTaxFileAdd, because that method reads it from the page cache.
        if (view.getPageCache().get(TAX_FILE_PAGE_ID) == null) {
            // 保存当前国家供个税档案页面加载使用
            view.getPageCache().put("countryIdForTax", String.valueOf(countryId));
            embedTaxFileAdd(view);
        }

        view.setVisible(Boolean.TRUE, ADD_TAX_FILE_FLEX);
    }

    /**
     * 根据个税档案新增权限调整窗口高度
     *
     * @param showParameter 要弹出的表单窗口
     */
    public static void resetHeight(FormShowParameter showParameter) {
        OpenStyle style = showParameter.getOpenStyle();
        // The open style and inline CSS are created when absent, so the height can always be set
        // on a non-null object.
        style = style == null ? new OpenStyle() : style;
        showParameter.setOpenStyle(style);

        StyleCss cssValue = style.getInlineStyleCss();
        cssValue = cssValue == null ? new StyleCss() : cssValue;
        style.setInlineStyleCss(cssValue);

        boolean hasPerm = hasTaxFileAddPerm();
        // The permission result is also passed to the opened form as the custom parameter
        // hasTaxPerm, and the window height is chosen from it.
        showParameter.setCustomParam("hasTaxPerm", hasPerm);
        if (hasPerm) {
            cssValue.setHeight("628px");
        } else {
            cssValue.setHeight("420px");
        }
    }

    /**
     * 新增个税档案后，通过父页面初始化新增个税档案相关字段
     */
    public static void initTaxFileBySalaryFile(IFormView view, IFormView taxFileView, boolean force) {
        if (taxFileView != null) {
            IDataModel model = view.getModel();
            IDataModel taxModel = taxFileView.getModel();

            // Only tax fields that are still empty take the salary value, so anything already
            // entered in the child form is kept.
            for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
                String mapping = entry.getValue();
                String[] split = StringUtils.split(mapping, ",");
                for (String s : split) {
                    if (ObjectUtils.isEmpty(taxModel.getValue(s))) {
                        taxModel.setValue(s, model.getValue(entry.getKey()));
                    }
                }
            }
            // The child is a separate view, so its cache is updated and sendFormAction pushes its
            // changes to the client through the parent.
            taxFileView.getModel().updateCache();
            view.sendFormAction(taxFileView);
        }
    }

    /**
     * 薪酬里面的字段作为记主数据时，联动到关联的个税档案字段
     *
     * @param view
     * @param fieldKey 变化的薪酬字段
     */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue, Object oldValue) {
        // Toggling the checkbox only re-evaluates visibility, because the checkbox has no mapped
        // tax field.
        if (FIELD_NAME_ADD_TAX_FILE_CHECKBOX.equals(fieldKey)) {
            showOrHideTaxFile(view);
            return;
        }
        // 地域变更时，重新控制个税档案页面的显示
        if ("payrollregion".equals(fieldKey)) {
            // There is no return after this call, because payrollregion is also mapped to
            // taxregion and must still be copied below.
            showOrHideTaxFile(view);
        }

        String taxFieldMapping = SALARY_TAX_FIELD_MAPPING.get(fieldKey);
        if (taxFieldMapping != null) {
            // The child view is looked up by its cached page id. It is null when no tax file form
            // is embedded, and then nothing is copied.
            IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
            if (taxFileView != null) {
                String[] split = StringUtils.split(taxFieldMapping, ",");

                // A tax field takes the new value if it is empty, if it still equals the old
                // salary value, or if its lock string contains "new". For example, if the region
                // goes from A to B while the tax region is A, the tax region becomes B. A tax
                // region the user changed to C is kept unless that field's lock contains "new".
                for (String s : split) {
                    String lockVal = taxFileView.getControl(s).getLock();
                    Object taxValue = taxFileView.getModel().getValue(s);
                    // 只有没填、变化（和主数据一致）、或者新增时启用的字段 才联动
                    if (ObjectUtils.isEmpty(taxValue) || ObjectUtils.nullSafeEquals(oldValue, taxValue)
                            || (lockVal != null && lockVal.contains("new"))) {
                        taxFileView.getModel().setValue(s, newValue);
                    }
                }
                taxFileView.getModel().updateCache();
                view.sendFormAction(taxFileView);
            }
        }
    }

    /**
     * 个税档案字段变化时，与薪资档案对应字段不一致则提示
     *
     * @param view
     * @param property 变化的个税档案字段
     */
    public static void propertyOfTaxChanged(IFormView view, IDataEntityProperty property, Object newValue) {
        IFormView parentView = view.getParentView();
        // Mismatch prompts are only shown when the parent form is the add salary file form.
        if (!"hsas_addsalaryfile".equals(parentView.getFormShowParameter().getFormId())) {
            return;
        }

        String fieldKey = property.getName();
        String salaryFieldMapping = TAX_SALARY_FIELD_MAPPING.get(fieldKey);
        if (salaryFieldMapping != null) {
            Object salaryFieldValue = parentView.getModel().getDataEntity().get(salaryFieldMapping);
            // No prompt is shown when the values match, or when the salary side has no value to
            // compare with.
            if (ObjectUtil.equals(salaryFieldValue, newValue) || ObjectUtils.isEmpty(salaryFieldValue)) {
                return;
            }

            // The edited field loses focus before the message box opens.
            Control control = view.getControl(fieldKey);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setFocus(false);
            }

            IDataEntityProperty salaryProperty = parentView.getModel().getProperty(salaryFieldMapping);
            showConfirm(view, property, salaryProperty);
        }
    }

    /**
     * 基础校验，同平台资料保存校验一致
     *
     * @param view
     * @return 是否通过 true：通过，false：不通过
     */
    public static boolean standardValidate(IFormView view) {
        // Collects the display names of missing required fields, each quoted and followed by the
        // localized separator, for a single error message.
        StringBuilder query = new StringBuilder();
        // 没有权限，不往下走
        if (!hasTaxFileAddPerm()) {
            view.showTipNotification(
                    ResManager.loadKDString("您没有”人员个税档案“的”新增“操作的功能权限。", "SalaryFileTaxAddNewPlugin_34", "swc-hsas-business"));
            return false;
        }

        IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView != null) {
            // 必填校验
            Set<String> validFields = new HashSet<>(16);
            // 先校验个税档案
            validateRequiredFiled(taxFileView, query, validFields);
            // The trailing separator is cut off. For example, "“A”，“B”，" becomes "“A”，“B”" before
            // it is put into the message.
            if (query.length() > 0) {
                String fieldTipsSplit = ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SWC_HSAS_BUSINESS);
                int prefixSplitLength = fieldTipsSplit.length();
                if (prefixSplitLength > 0) {
                    query.delete(query.length() - prefixSplitLength, query.length());
                }
                view.showErrorNotification(ResManager.loadKDString("请按要求填写：{0}", "SalaryFileTaxAddNewPlugin_4", SWC_HSAS_BUSINESS,
                        query.toString()));
                view.sendFormAction(taxFileView);
                return false;
            }

            DynamicObject taxFile = taxFileView.getModel().getDataEntity();
            // 校验关联关系
            Long salaryFileId = (Long) view.getFormShowParameter().getCustomParam("salaryFileId");
            // bothAdd is true when the salary file is new, so both the salary file and the tax
            // file are being added together.
            boolean bothAdd = (salaryFileId == null || salaryFileId == 0);
            // The relation is checked against the salary entity, using the tax file's bsed date as
            // the start date.
            BaseResult<Object> valResult = SalaryTaxFileRelServiceHelper.validateRel(view.getModel().getDataEntity(),
                    null, bothAdd, null, taxFile.getDate("bsed"),
                    new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL), false);
            if (!valResult.isSuccess()) {
                view.showErrorNotification(valResult.getMessage());
                view.sendFormAction(taxFileView);
                return false;
            }
        }

        // When no child form is embedded, the check passes once the permission check has passed.
        view.sendFormAction(taxFileView);
        return true;
    }

    /**
     * 根据个税档案新增状态保存个税档案
     *
     * @param salaryFileId 薪酬档案id
     * @param todoType     执行类型 1：仅ITC校验；2：仅保存；3：先ITC校验，校验通过再保存
     * @param taxOnly      是否是 仅个税档案校验、仅保存个税档案，true是，false不是
     *
     * @return 个税档案未勾选或保存成功时为成功结果，否则为失败结果
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, long salaryFileId, int todoType,
            boolean taxOnly) {
        // 没有勾选个税档案，不存储个税档案数据
        DynamicObject salaryEntity = view.getModel().getDataEntity();
        boolean addTaxFileFlag = salaryEntity.getBoolean(FIELD_NAME_ADD_TAX_FILE_CHECKBOX);
        long countryId = salaryEntity.getLong("payrollregion.id");
        // An unticked box or disabled tax calculation counts as success with null data, and
        // nothing is saved or pushed.
        if (!addTaxFileFlag || !enableTaxCal(countryId)) {
            return BaseResult.success(null);
        }

        IFormView taxFileView = view.getView(view.getPageCache().get(TAX_FILE_PAGE_ID));
        if (taxFileView == null) {
            return BaseResult.fail(
                    ResManager.loadKDString("没有添加个税档案数据。", "SalaryFileTaxAddNewPlugin_8", SWC_HSAS_BUSINESS));
        }
        DynamicObject taxEntity = taxFileView.getModel().getDataEntity();

        // 个税档案数据放在某张表中，和临时编号有对应关系，这里涉及到重试的时候不能每次都新生成。
        String taxFileIdStr = view.getPageCache().get("taxFileId");
        long taxFileTmpId;
        if (SWCStringUtils.isEmpty(taxFileIdStr)) {
            // A new temporary id is generated only when none is cached. It is stored under
            // taxFileId further down, so a retry reuses the same id.
            taxFileTmpId = ORM.create().genLongId(HSAS_TAX_FILE_TMP);
        } else {
            taxFileTmpId = Long.parseLong(taxFileIdStr);
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);

        // 组装个税档案数据，将薪酬档案单据上的字段再填充一次，同步数据
        taxEntity = SalaryTaxFileRelServiceHelper.copySalaryPropToTax(dataServiceHelper, salaryEntity, taxEntity,
                salaryFileId, taxFileTmpId);

        // 保存个税档案信息
        BaseResult<DynamicObject> result = SalaryTaxFileRelServiceHelper.pushTaxFileToItc(taxEntity, todoType);
        // 仅校验时，个税档案不存储，直接返回
        if (todoType == TODO_VALIDATE) {
            return result;
        }

        // 保存成功的处理逻辑
        if (result.isSuccess() || result.isEqualSuccess()) {
            SalaryTaxFileRelServiceHelper.dealSuccessRecords(dataServiceHelper, Collections.singletonList(result.getData()));
        }

        // Once salaryFileId is stored and is non-zero, showOrHideTaxFile switches the form to edit
        // mode: the checkbox is hidden and the tax file save button is shown.
        view.getFormShowParameter().setCustomParam("salaryFileId", salaryFileId);
        // 记录标识 保存在pageCache 可在关闭保存后修改使用
        view.getPageCache().put("salaryFileId", String.valueOf(salaryFileId));
        view.getPageCache().put("taxFileId", String.valueOf(taxFileTmpId));
        showOrHideTaxFile(view);
        // 个税档案保存失败且可继续处理时，备份数据
        if (!result.isSuccess() && result.isContinue()) {
            SalaryTaxFileRelServiceHelper.backUpForPushTaxFail(taxEntity);
        }
        if (result.isSuccess()) {
            return result;
        }
        // When the tax file is saved together with the salary file, the failure message is wrapped
        // to say that the salary file was saved and the tax file was not.
        if (!taxOnly) {
            result.setMessage(ResManager.loadKDString(
                    "人员薪资档案保存成功，人员个税档案因为（{0}）数据保存失败。", "SalaryFileTaxAddNewPlugin_12",
                    SWC_HSAS_BUSINESS, result.getMessage()));
        }
        return result;
    }

    /**
     * 个税档案预览
     * 
     * @param formView 当前表单
     * @param taxFileId 预览的个税档案id
     * @param regionId  个税档案所属地域
     * @param editStatus  编辑状态
     * @param useParentView 是否由父视图打开
     * 
     */
    public static void showTaxFilePreview(long taxFileId, long regionId, int editStatus, IFormView formView,
                                          boolean useParentView) {
        // The remote service returns a map with success, data and message. On success, data holds
        // a ready-made form parameter.
        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeSITService(
                "iit",
                "IndividualTaxFileService",
                "taxFilePreviewFormParameter",
                new Object[]{regionId, taxFileId, editStatus, 0L, formView.getPageId()}
        );

        // A missing or unconvertible success value is treated as false, so the message is shown
        // instead.
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, false);
        if (success) {
            FormShowParameter formShowParameter = (FormShowParameter)result.get("data");
            formShowParameter.setAppId("hsas");
            if (useParentView) {
                // The preview is opened from the parent view when asked, which fits a caller that
                // is itself an embedded form.
                formView.getParentView().showForm(formShowParameter);
            } else {
                formView.showForm(formShowParameter);
            }
            // sendFormAction is sent to the main view only when there is one, so that the opened
            // form reaches the client.
            if (formView.getMainView() != null) {formView.sendFormAction(formView.getMainView());}
        } else {
            formView.showErrorNotification(String.valueOf(result.get("message")));
        }
    }

    /**
     * Tax calculation is enabled or disabled per country. This decides whether any tax file
     * handling happens for the selected payroll region.
     */
    public static boolean enableTaxCal(long countryId) {
        return TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
    }

    public static boolean hasTaxFileAddPerm() {
        // Checks the current user's permission on the itc_taxfile entity. It differs from
        // hasTaxFileQueryPerm only in the permission item passed.
        return SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(),
            "17/+CT1QBPNP", "itc_taxfile", "QXX0002");
    }

    public static boolean hasTaxFileQueryPerm() {
        return SWCPermissionServiceHelper.hasPermByPermItemNum(RequestContext.get().getCurrUserId(),
            "17/+CT1QBPNP", "itc_taxfile", "QXX0001");
    }

    /**
     * 如果字段有提示信息，展示提示信息
     *
     * @param view
     * @param property 要展示的字段类型
     */
    public static boolean showFieldTips(IFormView view, IDataEntityProperty property, Object value) {
        // 非必填字段无需提示
        if (!isMustInput(property)) {
            return true;
        }
        return showFieldTipsInner(view, property, value);
    }

    /**
     * 在容器中嵌入个税档案新增表单
     *
     * @param view 当前表单
     */
    private static void embedTaxFileAdd(IFormView view) {
        // 展示表单，初始化相关字段的值，
        FormShowParameter showParameter = new FormShowParameter();
        // Each mapped tax field name becomes a custom parameter holding the current salary value,
        // so the child can start with matching values.
        for (Map.Entry<String, String> entry : SALARY_TAX_FIELD_MAPPING.entrySet()) {
            String taxFileKeys = entry.getValue();
            String[] split = StringUtils.split(taxFileKeys, ",");
            for (String s : split) {
                showParameter.setCustomParam(s, view.getModel().getValue(entry.getKey()));
            }
        }
        // The child is shown inside the taxfileplaceflex container rather than as a separate
        // window.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("taxfileplaceflex");
        showParameter.setFormId(HSAS_ADD_TAX_FILE_TMP);
        // 使用页面缓存中记录的国家
        showParameter.setCustomParam("countryId", view.getPageCache().get("countryIdForTax"));

        view.showForm(showParameter);
        // 记录标识 保存在pageCache 可在关闭和保存时修改使用
        view.getPageCache().put(TAX_FILE_PAGE_ID, showParameter.getPageId());
    }

    /**
     * 必填校验
     *
     * @param view      视图
     * @param failField 失败的字段名称
     * @param validFields 已记录的校验失败字段名称
     */
    private static void validateRequiredFiled(IFormView view, StringBuilder failField, Set<String> validFields) {
        IDataModel model = view.getModel();
        String fieldTipsSplit = ResManager.loadKDString("，", "SalaryFileTaxAddNewPlugin_7", SWC_HSAS_BUSINESS);
        // Goes through every field of the child entity type and checks only those that isMustInput
        // reports as required.
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        DynamicObject dataEntity = model.getDataEntity();
        for (Map.Entry<String, IDataEntityProperty> entry : fields.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            if (!isMustInput(property)) {
                continue;
            }
            // showFieldTipsInner also draws or clears the tip on each field as a side effect of
            // this check.
            boolean validSuccess = showFieldTipsInner(view, property, property.getValue(dataEntity));
            if (!validSuccess) {
                String localeValue = property.getDisplayName().getLocaleValue();

                // Names are de-duplicated by display name, so two required fields with the same
                // label are listed once.
                if (validFields.contains(localeValue)) {
                    continue;
                }
                failField.append(ResManager.loadKDString("“{0}”", "SalaryFileTaxAddNewPlugin_6", SWC_HSAS_BUSINESS,
                    localeValue)).append(fieldTipsSplit);
                validFields.add(localeValue);
            }
        }
    }

    /**
     * 是否必填，通过反射调用属性的isMustInput方法，不支持时视为非必填
     * 
     * @param property 字段属性
     * @return 是否必填字段 true：必填字段，false：非必填字段
     */
    private static boolean isMustInput(IDataEntityProperty property) {
        try {
            // Properties without a public isMustInput method, or whose call throws, count as not
            // required. A null result also counts as not required.
            Method isMustInput = property.getClass().getMethod("isMustInput");
            Object invoke = isMustInput.invoke(property);
            return invoke == null ? false : BaseDataConverter.convert(invoke, Boolean.class);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    /**
     * 展示提示信息，提示不通过时的处理逻辑
     *
     * @param view
     * @param property
     * @return 是否通过，true：通过，false：值为空未通过
     */
    private static boolean showFieldTipsInner(IFormView view, IDataEntityProperty property, Object value) {
        String fieldName = property.getName();
        String notEmptyTips = ResManager.loadKDString("值不能为空", "SalaryFileTaxAddNewPlugin_5", SWC_HSAS_BUSINESS);
        // Read-only fields never fail, even when empty. Only editable empty values get the error
        // tip.
        if (!property.getReadOnly() && SWCObjectUtils.isEmpty(value)) {
            view.showFieldTip(new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.scope, fieldName,
                notEmptyTips));
            return false;
        }
        // 校验通过时发送成功的提示，清除之前展示的提示信息
        FieldTip tip = new FieldTip();
        tip.setFieldKey(fieldName);
        tip.setSuccess(true);
        view.showFieldTip(tip);
        return true;
    }

    /**
     * 弹出交互提示窗口
     *
     * @param property
     * @param salaryProperty 联动目标
     */
    private static void showConfirm(IFormView view, IDataEntityProperty property,
            IDataEntityProperty salaryProperty) {
        String taxLocaleValue = property.getDisplayName().getLocaleValue();
        String salaryLocaleValue = salaryProperty.getDisplayName().getLocaleValue();

        String fields;
        // When both fields have the same label, the label is shown once rather than as "X与X".
        if (taxLocaleValue.equals(salaryLocaleValue)) {
            fields = taxLocaleValue;
        } else {
            fields = ResManager.loadKDString("{0}与{1}",
                    "SalaryTaxFileRelViewHelper_1", SWC_HSAS_BUSINESS, taxLocaleValue, salaryLocaleValue);
        }

        String msg = ResManager.loadKDString("当前人员薪资档案关联的人员个税档案的{0}不一致", "SalaryFileTaxAddNewPlugin_1",
                SWC_HSAS_BUSINESS, fields);
        // Replaces the escaped line break text in the loaded message with a real CRLF before
        // showing it.
        msg = StringUtils.isNotBlank(msg) ? msg.replace("\\\\r\\\\n", "\r\n") : msg;
        view.showMessage(msg);
    }
}
