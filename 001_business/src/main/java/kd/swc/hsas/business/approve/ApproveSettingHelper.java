/*
 * Helper methods for the approval bill template form and the approval bill overview, all static
 * and driven by the caller's IFormView. They fill and reorder the template's entries, build the
 * scheme tree and step through keyword matches in it, switch the share flag and store a new
 * history version of the template, and render overview cards from per-task payroll DataSets. State
 * shared between calls lives in two places: the page cache, which holds the search position and
 * matches keyed by page id, the isShowPreviewTab flag and the calculation currency; and the static
 * entryMultiValueMap, which tells every entry method which fields hold the scheme id, name and
 * business id of each rule entry. Overview values flow from setOverViewText through formatNum into
 * cretePreviewTextFlexPanel, which hands any other value type to the extension service. Sharing
 * flows from setShareScheme or setHasShareScheme into shareOrUnshareApproveBillTpl and then
 * assembleData.
 */
package kd.swc.hsas.business.approve;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.hsas.common.events.approve.ApproveOverViewDealEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveOverViewDealExtService;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsas.business.cal.helper.CalSchemeViewHelper;
import kd.swc.hsas.common.HSASCompareType;
import kd.swc.hsas.common.dto.ApproveSettingDTO;
import kd.swc.hsas.common.dto.ApproveSettingViewDTO;
import kd.swc.hsas.common.enums.ApproveBillTplEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 审批单模板扩展类
 */

public class ApproveSettingHelper {

    private static final Log logger = LogFactory.getLog(ApproveSettingHelper.class);
    /**
     * 同一单据体,字段key对应的审批单模板字段
     */
    private static final Map<String, List<String>> entryMultiValueMap = new HashMap<>(16);
    /**
     * Field keys for the default rule entry: index 0 holds the scheme entry id, index 1 the scheme
     * name and index 2 the scheme's business id. Methods that take an entry name read these
     * positions through entryMultiValueMap.
     */
    private static final List<String> defaultValueList = new ArrayList<>(10);
    /**
     * Approval special rule fields, in the same id-then-name order as the default list but with no
     * third element, so setColumnInfo moves only two fields for this entry.
     */
    private static final List<String> approveValueList = new ArrayList<>(10);
    /**
     * Agent special rule fields, laid out like the approval list, with the id at index 0 and the
     * name at index 1.
     */
    private static final List<String> agentValueList = new ArrayList<>(10);
    /**
     * Text used as the value when a number-type overview field has nothing to read.
     */
    private static final String ZERO = "0";
    private static final double DOUBLE_ZERO = 0.0D;
    /**
     * Zero built from a double, so its scale is 1; formatNum resets the scale before the value is
     * shown.
     */
    private static final BigDecimal BIG_DECIMAL_ZERO;
    /**
     * Number of overview cards per line; setPreviewText pads the card panel with blanks up to a
     * multiple of this.
     */
    private static final int ONE_LINE = 4;
    private static final int ROW_ONE = 1;
    private static final int ROW_TWO = 2;
    private static final int ROW_THREE = 3;
    private static final int ROW_FOUR = 4;
    static {
        defaultValueList.add("defaultschemeentry");
        defaultValueList.add("defaultschemename");
        defaultValueList.add("defaultschemeentryboid");
    }
    static {
        approveValueList.add("apvspecialschentry");
        approveValueList.add("apvspecialschename");
    }
    static {
        agentValueList.add("agespecialschentry");
        agentValueList.add("agespecialschename");
    }
    static{
        // Keys are entry names. Every method that takes an entry name and looks it up here needs
        // one of these three keys, or the lookup returns null and the get call that follows fails.
        entryMultiValueMap.put("defaultruleentity",defaultValueList);
        entryMultiValueMap.put("approvespecialruleentity",approveValueList);
        entryMultiValueMap.put("agentspecialruleentity",agentValueList);
    }
    static {
        BIG_DECIMAL_ZERO = BigDecimal.valueOf(DOUBLE_ZERO);
    }

    /**
     * Maps the field paths that can appear in a special rule's filter condition to localized
     * captions. getConditionTxt uses it to turn a stored condition into readable text, and a
     * condition row whose path is missing here drops out of that text. A new map is built on each
     * call.
     */
    public static Map<String, String> getApproveBillTplSpRuleMap() {
        // 条件表达式
        Map<String, String> filedNameLangMap = new HashMap<>(16);
        // 工作角色
        String name = ResManager.loadKDString("工作角色", "CalApproveBillTpl_7", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_personrolerel.role.name", name);
        // 岗位
        name = ResManager.loadKDString("岗位", "CalApproveBillTpl_8", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_empjobrel.position.name", name);
        // 职位
        name = ResManager.loadKDString("职位", "CalApproveBillTpl_9", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_empjobrel.job.name", name);
        // 职级
        name = ResManager.loadKDString("职级", "CalApproveBillTpl_10", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_empjobrel.joblevel.name", name);
        // 职等
        name = ResManager.loadKDString("职等", "CalApproveBillTpl_11", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_empjobrel.jobgrade.name", name);
        // 姓名
        name = ResManager.loadKDString("姓名", "CalApproveBillTpl_12", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_employee.person.name", name);
        // 工号
        name = ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("hrpi_employee.person.number", name);
        return filedNameLangMap;
    }

    /**
     * Builds a tip for one field: with isHide true it is marked successful and carries no text,
     * otherwise msg is set as the tip.
     */
    public static FieldTip showValidateTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        // 是否隐藏
        fieldTip.setSuccess(isHide);
        // 指定控件 (返回null时，清空所有提示)
        fieldTip.setFieldKey(field);
        // 设置提示内容
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * Loads the overview entry from the DTO in one batch. Each view DTO becomes one row whose
     * values follow the column order set by createTableSetter, so the row array below and that
     * order must be changed together. Rows are added between beginInit and endInit, the model's
     * initialization bracket.
     */
    public static void setDataFromObject(AbstractFormDataModel model, ApproveSettingDTO dto) {
        // 定义一个TableValueSetter对象器
        TableValueSetter setter = new TableValueSetter();
        // 创建TableValueSetter
        setter = createTableSetter(setter);

        // 开始创建新行
        model.beginInit();
        // 遍历dto组装setter
        for (ApproveSettingViewDTO approveSettingViewDTO : dto.getApproveSettingViewDTOList()) {
            String dataSource = approveSettingViewDTO.getDatasource();
            String displayName = approveSettingViewDTO.getDisplayname();
            String fieldValue = approveSettingViewDTO.getFieldvalue();
            String valueType = approveSettingViewDTO.getValuetype();
            String remark = approveSettingViewDTO.getRemark();
            Boolean isEnable = approveSettingViewDTO.getIsenable();
            String fieldType = approveSettingViewDTO.getFieldtype();
            String selectField = approveSettingViewDTO.getSelectfield();
            // Value order is datasource, displayname, fieldvalue, valuetype, remark, isenable,
            // fieldtype, selectfield, matching the addField calls one for one.
            setter.addRow(new Object[] {dataSource, displayName, fieldValue, valueType, remark, isEnable, fieldType, selectField });
        }
        model.batchCreateNewEntryRow("overviewentryentity", setter);
        model.endInit();
    }

    /**
     * Registers the eight overview columns on the given setter and returns that same setter;
     * setDataFromObject relies on this order for its row arrays.
     */
    public static TableValueSetter createTableSetter(TableValueSetter setter) {
        setter.addField("datasource", new Object[0]);
        setter.addField("displayname", new Object[0]);
        setter.addField("fieldvalue", new Object[0]);
        setter.addField("valuetype", new Object[0]);
        setter.addField("remark", new Object[0]);
        setter.addField("isenable", new Object[0]);
        setter.addField("fieldtype", new Object[0]);
        setter.addField("selectfield", new Object[0]);
        return setter;
    }

    /**
     * Creates a setter for the scheme entry. Callers must add rows in this ten-column order, which
     * ends with id and the scheme business id entryboid3 that assembleData later uses to relink
     * rules.
     */
    public static TableValueSetter createApproveSchemeTableSetter() {
        TableValueSetter setter = new TableValueSetter();
        setter.addField("schemename", new Object[] {});
        setter.addField("referreport", new Object[] {});
        setter.addField("reportscheme", new Object[] {});
        setter.addField("approvepaydetail", new Object[] {});
        setter.addField("isdisplaytotal", new Object[] {});
        setter.addField("sumtype", new Object[] {});
        setter.addField("referreportname", new Object[] {});
        setter.addField("reportschemename", new Object[] {});
        setter.addField("id", new Object[] {});
        setter.addField("entryboid3", new Object[] {});
        return setter;
    }

    /**
     * Adds the default rule columns, name before id, to the setter passed in and returns it.
     */
    public static TableValueSetter createDefaultEntryTableSetter(TableValueSetter setter) {
        setter.addField("defaultschemename", new Object[] {});
        setter.addField("defaultschemeentry", new Object[] {});
        return setter;
    }

    /**
     * Adds the special rule columns: readable condition text, the stored condition, the joined
     * approval and agent scheme names, and the issame flag.
     */
    public static TableValueSetter createSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("conditiontxt", new Object[] {});
        setter.addField("condition", new Object[] {});
        setter.addField("approveschemeset", new Object[] {});
        setter.addField("agentschemeset", new Object[] {});
        setter.addField("issame", new Object[] {});
        return setter;
    }

    /**
     * Variant of the approval special-rule setter that also carries the scheme business id, which
     * assembleData needs to relink rows.
     */
    public static TableValueSetter createApvSpecialEntryTableSetter2(TableValueSetter setter) {
        setter.addField("apvspecialschename", new Object[] {});
        setter.addField("apvspecialschentry", new Object[] {});
        setter.addField("apvspecialschentryboid", new Object[] {});
        return setter;
    }

    /**
     * Approval special-rule setter with only the name and scheme id columns.
     */
    public static TableValueSetter createApvSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("apvspecialschename", new Object[] {});
        setter.addField("apvspecialschentry", new Object[] {});
        return setter;
    }

    /**
     * Agent special-rule setter with the scheme business id column added, the counterpart of
     * createApvSpecialEntryTableSetter2.
     */
    public static TableValueSetter createAgeSpecialEntryTableSetter2(TableValueSetter setter) {
        setter.addField("agespecialschename", new Object[] {});
        setter.addField("agespecialschentry", new Object[] {});
        setter.addField("agespecialschentryboid", new Object[] {});
        return setter;
    }

    /**
     * Agent special-rule setter with only the name and scheme id columns.
     */
    public static TableValueSetter createAgeSpecialEntryTableSetter(TableValueSetter setter) {
        setter.addField("agespecialschename", new Object[] {});
        setter.addField("agespecialschentry", new Object[] {});
        return setter;
    }

    /**
     * Replaces the DTO's view list with three default overview rows: total headcount, total gross
     * pay and total net pay. All three use data source 1, so setOverViewText reads their sums from
     * the sys_ prefixed columns. The headcount row is value type 1, a plain number; the two pay
     * rows are value type 2, sums of amount type.
     */
    public static void setDefaultApproveSettingView(ApproveSettingDTO dto) {
        List<ApproveSettingViewDTO> approveSettingViewDTOList = new ArrayList<>(10);
        // 数据来源、名称、字段值、数据格式、备注、是否启用、字段类型、SelectField
        // 总人数
        String displayName1 = ResManager.loadKDString("总人数", "CalApproveBillTpl_13", "swc-hsas-business", new Object[0]);
        String fieldValue1 = ResManager.loadKDString("工号", "ApproveSettingHelper_0", "swc-hsas-business", new Object[0]);
        String remark1 = ResManager.loadKDString("审批单内所有计薪人员合计数。", "CalApproveBillTpl_19", "swc-hsas-business", new Object[0]);
        // 总薪资合计
        String displayName3 = ResManager.loadKDString("总薪资合计", "CalApproveBillTpl_15", "swc-hsas-business", new Object[0]);
        String fieldValue3 = ResManager.loadKDString("总薪资", "CalApproveBillTpl_17", "swc-hsas-business", new Object[0]);
        String remark3 = ResManager.loadKDString("审批单内所有数据总薪资项目合计金额。", "CalApproveBillTpl_21", "swc-hsas-business", new Object[0]);
        // 净薪资合计
        String displayName4 = ResManager.loadKDString("净薪资合计", "CalApproveBillTpl_16", "swc-hsas-business", new Object[0]);
        String fieldValue4 = ResManager.loadKDString("净薪资", "CalApproveBillTpl_18", "swc-hsas-business", new Object[0]);
        String remark4 = ResManager.loadKDString("审批单内所有数据净薪资项目合计金额。", "CalApproveBillTpl_22", "swc-hsas-business", new Object[0]);
        // Headcount row of type int selecting salaryfile.employee.empnumber. When that column is
        // in the calculated-person column set, the overview counts distinct values instead of
        // summing.
        ApproveSettingViewDTO row1 = new ApproveSettingViewDTO("1", displayName1, fieldValue1, "1", remark1, Boolean.TRUE, "int", "salaryfile.employee.empnumber");
        // Amount rows leave selectfield empty; the overview finds the column for each task through
        // its selectFieldMap, keyed by display name.
        ApproveSettingViewDTO row3 = new ApproveSettingViewDTO("1", displayName3, fieldValue3, "2", remark3, Boolean.TRUE, "amount",
                "");
        ApproveSettingViewDTO row4 = new ApproveSettingViewDTO("1", displayName4, fieldValue4, "2", remark4, Boolean.TRUE, "amount",
                "");
        approveSettingViewDTOList.add(row1);
        approveSettingViewDTOList.add(row3);
        approveSettingViewDTOList.add(row4);
        dto.setApproveSettingViewDTOList(approveSettingViewDTOList);
    }

    /**
     * Steps through tree nodes whose text matches searchText, one match per call. Matches are
     * cached per page id in the page cache together with the current position, so searching again
     * with the same text moves to the next match instead of searching anew. Example with three
     * matches: calls show matches 0, 1 and 2; the fourth call reports that the search is complete
     * and resets the position; the fifth shows match 0 again. isSelected chooses between checking
     * the node and colouring it red.
     */
    public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected) {
        TreeView treeView = (TreeView)iFormView.getControl("treeviewap");
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String rootNode = swcPageCache.get("rootnode", String.class);
        // The full root node list is read from the SWCPageCache entry rootnode as a
        // Base64-serialized object, which must have been stored there before the first search.
        List<TreeNode> rootNodes = (List)SerializationUtils.deSerializeFromBase64(rootNode);

        IPageCache pageCache = iFormView.getService(IPageCache.class);
        // Every cache key is prefixed with the page id, so two open pages keep separate search
        // state.
        String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
        String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
        String searchIndexCacheKey = iFormView.getPageId() + "_searchIndex";
        String searchKeySetColorCacheKey = iFormView.getPageId() + "_searchKeyColor";

        // 当本次搜索的关键字和上一次不一样，则搜索的节集合重新取
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<?> treeNodes;
        // Cached results are reused only when a match list is already cached and the text is
        // unchanged, or there is no previous text. Anything else searches again.
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText))
                && !SWCStringUtils.isEmpty(matchNodesCache);
        // 1、是相同关键字
        if (flag) {
            // searchNodes holds the list saved at the end of the last call and is preferred over
            // the raw match list when present.
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            // 10、相同关键字，但节点集合为空 从缓存结果集中取，
            if (SWCStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            }
            // 11、相同关键字，但节点集合有数据，则使用节点集合
            else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }
        }
        // 2、不相同关键字
        else {
            // 20、根据关键字查询树节点，获得节点集合
            treeNodes = getNodes(rootNodes, searchText);
            // 根据关键字搜索出的集合，缓存起来
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 根据关键字搜索出的集合，缓存起来
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // A new keyword restarts at the first match, and the non-empty position makes the step
            // branch below show match 0.
            pageCache.put(searchIndexCacheKey, "0");
        }
        // 没有数据，则重新搜索
        if (treeNodes.isEmpty()) {
            // 根据关键字查询树节点，获得节点集合
            treeNodes = getNodes(rootNodes, searchText);
            // 根据关键字搜索出的集合，缓存起来
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // 根据关键字搜索出的集合，缓存起来
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, "0");
            // Reached when the fresh search also finds nothing. The empty list is cached with
            // position 0, so the next call with the same text lands here and searches again.
            iFormView.showTipNotification(
                    ResManager.loadKDString("已完成搜索,没有找到搜索项。", "ApproveSettingPlugin_1", "swc-hsas-business", new Object[0]));
        } else {

            // 非第一次搜索
            if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // The cached position is the index of the next match to show; each step method
                // stores it plus one.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // 有数据的时候,小于节点索引
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = (TreeNode)treeNodes.get(indexCache);
                    if (isSelected) {
                        // 采用勾选节点的方式高亮显示
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    } else {
                        keyWordSearchSetColor(treeView, iFormView, treeNode, pageCache, searchIndexCacheKey, indexCache,
                                searchKeySetColorCacheKey);
                    }
                } else {
                    // The position is past the last match, so this round is finished and the next
                    // call starts again at the first match.
                    iFormView.showTipNotification(ResManager.loadKDString("已完成搜索。", "ApproveSettingPlugin_2", "swc-hsas-business", new Object[0]));
                    pageCache.put(searchIndexCacheKey, "0");
                }
            }
            // 第一次搜索
            else {
                // Reached only when no position is cached. The first match is revealed and
                // focused, and the position stays 0, so the next call shows that same match
                // through the step branch.
                treeView.showNode(((TreeNode)treeNodes.get(0)).getParentid());
                treeView.focusNode((TreeNode)treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, "0");
            }
            // Saved again so the next call with the same text reads this list through the
            // searchNodes key.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Collects matches from every root in root order. Each root fills a fresh LinkedList through
     * getTreeNodeListByText and its results are appended, so an empty root list gives an empty
     * result.
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
        List<TreeNode> nodes = new ArrayList<>(10);
        for (TreeNode rootNode : rootNodes) {
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16));
        }
        return nodes;
    }

    /**
     * Highlights a match by making it the only checked node. Its parent is expanded, the node is
     * focused, all previously checked nodes are unchecked, and a click on it is raised so the form
     * shows that node's details as a user click would. The position is then stored as indexCache
     * plus one.
     */
    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey,
            int indexCache, TreeNode treeNode) {
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        // 当前选中节点
        TreeView tree = (TreeView)iFormView.getControl("treeviewap");
        // Checked ids are read before anything is unchecked, so exactly the old selection is
        // cleared.
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        // 清除已选节点
        treeView.uncheckNodes(checkedNodeIds);
        // 选中当前高亮节点
        treeView.checkNode(treeNode);

        // 点击当前搜索到的节点 设置当前页面明细信息，也是左树节点点击事件
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());

        indexCache++;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }

    /**
     * Highlights a match by colouring it red while leaving the user's checked nodes in place. The
     * previous red node, saved under searchKeySetColorCacheKey, is reset to no colour. Every
     * checked node is then checked again, looked up in the full node map stored in the
     * SWCPageCache entry tree. Finally the current node is saved as the one to reset on the next
     * call.
     */
    private static void keyWordSearchSetColor(TreeView treeView, IFormView iFormView, TreeNode treeNode, IPageCache pageCache,
            String searchIndexCacheKey, int indexCache, String searchKeySetColorCacheKey) {
        treeNode.setColor("#ff0000");
        treeView.updateNode(treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        // The position is advanced before the remaining updates, so the next search call moves on
        // to the following match.
        indexCache++;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));

        // 去除上一个高亮的节点
        String preTreeNodeStr = pageCache.get(searchKeySetColorCacheKey);
        if (!SWCStringUtils.isEmpty(preTreeNodeStr)) {
            TreeNode preTreeNode = SerializationUtils.fromJsonString(preTreeNodeStr, TreeNode.class);
            preTreeNode.setColor("");
            treeView.updateNode(preTreeNode);
        }

        // 当前选中节点
        TreeView tree = (TreeView)iFormView.getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();

        // 所有的节点集合
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String allTreeNodeStr = swcPageCache.get("tree", String.class);
        // The tree cache entry must hold a map from node id to node; a checked id missing from it
        // passes null to checkNode.
        Map<String, TreeNode> nodeMap = (Map)SerializationUtils.deSerializeFromBase64(allTreeNodeStr);
        checkedNodeIds.forEach(selectNodeId -> {
            TreeNode selectNode = nodeMap.get(selectNodeId);
            // 让原先已选中的节点再选中
            treeView.checkNode(selectNode);
        });
        // 设置当前高亮节点的信息
        pageCache.put(searchKeySetColorCacheKey, SerializationUtils.toJsonString(treeNode));
    }

    /**
     * Rebuilds the scheme tree from the scheme entry, one top-level node per row, with the row id
     * as node id and the scheme name as text. The caller's schemeNodes list is cleared and
     * refilled in place, so the caller sees the new nodes. An empty entry leaves both the tree and
     * the list unchanged; the view overload clears the tree in that case.
     */
    public static void buildLeftTree(List<TreeNode> schemeNodes, DynamicObjectCollection schemeEntryEntity, TreeView treeView) {
        if (!schemeEntryEntity.isEmpty()) {
            treeView.deleteAllNodes();
            if (!CollectionUtils.isEmpty(schemeNodes)) {
                schemeNodes.clear();
            }
            for (DynamicObject scheme : schemeEntryEntity) {
                // An empty parent id puts each scheme at the top level of the tree.
                TreeNode node = new TreeNode("", scheme.getString("id"), scheme.getString("schemename"));
                schemeNodes.add(node);
            }
            treeView.addNodes(schemeNodes);
        }
    }

    /**
     * Appends one entry row for each scheme selected in the tree that the entry does not already
     * hold. Existing scheme ids come from the first field listed for the entry in
     * entryMultiValueMap, and new rows get id and name written into its first two fields. Example:
     * rows hold schemes 10 and 20 and the tree has 20, 30 and 40 selected; two rows are created at
     * the old row count and filled with 30 and 40. Nothing is added when no new scheme is
     * selected.
     */
    public static void addShowColumn(IFormView view, TreeView tree, String entryentityname) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryentityname);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        // A copy of the tree's selected nodes, each a map carrying at least id and text.
        List<Map<String, Object>> resultNodesList = new ArrayList<>(selectedNodesList);
        int selectSize = resultNodesList.size();
        if (selectSize == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选中数据！", "CalSortColumnPlugin_3", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        int count = model.getEntryRowCount(entryentityname);
        Map<Long, String> schemeIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            Long schemeId = Long.valueOf(dynamicObject.getLong(entryMultiValueMap.get(entryentityname).get(0)));
            schemeIdMap.put(schemeId, "1");
        }
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            // Node ids are strings parsed as Long; a non-numeric id throws NumberFormatException.
            Long schemeId = Long.valueOf((String)selectedNodes.get("id"));
            if (!schemeIdMap.containsKey(schemeId)) {
                newSize++;
            }
        }
        if (newSize == 0) {
            return;
        }
        // All new rows are created in one batch at the end of the entry, and tag starts at the old
        // row count, which is the index of the first new row.
        model.batchCreateNewEntryRow(entryentityname, newSize);
        int tag = count;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            Long schemeId = Long.valueOf((String)selectedNodes.get("id"));
            String schemeName = (String)selectedNodes.get("text");
            if (!schemeIdMap.containsKey(schemeId)) {
                view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(0), schemeId, tag);
                view.getModel().setValue(entryMultiValueMap.get(entryentityname).get(1), schemeName, tag);
                tag++;
            }
        }
        view.sendFormAction(view);
    }

    /**
     * Unchecks the tree nodes whose ids equal the scheme ids held in the given rows, read from the
     * entry's first field in entryMultiValueMap. The rows themselves are not changed.
     */
    public static void removeShowColumn(TreeView tree, List<DynamicObject> entryEntityCollection, String entryEntityName) {
        List<String> schemeIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entryEntityCollection) {
            String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
            schemeIdList.add(schemeId);
        }
        tree.uncheckNodes(schemeIdList);
    }

    /**
     * Checks the tree node for each row's scheme id. Rows whose id has no node in treeNodeMap are
     * passed over, but a blank id ends the loop, so rows after it are not checked.
     */
    public static void showColumn(TreeView tree, List<DynamicObject> entryEntityCollection, Map<String, TreeNode> treeNodeMap,
            String entryEntityName) {
        for (DynamicObject dynamicObject : entryEntityCollection) {
            String schemeId = dynamicObject.getString(entryMultiValueMap.get(entryEntityName).get(0));
            if (StringUtils.isBlank(schemeId)) {
                return;
            }
            TreeNode node = treeNodeMap.get(schemeId);
            if (null != node) {
                tree.checkNode(node);
            }
        }
    }

    /**
     * Turns sharing off for the given templates and returns how many were already unshared. The
     * flag is changed on the queried rows and saved through the helper; rows with status C are
     * then also written as a new history version by shareOrUnshareApproveBillTpl. Example: three
     * ids, two shared and one not, gives two rows changed and a return of 1. Rows that were
     * already unshared are still passed to update and, in status C, versioned as well.
     */
    public static int setShareScheme(List<Long> pkIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // 批量单个业务操作
        QFilter filter = new QFilter("id", "in", pkIdList);
        DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme,status", new QFilter[] {filter });
        int notsharenum = 0;
        for (DynamicObject dynamicObject : needUpdateCalApvTplDy) {
            boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
            if (isShareScheme) {
                dynamicObject.set("issharescheme", Boolean.FALSE);
            } else {
                notsharenum++;
            }
        }
        helper.update(needUpdateCalApvTplDy);
        // 更新数据线
        List<DynamicObject> needUpdateCalApvTplNewDy = Arrays.stream(needUpdateCalApvTplDy)
                .filter(item -> "C".equals(item.getString("status"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needUpdateCalApvTplNewDy)) {
            shareOrUnshareApproveBillTpl(needUpdateCalApvTplNewDy.toArray(new DynamicObject[0]), helper);
        }
        return notsharenum;
    }

    /**
     * Reads id, number and share flag of the given templates; ids with no record are absent from
     * the returned array.
     */
    public static DynamicObject[] getApproveBillTplByPkIds(List<Long> pkIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // 批量单个业务操作
        QFilter filter = new QFilter("id", "in", pkIdList);
        return helper.query("id,number, issharescheme", new QFilter[] {filter });
    }

    /**
     * Turns sharing on for the given templates and returns how many were already shared. Only rows
     * switched from unshared also get modifytime set to now. As in setShareScheme, rows with
     * status C are versioned afterwards. Example: ids with flags true, false, false give a return
     * of 1 and two rows switched.
     */
    public static int setHasShareScheme(List<Long> pkIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // 批量单个业务操作
        QFilter filter = new QFilter("id", "in", pkIdList);
        DynamicObject[] needUpdateCalApvTplDy = helper.query("id, issharescheme,modifytime,status", new QFilter[] {filter });
        int sharenum = 0;
        for (DynamicObject dynamicObject : needUpdateCalApvTplDy) {
            boolean isShareScheme = dynamicObject.getBoolean("issharescheme");
            if (isShareScheme) {
                sharenum++;
            } else {
                dynamicObject.set("issharescheme", Boolean.TRUE);
                dynamicObject.set("modifytime", new Date());
            }
        }
        helper.update(needUpdateCalApvTplDy);
        // 更新数据线
        List<DynamicObject> needUpdateCalApvTplNewDy = Arrays.stream(needUpdateCalApvTplDy)
                .filter(item -> "C".equals(item.getString("status"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(needUpdateCalApvTplNewDy)) {
            shareOrUnshareApproveBillTpl(needUpdateCalApvTplNewDy.toArray(new DynamicObject[0]), helper);
        }
        return sharenum;
    }

    /**
     * Writes a new history version of each given template. It loads the current version of those
     * ids, copies each into an empty object without id and sourcevid, relinks the copy's rule
     * entries through assembleData and saves all copies at once as versions that take effect
     * immediately. It runs after the helper's update, so when both touch the same records the
     * loaded rows already carry the new share flag.
     */
    private static void shareOrUnshareApproveBillTpl(DynamicObject[] needUpdateCalApvTplDy, SWCDataServiceHelper helper) {
        List<Long> approveBillTplIds = new ArrayList<>(10);
        for (DynamicObject tplDy : needUpdateCalApvTplDy) {
            Long approveBillTplId = Long.valueOf(tplDy.getLong("id"));
            approveBillTplIds.add(approveBillTplId);
        }
        // 获取生效的数据
        QFilter approveBillTplFilter = new QFilter("id", "in", approveBillTplIds);
        BaseDataHisHelper.addHisCurrFilter(approveBillTplFilter);

        DynamicObject[] approveBillTplDyArr =
            helper.loadDynamicObjectArray("hsas_approvebilltpl", new QFilter[] {approveBillTplFilter });
        List<DynamicObject> newApproveBillTplDys = Lists.newArrayListWithExpectedSize(approveBillTplDyArr.length);

        for (DynamicObject approveBillTplDy : approveBillTplDyArr) {
            // 拷贝生效行记录数据
            // 业务主键拷贝
            Set<String> ignoreField = Sets.newHashSet();
            // Every field other than id and sourcevid is copied into the empty object.
            ignoreField.add("id");
            ignoreField.add("sourcevid");
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
            DynamicObject approveBillTplDyNew = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(approveBillTplDy, approveBillTplDyNew, ignoreField, true);
            // Rule rows in the copy are relinked by business id, so they point at the scheme
            // entries of the copy.
            assembleData(approveBillTplDyNew);
            newApproveBillTplDys.add(approveBillTplDyNew);
        }

        // 创建新的版本数据
        IHisModelController hisModelController = new HisModelController();
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber("hsas_approvebilltpl");
        hisVersionParamBo.setEffImmediately(true);
        hisVersionParamBo.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        hisVersionParamBo.setHisDyns(newApproveBillTplDys.toArray(new DynamicObject[0]));
        // All copies go to one noLineTimeHisVersionChange call carrying the entity number,
        // immediate effect and the NO_TIME_SAVE_VERSION operation set above.
        hisModelController.noLineTimeHisVersionChange(hisVersionParamBo);
    }

    /**
     * Builds modal open parameters for the operation result form with no title. The message is
     * passed as errorMsg inside a centred HTML div, with hasMore false and a null failList; the
     * message is inserted into the markup as it is.
     */
    public static FormShowParameter getOperationResultParameter(String message) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsbp_operationresult");
        parameters.setShowTitle(false);
        StringBuilder buf = new StringBuilder();
        // 操作提示信息
        buf.append(
            "<div style='overflow:auto;text-align:center;margin-top: 40px;word-wrap:break-word;word-break:break-all;width:100%;font-size:16px'>");
        buf.append(message).append("<br/>");

        parameters.setCustomParam("hasMore", Boolean.valueOf(false));
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());

        // 失败提醒列表
        parameters.setCustomParam("failList", null);
        return parameters;
    }

    /**
     * Reorders the selected rows of an entry with CalSchemeViewHelper.moveIndexUp, then rewrites
     * the entry in the returned index order through setColumnInfo. Selections are sorted first, so
     * element 0 is the lowest selected row. No selection, or a selection that includes the first
     * row, shows a tip and changes nothing.
     */
    public static void moveEntryTop(IFormView view, DynamicObjectCollection entryEntity, String entryName) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        int[] rowIndexArr = (proxy.getEntryState(entryName)).getSelectedRows();
        CalSchemeViewHelper helper = new CalSchemeViewHelper();
        Arrays.sort(rowIndexArr);
        int[] sortSelectedRows = rowIndexArr.clone();
        if (null == sortSelectedRows || 0 == sortSelectedRows.length) {
            view.showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // After sorting, the first element is the smallest selected index, so any selection
        // containing row 0 is refused.
        if (sortSelectedRows[0] == 0) {
            view.showTipNotification(
                ResManager.loadKDString("选中行包含首行，无法置顶。", "CalApproveBillTplTips_28", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        int rowCount = view.getModel().getEntryRowCount(entryName);
        int[] upIndexArr = helper.moveIndexUp(sortSelectedRows, rowCount);
        setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, upIndexArr);
    }

    /**
     * Counterpart of moveEntryTop that uses moveIndexDown. Only the smallest selected index is
     * tested against the last row, so the refusal applies when that smallest index is the last
     * row.
     */
    public static void moveEntryDown(IFormView view, DynamicObjectCollection entryEntity, String entryName) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        int[] rowIndexArr = (proxy.getEntryState(entryName)).getSelectedRows();
        CalSchemeViewHelper helper = new CalSchemeViewHelper();
        Arrays.sort(rowIndexArr);
        int[] sortSelectedRows = rowIndexArr.clone();
        if (null == sortSelectedRows || 0 == sortSelectedRows.length) {
            view.showTipNotification(
                ResManager.loadKDString("请选中一行再进行操作。", "CalApproveBillTplTips_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (sortSelectedRows[0] + 1 == entryEntity.size()) {
            view.showTipNotification(
                ResManager.loadKDString("选中行包含末行，无法置底。", "CalApproveBillTplTips_29", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        int rowCount = view.getModel().getEntryRowCount(entryName);
        int[] downIndexArr = helper.moveIndexDown(sortSelectedRows, rowCount);
        setColumnInfo(view.getFormShowParameter().getFormId(), entryEntity, entryName, downIndexArr);
    }

    /**
     * Rearranges an entry's scheme fields into a new row order. indexArr lists, for each target
     * position, which current row supplies its values. The values are gathered into a scratch
     * collection on a fresh empty object of entity tplName, then written back row by row. Example:
     * rows A, B, C with indexArr 1, 0, 2 end as B, A, C. Only the fields listed for entryName in
     * entryMultiValueMap move; other columns stay where they are. The write-back expects one index
     * per row.
     */
    public static void setColumnInfo(String tplName, DynamicObjectCollection entryEntity, String entryName, int[] indexArr) {
        // 交换排序号
        SWCDataServiceHelper approveBillTplHelper = new SWCDataServiceHelper(tplName);
        DynamicObject approveBillTplDy = approveBillTplHelper.generateEmptyDynamicObject();
        // The scratch collection starts empty, so each new row's seq is its position plus one.
        DynamicObjectCollection approveBillTplEntryDys = approveBillTplDy.getDynamicObjectCollection(entryName);
        for (int i = 0; i < indexArr.length; i++) {
            DynamicObject approveBillTplEntryDy = entryEntity.get(indexArr[i]);
            DynamicObject calEntryDynamicObject = approveBillTplHelper.generateEmptyEntryDynamicObject(entryName);
            calEntryDynamicObject.set("seq", Integer.valueOf(approveBillTplEntryDys.size() + 1));
            approveBillTplEntryDy.get("seq");
            calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(0),
                approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(0)));
            calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(1),
                approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(1)));
            // Only the default rule list has a third field, the scheme business id, so only that
            // entry moves it as well.
            if (entryMultiValueMap.get(entryName).size() == 3) {
                calEntryDynamicObject.set(entryMultiValueMap.get(entryName).get(2),
                    approveBillTplEntryDy.get(entryMultiValueMap.get(entryName).get(2)));
            }

            approveBillTplEntryDys.add(calEntryDynamicObject);
        }
        // Values are copied back into the existing row objects, so the model keeps the same rows
        // with new values.
        for (int i = 0; i < entryEntity.size(); i++) {
            entryEntity.get(i).set(entryMultiValueMap.get(entryName).get(0),
                approveBillTplEntryDys.get(i).get(entryMultiValueMap.get(entryName).get(0)));
            entryEntity.get(i).set(entryMultiValueMap.get(entryName).get(1),
                approveBillTplEntryDys.get(i).get(entryMultiValueMap.get(entryName).get(1)));
            if (entryMultiValueMap.get(entryName).size() == 3) {
                entryEntity.get(i).set(entryMultiValueMap.get(entryName).get(2),
                    approveBillTplEntryDys.get(i).get(entryMultiValueMap.get(entryName).get(2)));
            }
        }
    }

    /**
     * Builds the preview card panel, one card with sample values for each enabled row in entry
     * order, then pushes the panel's control metadata to the view. Every row's isenable must be
     * non-null, because equals is called on it.
     */
    public static void setPreviewText(IFormView view, DynamicObjectCollection entityCollection) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexpanelap_text");
        int index = 0;
        int size = 0;
        for (DynamicObject entity : entityCollection) {
            if (entity.get("isenable").equals(Boolean.TRUE)) {
                cretePreviewTextFlexPanel(view, panelAp, index++, entity.getString("displayname"), entity.getString("fieldtype"),
                    entity.getString("valuetype"), null, null, null, "preview", HRDynamicObjectUtils.convertDynamicObjectToMap(entity));
                size++;
            }
        }
        // 如果不能刚好分配到4列，则补空白位
        int modFour = size % ONE_LINE;
        // Pads the last line with blank 23%-wide panels. Example: 5 enabled rows give 5 % 4 = 1,
        // so 3 blanks are added; 8 rows need no padding.
        if (modFour != 0) {
            int addItemNum = ONE_LINE - modFour;
            for (int i = 0; i < addItemNum; i++) {
                FlexPanelAp blankPanelAp = new FlexPanelAp();
                blankPanelAp.setKey("flexpanelap_blank" + i);
                blankPanelAp.setWidth(new LocaleString("23%"));
                panelAp.getItems().add(blankPanelAp);
            }
        }
        view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
    }

    /**
     * 按核算任务数据汇总并显示审批单概览
     *
     * @param calPersonColList 计薪人员去重的字段
     */
    public static void setOverViewText(IFormView view, DynamicObjectCollection entityCollection, Map<Long, DataSet> taskdDataMap,
            Map<Long, Map<String, String>> selectFieldMap, Map<Long, DynamicObject[]> tasklPersonMap,
            LinkedHashSet<String> calPersonColList, List<Long> calPersonIds) {
        // For each enabled overview row, computes one value per payroll task from that task's
        // DataSet, combines the tasks and adds a card with the result. Value type 1 is a number, 2
        // a sum and 3 an average over persons. A selected field found in calPersonColList is
        // instead a distinct count of persons. The currency sign and amount precision come from
        // one task's payroll group and apply to every card.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey("flexpanelap_text");
        int index = 0;
        // After this loop calTaskId holds the last key of the map, and its currency is used for
        // all tasks.
        Long calTaskId = 0L;
        for (Map.Entry<Long, DataSet> entry : taskdDataMap.entrySet()) {
            calTaskId = entry.getKey();
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = taskHelper.queryOne(
            "id,payrollgroupv.currency,payrollgroupv.currency.sign,payrollgroupv.currency.amtprecision", new QFilter[] {taskFilter });
        String currencySign = calTaskDy.getString("payrollgroupv.currency.sign");
        Integer amtPrecision = Integer.valueOf(calTaskDy.getInt("payrollgroupv.currency.amtprecision"));
        String currencyStr = SerializationUtils.serializeToBase64(calTaskDy.getDynamicObject("payrollgroupv.currency"));
        // 将核算币别存缓存
        view.getPageCache().put("calcurrency", currencyStr);
        Set<String> fieldSet = new HashSet<>(16);
        List<Long> salaryItems = new ArrayList<>(10);
        Map<String, Integer> scaleMap = new HashMap<>(16);
        // Collects every column name across all task DataSets, plus the salary item ids embedded
        // in names that contain item_. Example: sys_item_1001_2 splits on item_ into sys_ and
        // 1001_2, and the piece before the next underscore gives item 1001.
        for (Map.Entry<Long, DataSet> entry : taskdDataMap.entrySet()) {
            RowMeta rowMeta = entry.getValue().getRowMeta();
            Field[] fields = rowMeta.getFields();
            for (Field field : fields) {
                String name = field.getName();
                fieldSet.add(name);
                String[] itemArr = name.split("item_");
                // 获取薪资项目ID
                if (itemArr.length > 1) {
                    String[] itemArrSplit = itemArr[1].split("_");
                    salaryItems.add(Long.valueOf(itemArrSplit[0]));
                }
            }
        }
        logger.info("setOverViewText fieldSet: " + JSON.toJSONString(fieldSet));
        // Loads each salary item's decimal scale, keyed by the id as a string, for rounding values
        // of that item.
        if (!CollectionUtils.isEmpty(salaryItems)) {
            SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
            QFilter salaryItemFilter = new QFilter("id", "in", salaryItems);
            DynamicObject[] salaryItemDyArr = salaryItemHelper.query("id, dataprecision.scale", new QFilter[] {salaryItemFilter });
            if (null != salaryItemDyArr && salaryItemDyArr.length > 0) {
                for (DynamicObject salaryItemDy : salaryItemDyArr) {
                    // 薪资项目精度
                    scaleMap.put(salaryItemDy.getString("id"), Integer.valueOf(salaryItemDy.getInt("dataprecision.scale")));
                }
            }
        }
        // A missing currency sign falls back to a fixed symbol.
        if (null == currencySign) {
            currencySign = "\uffe5";
        }
        for (DynamicObject entity : entityCollection) {
            if (entity.get("isenable").equals(Boolean.TRUE)) {
                boolean isPersonNum = false;
                String personFiled = null;
                String fieldType = entity.getString("fieldtype");
                String valueType = entity.getString("valuetype");

                // Holds the formatted value per task id; a task whose value stays null is left out
                // when totals are added.
                Map<Long, String> reslutMap = new HashMap<>(taskdDataMap.size());
                // Default scale 2, replaced by the salary item's scale when the selected field
                // names an item with a known scale. A replaced scale carries over to later tasks
                // of the same row.
                Integer scale = Integer.valueOf(2);
                for (Map.Entry<Long, DataSet> taskDataEntry : taskdDataMap.entrySet()) {
                    // Reads a copy, so the DataSet held in the map stays available for the next
                    // overview row.
                    DataSet data = taskDataEntry.getValue().copy();
                    String num = null;
                    // selectFieldMap must have an entry for the task id. The display name then
                    // picks the column to read, and a name that is absent leaves selectField null.
                    String selectField = selectFieldMap.get(taskDataEntry.getKey()).get(entity.getString("displayname"));
                    logger.info("setOverViewText selectFieldMap: " + JSON.toJSONString(selectFieldMap) + ", selectField: "
                            + JSON.toJSONString(selectField));
                    // 获取薪资项目ID
                    String[] items = null == selectField ? new String[0] : selectField.split("item_");
                    // 取薪资项目精度
                    if (items.length > 1) {
                        // Index 1 is the part after the first item_; its first
                        // underscore-separated piece is the salary item id, as in the column scan
                        // above.
                        int one = getOne();
                        String[] itemsArray = items[one].split("_");
                        scale = scaleMap.get(itemsArray[0]) == null ? scale : scaleMap.get(itemsArray[0]);
                    }
                    // An empty task gives zero, formatted as 0 for type 1 and with the item scale
                    // or amount precision for types 2 and 3, unless the field is a person column.
                    if (data.isEmpty() && !calPersonColList.contains(selectField)) {
                        if (StringUtils.equals(valueType, "1")) {
                            num = ZERO;
                        } else if (StringUtils.equals(valueType, "2") || StringUtils.equals(valueType, "3")) {
                            num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                        }
                    }
                    // 计薪人员
                    else if (calPersonColList.contains(selectField)) {
                        // The person count waits until every task's persons are gathered; any task
                        // reaching here marks the whole row as a person count.
                        isPersonNum = true;
                        personFiled = selectField;
                    } else {
                        // num is reassigned on every row, so the value kept is the one from the
                        // last row read.
                        for (Row row : data) {
                            if (StringUtils.equals(valueType, "1")) {
                                // 数字类型：直接取所选字段的值
                                if (null == selectField || selectField.contains("null") || !fieldSet.contains(selectField)
                                        || null == row.getLong(selectField)) {
                                    // Type 1 falls back to 0 when the field is unset, contains
                                    // null, is no task's column or holds no value.
                                    num = ZERO;
                                } else {
                                    num = String.valueOf(row.getLong(selectField));
                                }
                            } else if (StringUtils.equals(valueType, "2") || StringUtils.equals(valueType, "3")) {
                                // 合计或平均值类型：数据来源为1时取系统字段的值，否则取所选字段的值
                                if (null == selectField || selectField.contains("null")) {
                                    num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                } else {
                                    // Data source 1 reads the system column, named sys_ plus the
                                    // selected field.
                                    String field = "sys_" + selectField;
                                    if (StringUtils.equals(entity.getString("datasource"), "1")) {
                                        if (!fieldSet.contains(field) || null == row.getBigDecimal(field)) {
                                            num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                        } else {
                                            num = formatNum(row.getBigDecimal(field), fieldType, scale, amtPrecision);
                                        }
                                    }
                                    // 薪资项目取值
                                    else {
                                        if (!fieldSet.contains(selectField)) {
                                            num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                        } else {
                                            if (null == row.getBigDecimal(selectField)) {
                                                num = formatNum(BIG_DECIMAL_ZERO, fieldType, scale, amtPrecision);
                                            } else {
                                                num = formatNum(row.getBigDecimal(selectField), fieldType, scale, amtPrecision);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Stores the last value computed for this task, which is null when the value
                    // type matches none of the branches.
                    reslutMap.put(taskDataEntry.getKey(), num);
                }
                // 计算总金额（数字 或 金额）
                BigDecimal totalValue = BigDecimal.ZERO;
                // Persons are gathered from every task in the result map; tasklPersonMap must have
                // an entry for each, since its value goes straight into Arrays.asList.
                List<DynamicObject> allPersons = new ArrayList<>();
                for (Map.Entry<Long, String> entry : reslutMap.entrySet()) {
                    String value = entry.getValue();
                    if (SWCStringUtils.isNotEmpty(value)) {
                        // Each stored value is a decimal string produced by BigDecimal, so it
                        // parses back for the total.
                        BigDecimal taskValue = new BigDecimal(value);
                        totalValue = totalValue.add(taskValue);
                    }
                    allPersons.addAll(Arrays.asList(tasklPersonMap.get(entry.getKey())));
                }
                String data = null;
                // 如果是计薪人员
                if (isPersonNum) {
                    // Counts distinct values of the person column across all gathered persons.
                    data = setPersonNum(allPersons, personFiled);
                } else {
                    switch (valueType) {
                        case "1":
                        case "2":
                            // Numbers and sums are the task total, rounded half up to the amount
                            // precision for amount fields and to the item scale otherwise.
                            data = formatNum(totalValue, fieldType, scale, amtPrecision);
                            break;
                        case "3":
                            // 平均值
                            if (allPersons.size() == 0) {
                                data = BigDecimal.ZERO.toString();
                            } else {
                                if (StringUtils.equals(fieldType, "amount")) {
                                    data = totalValue.divide(new BigDecimal(allPersons.size()), amtPrecision.intValue(), 4).toString();
                                } else {
                                    data = totalValue.divide(new BigDecimal(allPersons.size()), scale.intValue(), 4).toString();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Cards are keyed by a running index, so each gets its own panel and label keys.
                cretePreviewTextFlexPanel(view, panelAp, index++, entity.getString("displayname"), fieldType, valueType, currencySign,
                    data, calPersonIds, "hsas_approvebill", HRDynamicObjectUtils.convertDynamicObjectToMap(entity));
            }
        }
        view.updateView("overviewshow");
        // The card panel is pushed once more after all cards, following the refresh of the
        // overviewshow control.
        view.updateControlMetadata(panelAp.getKey(), panelAp.createControl());
    }

    /**
     * Counts distinct values of selectField over the persons using equals. Example: values A, B, A
     * give 2; a person whose field is null counts as one more distinct value.
     */
    private static String setPersonNum(List<DynamicObject> calPersonData, String selectField) {
        long num =
            calPersonData.stream().map(calPerson -> calPerson.get(selectField)).distinct().count();
        return String.valueOf(num);
    }

    /**
     * Rounds half up (BigDecimal rounding mode 4) and returns toString. Amount fields use the
     * currency's amount precision; every other type uses the salary item scale. Example: 12.345 at
     * precision 2 gives 12.35.
     */
    private static String formatNum(BigDecimal num, String fieldType, Integer scale, Integer amtPrecision) {
        if (StringUtils.equals(fieldType, "amount")) {
            return num.setScale(amtPrecision.intValue(), 4).toString();
        }
        return num.setScale(scale.intValue(), 4).toString();
    }

    /**
     * Appends one overview card to flexPanelAp: a grey caption with the name, and a bold value
     * label with a hover tip showing the same text. It then pushes the whole panel's metadata to
     * the view. selectValue is the value type: 1 is a number, 2 or 3 an amount or decimal, null
     * adds nothing, and any other value is filled by the overview extension service. With type
     * preview, fixed sample values are shown instead of num.
     */
    public static void cretePreviewTextFlexPanel(IFormView view, FlexPanelAp flexPanelAp, int index, String name, String dataType,
            String selectValue, String currencySign, String num, List<Long> calPersonIds, String type,
            Map<String, Object> overViewEntry) {
        if (null == selectValue) {
            return;
        }
        int textSize = 16;
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setGrow(0);
        // Keys carry the index, so the caller must pass a different index for each card.
        panelAp.setKey("flexpanelap_text" + index);
        panelAp.setDirection("column");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("18px");
        style.setMargin(margin);
        panelAp.setStyle(style);
        panelAp.setWidth(new LocaleString("200px"));
        LabelAp labelAp = new LabelAp();
        labelAp.setName(new LocaleString(
            String.format(ResManager.loadKDString("%s", "ApproveSettingPlugin_5", "swc-hsas-business", new Object[0]), new Object[] {name })));
        labelAp.setFontSize(14);
        labelAp.setKey("label_description" + index);
        labelAp.setForeColor("#666666");
        panelAp.getItems().add(labelAp);
        labelAp = new LabelAp();
        labelAp.setKey("label_description_num" + String.valueOf(index));
        labelAp.setForeColor("#212121");
        labelAp.setFontSize(textSize);
        labelAp.setFontWeight("700");
        labelAp.setLineHeight("24px");
        labelAp.setHeight(new LocaleString("24px"));
        Tips ctlTips = new Tips();
        ctlTips.setType("text");
        ctlTips.setTriggerType("hover");
        ctlTips.setShowIcon(false);
        ctlTips.setPlace("bottom");
        labelAp.setCtlTips(ctlTips);
        // Real values for types 1 to 3 pass through BankOfferHelper.fmtMicrometer before display.
        if (selectValue.equals("1")) {
            if (SWCStringUtils.equals(type, "preview")) {
                labelAp.setName(new LocaleString("8,888"));
                ctlTips.setContent(new LocaleString("8,888"));
            } else {
                num = BankOfferHelper.fmtMicrometer(num);
                labelAp.setName(new LocaleString(MessageFormat.format("{0}", new Object[] {num })));
                ctlTips.setContent(new LocaleString(MessageFormat.format("{0}", new Object[] {num })));
            }
        } else if (selectValue.equals("2") || selectValue.equals("3")) {
            if (dataType.equals("amount")) {
                if (SWCStringUtils.equals(type, "preview")) {
                    labelAp.setName(new LocaleString("\uffe588,888.88"));
                    ctlTips.setContent(new LocaleString("\uffe588,888.88"));
                } else {
                    num = BankOfferHelper.fmtMicrometer(num);
                    // Amounts are prefixed with the currency sign passed in.
                    labelAp.setName(new LocaleString(currencySign + num));
                    ctlTips.setContent(new LocaleString(currencySign + num));
                }
            } else {
                if (SWCStringUtils.equals(type, "preview")) {
                    labelAp.setName(new LocaleString("8,888.88"));
                    ctlTips.setContent(new LocaleString("8,888.88"));
                } else {
                    num = BankOfferHelper.fmtMicrometer(num);
                    labelAp.setName(new LocaleString(num));
                    ctlTips.setContent(new LocaleString(num));
                }
            }
        } else {
            // Other value types build an event from the card type, the person ids and the row's
            // fields, and show whatever value the extension service sets on it.
            ApproveOverViewDealEvent approveOverViewDealEvent = new ApproveOverViewDealEvent(type, calPersonIds, "", overViewEntry);
            dealOverViewValue(approveOverViewDealEvent);
            labelAp.setName(new LocaleString(approveOverViewDealEvent.getValue()));
            ctlTips.setContent(new LocaleString(approveOverViewDealEvent.getValue()));
        }
        panelAp.getItems().add(labelAp);
        flexPanelAp.getItems().add(panelAp);
        // The outer panel is pushed after every card, so the view shows the cards built so far.
        view.updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    /**
     * 调用扩展服务处理概览显示值
     *
     * @param approveOverViewDealEvent 概览处理事件
     */
    private static void dealOverViewValue(ApproveOverViewDealEvent approveOverViewDealEvent) {
        // Creates a plugin proxy with DefaultApproveOverViewDealExtService as the default
        // implementation for the dealOverViewValue extension point and calls the service through
        // callReplaceIfPresent. The caller reads the result from the event afterwards, not from a
        // return value.
        HRPluginProxy<IApproveOverViewDealExtService> hrPluginProxy = HRPlugInProxyFactory
            .create(new DefaultApproveOverViewDealExtService(), IApproveOverViewDealExtService.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.approve.IApproveOverViewDealExtService#dealOverViewValue", null);
        hrPluginProxy.callReplaceIfPresent(service -> {
            service.dealOverViewValue(approveOverViewDealEvent);
            return null;
        });
        logger.info("IApproveOverViewDealExtService end event");
    }

    /**
     * Returns the constant 1, used as the array index of the part after item_.
     */
    private static int getOne() {
        return 1;
    }

    /**
     * Builds the selectable overview fields for an org. Each salary item maps its display name to
     * storage type, then -item_, then its id, with text as the storage type when that is null.
     * Fixed text-other_ keys for person and salary file fields follow. Example: an item with id
     * 1001 and storage type amount maps to amount-item_1001. Names are map keys, so a later entry
     * with the same name replaces an earlier one, including the fixed entries added last.
     */
    public static Map<String, String> setFieldMap(Long orgId) {
        // 下拉框 可以选择的 为业务的列
        Map<String, String> fieldMap = new HashMap<>(16);
        // try-with-resources closes the salary item DataSet after reading.
        try (DataSet salaryItem = ApproveSettingService.getSalaryItem(orgId)) {
            for (Row row : salaryItem) {
                if (null == row.getString("datatype.storagetype")) {
                    fieldMap.put(row.getString("name"), "text-item_" + row.getString("id"));
                } else {
                    fieldMap.put(row.getString("name"), row.getString("datatype.storagetype") + "-item_" + row.getString("id"));
                }
            }
        }
        // 工号
        fieldMap.put(ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business", new Object[0]),
            "text-other_salaryfile.employee.empnumber");
        // 姓名
        fieldMap.put(ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business", new Object[0]),
            "text-other_personhrv.name");
        // 国籍
        fieldMap.put(ResManager.loadKDString("国籍", "CalApproveBillTpl_2", "swc-hsas-business", new Object[0]),
            "text-other_personalinfov.nationality.name");
        // 档案编号
        fieldMap.put(ResManager.loadKDString("档案编号", "CalApproveBillTpl_3", "swc-hsas-business", new Object[0]),
            "text-other_salaryfilev.number");
        // 支付主体
        fieldMap.put(ResManager.loadKDString("支付主体", "CalApproveBillTpl_4", "swc-hsas-business", new Object[0]),
            "text-other_salaryfilev.paysubject.name");
        // 发薪状态
        fieldMap.put(ResManager.loadKDString("发薪状态", "CalApproveBillTpl_5", "swc-hsas-business", new Object[0]),
            "text-other_salaryfilev.paystatus");
        // 代管员工
        fieldMap.put(ResManager.loadKDString("代管员工", "CalApproveBillTpl_6", "swc-hsas-business", new Object[0]),
            "text-other_salaryfilev.isescrowstaff");
        return fieldMap;
    }

    /**
     * Asks before an unfinished template is closed. The confirm answer returns to the plugin under
     * callback id continue_close; Cancel is captioned as returning to edit and Yes as exiting
     * directly.
     */
    public static void showChangeForm(IFormView view, IFormPlugin plugin) {
        // 监听确认回调
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", plugin);
        // 自定义确认框按钮名称
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("返回编辑", "CalApproveBillTplHelpTips_1", "swc-hsas-business", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("直接退出", "CalApproveBillTplHelpTips_2", "swc-hsas-business", new Object[0]));
        // 消息框选项
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // 消息框message内容及回调函数
        String msg = ResManager.loadKDString(
            "检测到您尚未维护完成审批单模板信息，是否直接退出？\r\n若直接退出，将视为放弃本次新增。", "CalApproveBillTplHelpTips_0", "swc-hsas-business",
            new Object[0]);
        // The loaded text may hold backslash-r and backslash-n as literal characters; the regex
        // turns each such pair into a real line break.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
    }

    /**
     * Wizard step 1 shows only the first page and hides the other pages, the view setting panel
     * and the summary panel.
     */
    public static void showPageOne(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[] {"pageone"});
        view.setVisible(Boolean.FALSE, new String[] {"pagetwo", "pagethree", "pagefour", "viewsetflex", "abstractflex" });
    }

    /**
     * Step 2 shows the second page and the hidden-preview panel, and hides the other pages, the
     * shown-preview panel and the view setting panel.
     */
    public static void showPageTwo(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[] {"pagetwo", "flexpanelap_hidden" });
        view.setVisible(Boolean.FALSE, new String[] {"pageone", "pagethree", "pagefour", "flexpanelap_show", "viewsetflex" });
    }

    /**
     * Step 3 shows the third page with the view setting panel and hides the rule title.
     */
    public static void showPageThree(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[] {"pageone", "pagetwo", "pagefour", "ruletitle" });
        view.setVisible(Boolean.TRUE, new String[] {"pagethree", "viewsetflex" });
    }

    /**
     * Step 4 shows the fourth page alone among the pages; other controls keep their visibility.
     */
    public static void showPageFour(IFormView view) {
        view.setVisible(Boolean.FALSE, new String[] {"pageone", "pagetwo", "pagethree" });
        view.setVisible(Boolean.TRUE, new String[] {"pagefour" });
    }

    /**
     * Prepares a saved template for viewing. It fills each scheme row's display names, rebuilds
     * the scheme tree with the default rule schemes checked, fills the special rules' readable
     * columns and shows all pages. For reference type 3, the comma-separated approvepaydetail keys
     * become localized names, and keys not in getPayDetailFieldMap are dropped. Example:
     * payamount,xyz becomes the caption of payamount alone. Other types take the name of the
     * referenced report scheme; rows without one are left as they are.
     */
    public static void showDetail(IFormView view, List<TreeNode> schemeNodes) {
        showHiddenPreview(view);
        // 根据查看明细的单据信息显示引用报表列 左树
        DynamicObjectCollection schemeDyCollection = view.getModel().getEntryEntity("schemeentryentity");
        for (DynamicObject schemeDy : schemeDyCollection) {
            // 引用类型的名称多语言，需要转换
            String referReportName = ApproveBillTplEnum.getDesc(schemeDy.getString("referreport"));
            schemeDy.set("referreportname", referReportName);
            if (StringUtils.equals("3", schemeDy.getString("referreport"))) {
                String approvePayDetail = schemeDy.getString("approvepaydetail");
                if (approvePayDetail != null) {
                    String[] payDetailArr = approvePayDetail.split(",");
                    StringJoiner payDetailStr = new StringJoiner(",");
                    for (String payDetail : payDetailArr) {
                        // getPayDetailFieldMap builds a new map on each call, so it runs once per
                        // key here.
                        String fieldName = getPayDetailFieldMap().get(payDetail);
                        if (StringUtils.isNotEmpty(fieldName)) {
                            payDetailStr.add(fieldName);
                        }
                    }
                    schemeDy.set("reportschemename", payDetailStr.toString());
                }
            } else {
                DynamicObject reportSchemeDy = schemeDy.getDynamicObject("reportscheme");
                if (null == reportSchemeDy) {
                    continue;
                }
                String reportSchemeName = reportSchemeDy.getString("name");
                schemeDy.set("reportschemename", reportSchemeName);
            }
        }
        buildLeftTree(view, schemeNodes);
        // 根据查看明细的单据信息显示特殊规则分录 右分录
        DynamicObjectCollection specialDyCollection = view.getModel().getEntryEntity("specialentryentity");
        initSpecialEntity(view, specialDyCollection);
        showAllPage(view);
    }

    /**
     * The hidden-preview panel is shown only until showAllPage has set isShowPreviewTab to true;
     * the shown-preview panel is hidden either way.
     */
    public static void showHiddenPreview(IFormView view) {
        // 尚未显示全部页面时，显示隐藏预览的面板
        String isShowPreviewTab = view.getPageCache().get("isShowPreviewTab");
        if (!StringUtils.equals(isShowPreviewTab, "true")) {
            view.setVisible(Boolean.TRUE, new String[] {"flexpanelap_hidden"});
        }
        view.setVisible(Boolean.FALSE, new String[] {"flexpanelap_show"});
    }

    /**
     * Shows every page, then the main toolbar and creator fields, hiding the template assistant
     * and the summary panel.
     */
    public static void showEditView(IFormView view) {
        // 显示所有的分录
        showAllPage(view);
        showEditToolbar(view);
    }

    /**
     * Leaves wizard mode. All four pages and the shown-preview panel become visible; the wizard
     * and both preview toggles are hidden; the first, second and view setting panels become
     * collapsible and expanded. The page cache flag isShowPreviewTab is set to true for
     * showHiddenPreview to read.
     */
    public static void showAllPage(IFormView view) {
        // 显示所有界面：
        view.setVisible(Boolean.TRUE, new String[] {"pageone", "pagetwo", "pagethree", "pagefour"});
        view.setVisible(Boolean.TRUE, new String[] {"preview_show"});
        view.getPageCache().put("isShowPreviewTab", "true");
        view.setVisible(Boolean.FALSE, new String[] {"wizardap"});
        view.setVisible(Boolean.FALSE, new String[] {"flexpanelap_hidden"});
        view.setVisible(Boolean.FALSE, new String[] {"flexpanelap_show"});
        // 导航描述，方案基本信息分录的描述，还有定调薪规则描述
        view.setVisible(Boolean.TRUE, new String[] {"carddesc"});
        view.setVisible(Boolean.TRUE, new String[] {"ruletitle"});

        Container pageOnePanel = (Container)view.getControl("pageone");
        pageOnePanel.setCollapseable(true);
        pageOnePanel.setCollapse(false);
        Container pageTwoPanel = (Container)view.getControl("pagetwo");
        pageTwoPanel.setCollapseable(true);
        pageTwoPanel.setCollapse(false);
        Container viewSetPanel = (Container)view.getControl("viewsetflex");
        viewSetPanel.setCollapseable(true);
        viewSetPanel.setCollapse(false);
        view.updateView("pageone");
        view.updateView("pagetwo");
        view.updateView("viewsetflex");
    }

    /**
     * Shows the main toolbar with creator and create time, and hides the template assistant and
     * the summary panel.
     */
    public static void showEditToolbar(IFormView view) {
        // 编辑按钮
        String entityId = view.getEntityId();
        if (StringUtils.equals(entityId, "hsas_approvebilltpl")) {
            view.setVisible(Boolean.TRUE, new String[] {"tbmain"});
        }
        view.setVisible(Boolean.TRUE, new String[] {"tbmain", "creator", "createtime"});
        // 隐藏单据助手
        view.setVisible(Boolean.FALSE, new String[] {"tpassistant"});
        view.setVisible(Boolean.FALSE, new String[] {"abstractflex"});
    }

    /**
     * Fills the summary labels from the data entity and toggles the enable and disable labels and
     * buttons. An enable value of 1 shows the enabled label and the disable button. A value of 10
     * hides both status labels and leaves the buttons as they are. Any other value shows the
     * disabled label and the enable button. createtime must be set, since it is formatted as
     * yyyy-MM-dd.
     */
    public static void showAbstractFlex(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[] {"abstractflex"});
        view.getModel().setValue("lab_name", view.getModel().getDataEntity().getString("name"));
        view.getModel().setValue("lab_number", view.getModel().getDataEntity().getString("number"));
        Date createTime = view.getModel().getDataEntity().getDate("createtime");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        view.getModel().setValue("lab_createtime", format.format(createTime));
        // 控制启用禁用按钮
        if ("1".equals(view.getModel().getDataEntity().getString("enable"))) {
            view.setVisible(Boolean.TRUE, new String[] {"lab_enable", "disableap"});
            view.setVisible(Boolean.FALSE, new String[] {"lab_disable", "enableap"});
        } else if ("10".equals(view.getModel().getDataEntity().getString("enable"))) {
            view.setVisible(Boolean.FALSE, new String[] {"lab_enable", "lab_disable"});
        } else {
            view.setVisible(Boolean.TRUE, new String[] {"lab_disable", "enableap"});
            view.setVisible(Boolean.FALSE, new String[] {"lab_enable", "disableap"});
        }
        // 是否共享方案
        if (view.getModel().getDataEntity().getBoolean("issharescheme")) {
            view.setVisible(Boolean.TRUE, new String[] {"lab_share"});
        } else {
            view.setVisible(Boolean.FALSE, new String[] {"lab_share"});
        }
    }

    /**
     * Rebuilds the scheme tree from schemeentryentity and checks the nodes of schemes used by the
     * default rule entry. An empty scheme entry clears the tree but leaves schemeNodes as it was.
     */
    public static void buildLeftTree(IFormView view, List<TreeNode> schemeNodes) {
        TreeView treeView = (TreeView)view.getControl("schemetreeviewap");
        DynamicObjectCollection schemeEntryEntity = view.getModel().getEntryEntity("schemeentryentity");
        if (CollectionUtils.isEmpty(schemeEntryEntity)) {
            treeView.deleteAllNodes();
            return;
        }
        buildLeftTree(schemeNodes, schemeEntryEntity, treeView);
        DynamicObjectCollection defaultDyCollection = view.getModel().getEntryEntity("defaultruleentity");
        if (!CollectionUtils.isEmpty(defaultDyCollection)) {
            List<DynamicObject> defaultDyList = new ArrayList<>(defaultDyCollection);
            // Nodes are indexed by id; on a duplicate id the first node is kept.
            Map<String, TreeNode> treeNodeMap = schemeNodes.stream()
                    .collect(Collectors.toMap(TreeNode::getId, treeNode -> treeNode, (o1, o2) -> o1));
            showColumn(treeView, defaultDyList, treeNodeMap, "defaultruleentity");
        }
    }

    /**
     * Fills the readable columns of each special rule row. Approval scheme names are joined by a
     * full-width semicolon. Agent scheme names are joined the same way, or replaced by a caption
     * meaning same as approver when the agent entry is empty. The condition becomes text, and
     * executeseq is copied from seq. An empty collection does nothing; otherwise the special entry
     * view is refreshed.
     */
    public static void initSpecialEntity(IFormView view, DynamicObjectCollection specialDyCollection) {
        if (CollectionUtils.isEmpty(specialDyCollection)) {
            return;
        }
        for (DynamicObject specialDy : specialDyCollection) {
            StringJoiner approveScheme = new StringJoiner("；");
            StringJoiner agentScheme = new StringJoiner("；");
            // 循环循环同一单据体所有行
            DynamicObjectCollection apvEntryEntity = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            DynamicObjectCollection ageEntryEntity = specialDy.getDynamicObjectCollection("agentspecialruleentity");
            for (DynamicObject apvDy : apvEntryEntity) {
                approveScheme.add(apvDy.getString("apvspecialschename"));
            }
            String approveSchemeSet = approveScheme.toString();
            specialDy.set("approveschemeset", approveSchemeSet);
            String agentSchemeSet;
            // 非必填
            if (!CollectionUtils.isEmpty(ageEntryEntity)) {
                for (DynamicObject ageDy : ageEntryEntity) {
                    agentScheme.add(ageDy.getString("agespecialschename"));
                }
                agentSchemeSet = agentScheme.toString();
            }
            // 若代理人分录为空，则默认显示与审批人一致
            else {
                agentSchemeSet = ResManager.loadKDString("与审批人一致", "CalApproveBillTpl_23", "swc-hsas-business", new Object[0]);
            }
            specialDy.set("agentschemeset", agentSchemeSet);
            List<SimpleFilterRow> filterRow;
            String condition = specialDy.getString("condition");
            // 非必填
            if (StringUtils.isNotEmpty(condition)) {
                // The condition is stored as the JSON of a FilterCondition; an empty condition
                // gives an empty row list and so empty text.
                FilterCondition filterCondition =
                    SerializationUtils.fromJsonString(specialDy.getString("condition"), FilterCondition.class);
                filterRow = filterCondition.getFilterRow();
            } else {
                filterRow = new ArrayList<>(10);
            }
            specialDy.set("conditiontxt", getConditionTxt(filterRow, getApproveBillTplSpRuleMap()));
            specialDy.set("executeseq", Integer.valueOf(specialDy.getInt("seq")));
        }
        view.updateView("specialentryentity");
    }

    /**
     * Renders filter rows as text. Each row gives its left bracket, the field caption in square
     * brackets, the compare caption, the values joined by the enumeration comma in angle brackets
     * and the right bracket. The logic caption follows every row except the last. Rows whose field
     * or compare type has no caption are skipped. Example: a row with bracket (, caption Post,
     * values A and B and bracket ) gives " ( [Post] op <A、B> ) " followed by the logic caption.
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRow, Map<String, String> filedNameLangMap) {
        StringBuilder conditionTxt = new StringBuilder();

        for (int j = 0; j < filterRow.size(); j++) {
            SimpleFilterRow simpleFilterRow = filterRow.get(j);
            String filterName = filedNameLangMap.get(simpleFilterRow.getFieldName());
            String filterType = HSASCompareType.getCompareTypeMap().get(simpleFilterRow.getCompareType());
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            if (null != filterName && filterType != null) {
                String leftBracket = simpleFilterRow.getLeftBracket();
                if (HRStringUtils.isNotEmpty(leftBracket)) {
                    // 左括号和条件字段之间留一个空格
                    leftBracket = " " + leftBracket;
                }
                // 条件字段 + 条件运算符关系
                String preString = leftBracket + " [" + filterName + "] " + filterType;
                conditionTxt.append(preString);
                // <列值>
                StringBuilder valueTxt = new StringBuilder();
                int filterValuesSize = filterValues.size();
                for (int i = 0; i < filterValuesSize; i++) {
                    FilterValue filterValue = filterValues.get(i);
                    valueTxt.append(filterValue.getValue());
                    if (i != filterValuesSize - 1) {
                        // 用顿号分割
                        valueTxt.append('、');
                    }
                }
                // 条件运算符和值之间，值和右括号之间留一个空格
                conditionTxt.append(" <").append(valueTxt).append("> ");
                String rightBracket = simpleFilterRow.getRightBracket();
                if (HRStringUtils.isNotEmpty(rightBracket)) {
                    conditionTxt.append(rightBracket).append(' ');
                }
                // 除了最后以外都要加条件表达式间的关联关系
                if (j != filterRow.size() - 1) {
                    // 转换成读文字
                    String logic = HSASCompareType.getLogicTypeMap().get(simpleFilterRow.getLogic());
                    conditionTxt.append(logic);
                }
            }
        }
        return conditionTxt.toString();
    }

    /**
     * Maps pay detail field paths to localized captions in a fixed order, which the LinkedHashMap
     * keeps. showDetail uses it to render a stored approvepaydetail list.
     */
    public static Map<String, String> getPayDetailFieldMap() {
        // 审批单字段未做翻译，需要自行转为翻译
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
        // 姓名
        String name = ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryfilehis.person.name", name);
        // 工号
        name = ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryfilehis.employee.empnumber", name);
        // 薪资档案编号
        name = ResManager.loadKDString("薪资档案编号", "CalApproveBillTpl_24", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryfilehis.number", name);
        // 算发薪管理组织
        name = ResManager.loadKDString("算发薪管理组织", "CalApproveBillTpl_25", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("org.name", name);
        // 挂靠行政组织
        name = ResManager.loadKDString("挂靠行政组织", "CalApproveBillTpl_26", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("adminorg.name", name);
        // 计薪人员组
        name = ResManager.loadKDString("计薪人员组", "CalApproveBillTpl_27", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("empgroup.name", name);
        // 所属公司
        name = ResManager.loadKDString("所属公司", "CalApproveBillTpl_28", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("company.name", name);
        // 行政组织
        name = ResManager.loadKDString("行政组织", "CalApproveBillTpl_29", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("department.name", name);
        // 岗位
        name = ResManager.loadKDString("岗位", "CalApproveBillTpl_30", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("position.name", name);
        // 职位
        name = ResManager.loadKDString("职位", "CalApproveBillTpl_31", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("job.name", name);
        // 用工关系类型
        name = ResManager.loadKDString("用工关系类型", "CalApproveBillTpl_32", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("laborreltype.name", name);
        // 用工关系状态
        name = ResManager.loadKDString("用工关系状态", "CalApproveBillTpl_33", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("laborrelstatus.name", name);
        // 薪资核算任务
        name = ResManager.loadKDString("薪资核算任务", "CalApproveBillTpl_37", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.number", name);
        // 薪资核算组
        name = ResManager.loadKDString("薪资核算组", "CalApproveBillTpl_38", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.payrollgroup.name", name);
        // 薪资所属年月
        name = ResManager.loadKDString("薪资所属年月", "CalApproveBillTpl_40", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payrolldate", name);
        // 核算频度
        name = ResManager.loadKDString("核算频度", "CalApproveBillTpl_42", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.calfrequency.name", name);
        // 薪资起始日期
        name = ResManager.loadKDString("薪资起始日期", "CalApproveBillTpl_43", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.STARTDATE", name);
        // 薪资截止日期
        name = ResManager.loadKDString("薪资截止日期", "CalApproveBillTpl_44", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.ENDDATE", name);
        // 预计支付日期
        name = ResManager.loadKDString("预计支付日期", "CalApproveBillTpl_45", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("caltask.paydate", name);
        // 实发项目
        name = ResManager.loadKDString("实发项目", "CalApproveBillTpl_46", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("salaryitem.name", name);
        // 收款币别
        name = ResManager.loadKDString("收款币别", "CalApproveBillTpl_48", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paycurrency.name", name);
        // 收款金额
        name = ResManager.loadKDString("收款金额", "CalApproveBillTpl_49", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("payamount", name);
        // 核算币别
        name = ResManager.loadKDString("核算币别", "CalApproveBillTpl_51", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("calcurrency.name", name);
        // 核算金额
        name = ResManager.loadKDString("核算金额", "CalApproveBillTpl_52", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("calamount",name);
        // 支付形式
        name = ResManager.loadKDString("支付形式", "CalApproveBillTpl_56", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paytype.name", name);
        // 支付主体
        name = ResManager.loadKDString("支付主体", "CalApproveBillTpl_57", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("paysubjecthis.name", name);
        // 付款资金组织
        name = ResManager.loadKDString("付款资金组织", "CalApproveBillTpl_59", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpayorg.name", name);
        // 付款账号
        name = ResManager.loadKDString("付款账号", "CalApproveBillTpl_60", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpayaccount", name);
        // 付款银行
        name = ResManager.loadKDString("付款银行", "CalApproveBillTpl_61", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put("agentpaybank.name", name);
        return filedNameLangMap;
    }

    /**
     * Inverse of getPayDetailFieldMap, mapping caption to field path in the same order. Two fields
     * with the same caption would collapse into one key, with the later path winning.
     */
    public static Map<String, String> getPayDetailFieldNameMap() {
        // 审批单字段未做翻译，需要自行转为翻译
        Map<String, String> filedNameLangMap = new LinkedHashMap<>(16);
        // 姓名
        String name = ResManager.loadKDString("姓名", "CalApproveBillTpl_1", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"salaryfilehis.person.name");
        // 工号
        name = ResManager.loadKDString("工号", "CalApproveBillTpl_0", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"salaryfilehis.employee.empnumber");
        // 薪资档案编号
        name = ResManager.loadKDString("薪资档案编号", "CalApproveBillTpl_24", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"salaryfilehis.number");
        // 算发薪管理组织
        name = ResManager.loadKDString("算发薪管理组织", "CalApproveBillTpl_25", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"org.name");
        // 挂靠行政组织
        name = ResManager.loadKDString("挂靠行政组织", "CalApproveBillTpl_26", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"adminorg.name");
        // 计薪人员组
        name = ResManager.loadKDString("计薪人员组", "CalApproveBillTpl_27", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"empgroup.name");
        // 所属公司
        name = ResManager.loadKDString("所属公司", "CalApproveBillTpl_28", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"company.name");
        // 行政组织
        name = ResManager.loadKDString("行政组织", "CalApproveBillTpl_29", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"department.name");
        // 岗位
        name = ResManager.loadKDString("岗位", "CalApproveBillTpl_30", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"position.name");
        // 职位
        name = ResManager.loadKDString("职位", "CalApproveBillTpl_31", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"job.name");
        // 用工关系类型
        name = ResManager.loadKDString("用工关系类型", "CalApproveBillTpl_32", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"laborreltype.name");
        // 用工关系状态
        name = ResManager.loadKDString("用工关系状态", "CalApproveBillTpl_33", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"laborrelstatus.name");
        // 薪资核算任务
        name = ResManager.loadKDString("薪资核算任务", "CalApproveBillTpl_37", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.number");
        // 薪资核算组
        name = ResManager.loadKDString("薪资核算组", "CalApproveBillTpl_38", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.payrollgroup.name");
        // 薪资所属年月
        name = ResManager.loadKDString("薪资所属年月", "CalApproveBillTpl_40", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"payrolldate");
        // 核算频度
        name = ResManager.loadKDString("核算频度", "CalApproveBillTpl_42", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.calfrequency.name");
        // 薪资起始日期
        name = ResManager.loadKDString("薪资起始日期", "CalApproveBillTpl_43", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.STARTDATE");
        // 薪资截止日期
        name = ResManager.loadKDString("薪资截止日期", "CalApproveBillTpl_44", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.ENDDATE");
        // 预计支付日期
        name = ResManager.loadKDString("预计支付日期", "CalApproveBillTpl_45", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"caltask.paydate");
        // 实发项目
        name = ResManager.loadKDString("实发项目", "CalApproveBillTpl_46", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"salaryitem.name");
        // 收款币别
        name = ResManager.loadKDString("收款币别", "CalApproveBillTpl_48", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"paycurrency.name");
        // 收款金额
        name = ResManager.loadKDString("收款金额", "CalApproveBillTpl_49", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"payamount");
        // 核算币别
        name = ResManager.loadKDString("核算币别", "CalApproveBillTpl_51", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"calcurrency.name");
        // 核算金额
        name = ResManager.loadKDString("核算金额", "CalApproveBillTpl_52", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"calamount");
        // 支付形式
        name = ResManager.loadKDString("支付形式", "CalApproveBillTpl_56", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"paytype.name");
        // 支付主体
        name = ResManager.loadKDString("支付主体", "CalApproveBillTpl_57", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"paysubjecthis.name");
        // 付款资金组织
        name = ResManager.loadKDString("付款资金组织", "CalApproveBillTpl_59", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"agentpayorg.name");
        // 付款账号
        name = ResManager.loadKDString("付款账号", "CalApproveBillTpl_60", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"agentpayaccount");
        // 付款银行
        name = ResManager.loadKDString("付款银行", "CalApproveBillTpl_61", "swc-hsas-business", new Object[0]);
        filedNameLangMap.put(name,"agentpaybank.name");
        return filedNameLangMap;
    }

    /**
     * Appends one fieldname row for each selected tree node whose text is not already in the
     * entry; rows are matched by node text, not by id. Example: the entry has Name and Number and
     * the selection is Number and Bank, so one row holding Bank is added at the old row count.
     */
    public static void addPayDetailColumn(IFormView view, TreeView tree, String entryentityname) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryentityname);
        List<Map<String, Object>> selectedNodesList = tree.getTreeState().getSelectedNodes();
        List<Map<String, Object>> resultNodesList = new ArrayList<>(selectedNodesList);
        int selectSize = resultNodesList.size();
        if (selectSize == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选中数据！", "CalSortColumnPlugin_3", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 添加的分录从当前的行开始+1
        AbstractFormDataModel model = (AbstractFormDataModel)view.getModel();
        int count = model.getEntryRowCount(entryentityname);
        Map<String, String> fieldNameMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryEntity) {
            // 记录分录中已有的字段名
            String fieldName = dynamicObject.getString("fieldname");
            fieldNameMap.put(fieldName, "1");
        }
        int newSize = 0;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldName = (String)selectedNodes.get("text");
            if (!fieldNameMap.containsKey(fieldName)) {
                newSize++;
            }
        }
        if (newSize == 0) {
            return;
        }
        model.batchCreateNewEntryRow(entryentityname, newSize);
        int tag = count;
        for (Map<String, Object> selectedNodes : resultNodesList) {
            String fieldName = (String)selectedNodes.get("text");
            // 如果当前分录没有此字段，则添加
            if (!fieldNameMap.containsKey(fieldName)) {
                view.getModel().setValue("fieldname", fieldName, tag);
                tag++;
            }
        }
        view.sendFormAction(view);
    }

    /**
     * Relinks a template's rule entries to its own scheme entry rows. It first builds a map from
     * scheme business id (entryboid3) to scheme row id. Each default, approval and agent rule row
     * then gets the scheme row id whose business id equals its stored one; a business id with no
     * match sets the link to null. shareOrUnshareApproveBillTpl calls it on copies before they are
     * saved as a new version.
     */
    public static void assembleData(DynamicObject data) {
        // 取出单据体分录
        DynamicObjectCollection scheneEntry = data.getDynamicObjectCollection("schemeentryentity");
        // 1. 取出分录ID和分录业务ID，组成map
        Map<Long, Long> schemeBoIdMap = new HashMap<>();
        for (DynamicObject dynamicObject : scheneEntry) {
            Long schemeId = dynamicObject.getLong("id");
            Long schemeBoId = dynamicObject.getLong("entryboid3");
            // On a duplicate business id, the later scheme row wins.
            schemeBoIdMap.put(schemeBoId, schemeId);
        }
        // 默认规则
        DynamicObjectCollection defaultRuleEntry = data.getDynamicObjectCollection("defaultruleentity");
        for (DynamicObject dynamicObject : defaultRuleEntry) {
            Long defaultschemeentryboid = dynamicObject.getLong("defaultschemeentryboid");
            Long schemeId = schemeBoIdMap.get(defaultschemeentryboid);
            dynamicObject.set("defaultschemeentry", schemeId);
        }
        // 特殊规则

        DynamicObjectCollection specialRuleEntry = data.getDynamicObjectCollection("specialentryentity");
        for (DynamicObject dynamicObject : specialRuleEntry) {
            // 审批人分录
            DynamicObjectCollection apvSpecialRuleEntry = dynamicObject.getDynamicObjectCollection("approvespecialruleentity");
            for (DynamicObject object : apvSpecialRuleEntry) {
                Long defaultschemeentryboid = object.getLong("apvspecialschentryboid");
                Long schemeId = schemeBoIdMap.get(defaultschemeentryboid);
                object.set("apvspecialschentry", schemeId);
            }
            // 代理人分录
            DynamicObjectCollection agentSpecialRuleEntry = dynamicObject.getDynamicObjectCollection("agentspecialruleentity");
            for (DynamicObject object : agentSpecialRuleEntry) {
                Long defaultschemeentryboid = object.getLong("agespecialschentryboid");
                Long schemeId = schemeBoIdMap.get(defaultschemeentryboid);
                object.set("agespecialschentry", schemeId);
            }
        }

    }
    /**
     * Builds a map from alias to display name for every select field of the
     * hsas_payaccountpersonquery query entity, read from metadata. Collectors.toMap throws
     * IllegalStateException on a repeated alias.
     */
    public static Map<String, String> getPaySalaryAccountSpRuleMap() {
        QueryEntityType queryEntityType =
            (QueryEntityType)EntityMetadataCache.getDataEntityType("hsas_payaccountpersonquery");
        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        Map<String, String> filedNameLangMap = selectFields.stream()
            .collect(Collectors.toMap(QuerySelectField::getAlias, QuerySelectField::getDisplayName));
        return filedNameLangMap;
    }
}
