/*
 * Serves salary report forms: it holds the report's drag-list field configuration for one form,
 * keeps each user's display setting per report type in the page cache with the
 * hsas_salaryrptdisset table as the stored copy, runs keyword search over the treeviewap tree, and
 * copies display schemes of hsas_salaryrptdisplayschm. Display settings are read from the page
 * cache first, then the database, then defaults, and a database hit or the defaults are written
 * back to the cache. The tree search keeps its progress in four page-cache entries keyed by page
 * id, so repeated calls with the same text step through the matches one by one. Scheme copies are
 * built by copyDynamicObj, which gives each copy a new id and renumbers its entry rows, and the
 * public copy methods then save them. Report type and more-filter configurations are kept as
 * Base64 strings in the page cache after the first query.
 */
package kd.swc.hsas.business.salaryrpt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.report.RptShowNodeHelper;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Instance state is only the form id and the two lazily filled field maps; every other method is
 * static and works through the page cache or the database, so it needs no instance.
 */
public class SalaryRptService{

    /**
     * Form id passed to RptShowNodeHelper whenever the field maps are loaded; set once by the
     * constructor.
     */
    String rptFormId;
    /**
     * Page-cache key under which the serialized root tree nodes must already be stored before
     * searchTreeNode can do anything.
     */
    private static final String CACHE_ROOTNODE = "rootnode";
    /**
     * Field on a copied scheme that holds the id of the scheme it was copied from;
     * copyDisplaySchemes also keys its result by this value.
     */
    public  static final String KEY_SOURCE_ID = "sourceid";
    /**
     * Maps short type keys to type names, e.g. "int" to "integer" and "bool" to "boolean"; filled
     * once by the static block below.
     */
    private static final Map<String, String> RLS_MAP = new HashMap<String, String>(16);
    static {
        RLS_MAP.put("num", "decimal");//扩展自定义数字为decimal
        RLS_MAP.put("amount", "amount");
        RLS_MAP.put("text", "text");
        RLS_MAP.put("int", "integer");
        RLS_MAP.put("date", "date");
        RLS_MAP.put("bool", "boolean");
    }

    /**
     * Drag-list nodes keyed as RptShowNodeHelper returns them; null until refreshField runs, and
     * never null after that.
     */
    private Map<String, RptShowNodeVo> fieldMap;

    // key 为别名，value为rptShowNodeVo
    private Map<String, RptShowNodeVo> fieldAliasMap;

    public SalaryRptService(String formId) {
        this.rptFormId = formId;
    }

    /**
     * Reloads both maps; call it again after the field configuration changes, because the getters
     * only load while a map is still null.
     */
    public void refreshField(){
        // 获取拖拽列表
        fieldMap = RptShowNodeHelper.queryRptShowNodeMap(rptFormId);

        // A null result becomes an empty map, so the getters return null for unknown keys instead
        // of reloading on every call.
        if(CollectionUtils.isEmpty(fieldMap)){
            fieldMap = Maps.newHashMapWithExpectedSize(0);
        }
        // 别名缓存
        fieldAliasMap = Maps.newHashMapWithExpectedSize(fieldMap.size());
        // Re-keys every node by its query field; if two nodes share a query field, the one
        // iterated last wins.
        for(Map.Entry<String, RptShowNodeVo> nodeVoEntry : fieldMap.entrySet()) {
            RptShowNodeVo nodeVo = nodeVoEntry.getValue();
            fieldAliasMap.put(nodeVo.getQueryField(), nodeVo);
        }
    }

    /**
     * Looks up a node by its fieldMap key, loading both maps on first use.
     */
    public RptShowNodeVo getSelectFieldAtt(String key) {
        if (fieldMap == null) {
            refreshField();
        }
        return fieldMap.get(key);
    }

    /**
     * Looks up a node by its query field, with the same lazy load as getSelectFieldAtt.
     */
    public RptShowNodeVo getFieldAliasAtt(String key) {
        if (fieldAliasMap == null) {
            refreshField();
        }
        return fieldAliasMap.get(key);
    }

    /**
     * Returns the static map itself, not a copy, so a change made through it is seen by every
     * caller.
     */
    public static Map<String, String> getRlsMap() {
        return RLS_MAP;
    }

    /**
     * 更新页面缓存
     * @param view
     * @param reportType
     * @param sumtype
     * @param isShowTotal
     */
    public static void updateDisplaySettingCache(IFormView view, int reportType, int sumtype, boolean isShowTotal){
        // Only this overload adds isLoad=true; maps cached through the other overload, such as
        // those read from the database, carry just the keys they were given.
        Map<String, Object> map = new HashMap<>(16);
        map.put("reporttype", reportType);
        map.put("sumtype", sumtype);
        map.put("isshowtotal", isShowTotal);
        map.put("isLoad", Boolean.TRUE);

        updateDisplaySettingCache(view, map, reportType);
    }

    /**
     * 更新页面缓存
     * @param view
     * @param map
     */
    public static void updateDisplaySettingCache(IFormView view, Map<String, Object> map, int reportType) {
        // The key is the prefix, user id and report type joined with no separator, e.g. user "100"
        // and type 1 give "rptDispalySetting_1001"; getDisplaySettingCache must build the same
        // string to find the entry.
        SWCPageCache pageCache = new SWCPageCache(view);
        String userId = RequestContext.get().getUserId();
        String key = "rptDispalySetting_" + userId + reportType;
        pageCache.put(key, map);
    }

    /**
     * 从页面缓存中获取当前用户的显示设置
     * @param view
     * @param reportType
     * @return
     */
    public static Map<String, Object> getDisplaySettingCache(IFormView view, int reportType){
        // getDisplaySetting treats a null result here as a cache miss.
        String key = "rptDispalySetting_" + RequestContext.get().getCurrUserId() + reportType;
        SWCPageCache pageCache = new SWCPageCache(view);
        return pageCache.get(key, HashMap.class);
    }

    /**
     * 从数据库中查询当前用户的显示设置
     * @param reportType
     * @return
     */
    public static Map<String, Object> getDisplaySettingFromDB(int reportType){
        // Reads at most one hsas_salaryrptdisset row for the current user and report type; the
        // report type is compared in its string form.
        long userId = RequestContext.get().getCurrUserId();

        QFilter reportTypeFilter = new QFilter("reporttype", "=", String.valueOf(reportType));
        QFilter userFilter = new QFilter("operateuser.id", "=", userId);
        QFilter[] filters = {userFilter, reportTypeFilter};
        String fields = "sumtype,reporttype, operateuser, isshowtotal";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryrptdisset");
        DynamicObject info = helper.queryOne(fields, filters);
        Map<String, Object> map = new HashMap<>(16);
        if (info == null){
            // 查询不到显示设置时返回null
            return null;
        }
        // Only reporttype, sumtype and isshowtotal go into the map; operateuser is selected but
        // not returned.
        map.put("reporttype", info.getInt("reporttype"));
        map.put("sumtype", info.getInt("sumtype"));
        map.put("isshowtotal", info.getBoolean("isshowtotal"));
        return map;
    }

    /**
     * 获取显示配置, 如果缓存中没有, 就从数据库中获取, 如果数据库中都没有, 就创建一个默认的设置并更新缓存
     * @param view
     * @param reportType
     * @return
     */
    public static Map<String, Object> getDisplaySetting(IFormView view, int reportType) {
        Map<String, Object> settingMap = getDisplaySettingCache(view, reportType);
        // The lookup order is page cache, then database, then defaults. A hit in either store is
        // written back to the page cache, so later calls skip the query. When neither store has a
        // setting, defaults (sumtype 2, show total on) are cached and returned.
        if(settingMap == null) {
            settingMap =  getDisplaySettingFromDB(reportType);
            if(settingMap == null) {
                updateDisplaySettingCache(view, reportType, 2, true);
                // Reads the defaults back from the cache, so the returned map is the one just
                // stored, including isLoad.
                settingMap = getDisplaySettingCache(view, reportType);
            } else {
                updateDisplaySettingCache(view, settingMap, reportType);
            }
        }
        return settingMap;
    }

    /**
     * 勾选树的框
     * @param searchText  搜索框输入的文字
     * @param iFormView   view
     * @param isSelected  是否选中  ==true 选中；==false 不选中
     */
    public static void searchTreeNode(String searchText, IFormView iFormView, boolean isSelected) {
        // Each call either reuses the previous match list or searches again, then with isSelected
        // checks the match at the stored index and advances it, so repeated searches with the same
        // text step through the matches and wrap to the first after the last.
        SWCPageCache swcPageCache = new SWCPageCache(iFormView);
        String rootNode = swcPageCache.get(CACHE_ROOTNODE, String.class);
        if (rootNode == null) {// 如果为null备cache中没有树节点，无法查询
            return;
        }
        // 进行反序列化获取
        List<TreeNode> rootNodes = SerializationUtils.deSerializeFromBase64(rootNode);
        // 获取页面缓存和树控件
        IPageCache pageCache = iFormView.getService(IPageCache.class);
        // The same control id is fetched again inside keyWordSearchSelected.
        TreeView treeView = iFormView.getControl("treeviewap");
        //匹配的树节点列表
        String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
        // 匹配到的所有结果集合
        String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
        // 上一次点击搜索框输入的文字
        String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
        // 获取当前搜索框第几条选中的
        String searchIndexCacheKey = iFormView.getPageId() + "_searchIndex";
        // 上一次点击搜索框输入的文字
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison below, so the next call compares against
        // this call's text.
        pageCache.put(oldSearchTextCacheKey, searchText);
        // 这个是搜索到的所有节点集合
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // 编辑了搜索框，就不取缓存，把新的数据放进去
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText)) && !SWCStringUtils.isEmpty(matchNodesCache);
        List<TreeNode> treeNodes;
        if(flag) {
            // The working list under searchNodesCacheKey is preferred; the full match list is the
            // fallback when the working list is empty.
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            if (SWCStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }
        } else { // 重新搜索
            // 从根节点中递归查询符合条件的节点
            treeNodes = getNodes(rootNodes, searchText);
            // Both lists get the same matches and the index restarts at 0, so the walk begins at
            // the first match.
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }

        // An empty list, reused or fresh, forces one more search with the current text before the
        // not-found tip is shown; the index is reset to 0 in either case.
        if (treeNodes.isEmpty()) {
            // 重新搜索
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            iFormView.showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "SalaryRptService_3", "swc-hsas-business", new Object[0]));
        } else {
            // 查看搜索的第几个
            if (SWCStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // Example: with 3 matches and index 2, match 2 is checked and the index becomes 3;
                // the next call finds 3 not below 3, shows the finished tip and resets to 0, so
                // the call after that starts over at match 0.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    // With isSelected false the match is neither focused nor checked, and the
                    // index does not advance.
                    if(isSelected) {
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    }
                } else {
                    iFormView.showTipNotification(ResManager.loadKDString("已完成搜索。", "SalaryRptService_4", "swc-hsas-business", new Object[0]));
                    // 重新计算顺序
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // With no stored index the first match's parent is expanded and the match is
                // focused but not checked; the index is set to 0, so the next call checks match 0.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
            // Rewrites the working list with the list just used.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 获取符合条件的节点集合
     * @param rootNodes 根节点集合
     * @param searchText 搜索框输入的内容
     * @return
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes, String searchText) {
        // Matches are collected root by root, so their order follows the roots' order and then the
        // order getTreeNodeListByText gives within each root.
        List<TreeNode> nodes = new ArrayList<>(10);
        for (TreeNode rootNode : rootNodes) {
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16));
        }
        return nodes;
    }

    /**
     * 搜索该节点选中
     * @param treeView
     * @param iFormView
     * @param pageCache
     * @param searchIndexCacheKey
     * @param indexCache
     * @param treeNode
     */
    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache, TreeNode treeNode) {
        // 找到节点的父亲节点，展开该节点
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        TreeView tree = iFormView.getControl("treeviewap");
        // The currently checked ids are cleared before the found node is checked, so the found
        // node ends up as the only checked one.
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        // 先关闭已勾选的
        treeView.uncheckNodes(checkedNodeIds);
        treeView.checkNode(treeNode);
        // 勾选完直接触发点击事件
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // Advances the shared index so the next call with the same text moves on to the following
        // match.
        indexCache++;
        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
    }

    /**
     * 根据pkId复制一个org.DynamicObject对象并返回
     * @param pkId 共享方案id
     * @param returnData 代表共享方案名称和共享方案描述
     * @return 新保存出来的共享方案DynamicObject对象
     */
    public static DynamicObject copyDisplayScheme(String reportFormId, String pkId, Map<String, Object> returnData) {
        // 根据id查询出共享方案对象(DynamicObject)
        if (pkId == null || returnData == null) {
            return null;
        }
        // pkId must parse as a long; otherwise Long.parseLong throws NumberFormatException.
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(Long.parseLong(pkId));
        // 复制一个带新pkId的共享方案对象出来
        DynamicObject newCopyDyObj = copyDynamicObj(shareSchemeObj);
        //名称
        Object schemeName = returnData.get("name");
        //  描述
        Object schemeDesc = returnData.get("schemedesc");
        // 向新对象设置 名称和描述
        newCopyDyObj.set("name", schemeName);
        newCopyDyObj.set("schemedesc", schemeDesc);
        // This overload sets reportformid and createtime but not modifytime or sourceid, unlike
        // the other two copy methods.
        newCopyDyObj.set("reportformid", reportFormId);
        newCopyDyObj.set("createtime", new Date());
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // The saved copy carries the fresh id set by copyDynamicObj, not the source id.
        return serviceHelper.saveOne(newCopyDyObj);
    }

    /**
     * 复制方案数据
     * @param sourceSchmId
     * @return
     */
    public static DynamicObject copyDisplayScheme(Long sourceSchmId, String reportFormId) {
        // A null id returns null before any query is run.
        if (sourceSchmId == null) {
            return null;
        }
        // 根据id查询出共享方案对象(DynamicObject)
        DynamicObject shareSchemeObj = queryRptDisplaySchemeObj(sourceSchmId);
        // 复制一个带新pkId的共享方案对象出来
        DynamicObject newCopyDyObj = copyDynamicObj(shareSchemeObj);
        // Besides the new id from copyDynamicObj, the copy gets this report form id, equal create
        // and modify times, and the source id in sourceid.
        newCopyDyObj.set("reportformid", reportFormId);
        Date currTime = new Date();
        newCopyDyObj.set("createtime", currTime);
        newCopyDyObj.set("modifytime", currTime);
        newCopyDyObj.set(KEY_SOURCE_ID, sourceSchmId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.saveOne(newCopyDyObj);
    }

    /**
     * 根据pkIds批量复制org.DynamicObject对象并返回
     * @param sourceSchemeIds 方案id列表
     * @param reportFormId 报表id
     * @return 新保存的方案Map<源方案id, 新保存的DynamicObject>
     */
    public static Map<Long, DynamicObject> copyDisplaySchemes(Collection<Long> sourceSchemeIds,
                                                              String reportFormId) {
        // An empty id collection and a query that finds no rows both give an empty map; ids with
        // no matching row are simply absent from the result.
        if (CollectionUtils.isEmpty(sourceSchemeIds)) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }

        // 根据id查询出共享方案对象(DynamicObject)数组
        DynamicObject[] shareSchemeObjs = queryRptDisplaySchemeObjs(sourceSchemeIds);
        if (ArrayUtils.isEmpty(shareSchemeObjs)) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }

        List<DynamicObject> newCopyDyObjs =
                Lists.newArrayListWithExpectedSize(shareSchemeObjs.length);
        for (DynamicObject shareSchemeObj : shareSchemeObjs) {
            // 复制一个带新pkId的共享方案对象出来
            DynamicObject newCopyDyObj = copyDynamicObj(shareSchemeObj);
            newCopyDyObj.set("reportformid", reportFormId);
            // Each copy takes its own timestamp, but its create and modify times are equal.
            Date currTime = new Date();
            newCopyDyObj.set("createtime", currTime);
            newCopyDyObj.set("modifytime", currTime);
            newCopyDyObj.set(KEY_SOURCE_ID, shareSchemeObj.getLong("id"));

            newCopyDyObjs.add(newCopyDyObj);
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        // All copies are saved in one call after the loop, so nothing is saved if building any
        // copy throws.
        serviceHelper.save(newCopyDyObjs.toArray(new DynamicObject[0]));
        // Keyed by sourceid, which holds each queried source row's id, so callers can map old
        // scheme ids to their new copies.
        return newCopyDyObjs.stream()
                .collect(Collectors.toMap(ele -> ele.getLong(KEY_SOURCE_ID), ele -> ele));
    }

    /**
     * 根据共享方案id查询并返回org.DynamicObject型的共享方案对象
     * @param pkId 共享方案id
     * @return 共享方案对象
     */
    public static DynamicObject queryRptDisplaySchemeObj(Long pkId) {
        // Adds entryentity.seq to the entity's properties, so entry rows come back with their
        // sequence numbers.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryrptdisplayschm");
        selectProperties += ", entryentity.seq";
        QFilter qFilter = new QFilter("id", "=", pkId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.queryOne(selectProperties, new QFilter[] { qFilter });
    }

    /**
     * 根据共享方案id查询并返回org.DynamicObject型的共享方案对象
     * @param pkIds 共享方案id
     * @return 共享方案对象
     */
    public static DynamicObject[] queryRptDisplaySchemeObjs(Collection<Long> pkIds) {
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_salaryrptdisplayschm");
        selectProperties += ", entryentity.seq";
        // One query with an "in" filter fetches all requested schemes at once.
        QFilter qFilter = new QFilter("id", "in", pkIds);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.query(selectProperties, new QFilter[] { qFilter });
    }

    /**
     * 复制动态对象
     * @param shareSchemeObj
     * @return DynamicObject
     */
    public static DynamicObject copyDynamicObj(DynamicObject shareSchemeObj) {
        // 获取实体元数据信息
        String entityNumber = shareSchemeObj.getDataEntityType().getName();
        // The metadata supplies the entry entity names and, for each entity, the fields to copy;
        // fieldMaps is keyed by the header entity name and by each entry entity name.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        //所有的分录单据体标识集合
        List<String> entryEntities = SWCHisBaseDataHelper.getEntryEntitys(mainEntityType);
        // 实体所有field（包含表头和分录）
        Map<String, List<String>> fieldMaps = SWCHisBaseDataHelper.getEntityFieldsMap(mainEntityType);
        // 创建新实体DynamicObject
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        // The copy starts empty and is not saved here; callers set their own fields and save it.
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        //创建id
        Long pkId = ORM.create().genLongId(mainEntityType);
        // 设置表头field
        for(String fieldName : fieldMaps.get(entityNumber)) {
            // id和标识字段需要特殊设置
            if(fieldName.equals("id")) {
                // id gets the generated key, creator and modifier get the current user, and
                // sharescheme and defaultscheme get "0", so a copy is neither shared nor default;
                // every other header field takes the source value.
                emptyDynamicObject.set("id", pkId);
            } else if(fieldName.equals("creator") || fieldName.equals("modifier")) {
                emptyDynamicObject.set(fieldName, RequestContext.get().getUserId());
            } else if(fieldName.equals("sharescheme") || fieldName.equals("defaultscheme")) {
                emptyDynamicObject.set(fieldName, "0");
            } else {
                emptyDynamicObject.set(fieldName, shareSchemeObj.get(fieldName));
            }
        }
        // 遍历entryEntities设置分录field
        for (String entryEntity : entryEntities) {
            DynamicObjectCollection coll = shareSchemeObj.getDynamicObjectCollection(entryEntity);
            // Missing or empty entry collections are skipped, which leaves the copy's collection
            // empty.
            if (coll == null || coll.isEmpty()) {
                continue;
            }
            List<String> entryFields = fieldMaps.get(entryEntity);
            copyEntryEntities(serviceHelper, emptyDynamicObject, entryEntity, entryFields, coll);
        }
        return emptyDynamicObject;
    }


    /**
     * 复制分录数据
     * @param serviceHelper
     * @param dynamicObject
     * @param entryEntity
     * @param entryFields
     * @param coll
     */
    private static void copyEntryEntities(SWCDataServiceHelper serviceHelper, DynamicObject dynamicObject,
                                          String entryEntity, List<String> entryFields, DynamicObjectCollection coll) {
        // Rows are appended to the copy's own collection for this entry entity.
        DynamicObjectCollection newColl = dynamicObject.getDynamicObjectCollection(entryEntity);
        int index = 1;
        for (DynamicObject entryDyObj : coll) {
            DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(entryEntity);
            for (String entryField : entryFields) {
                newEntryDy.set(entryField, entryDyObj.get(entryField));
            }
            // seq is renumbered from 1 in iteration order, replacing any seq set by the loop
            // above; e.g. source rows with seq 2, 5 and 9 become 1, 2 and 3.
            newEntryDy.set("seq", index);
            newColl.add(newEntryDy);
            index++;
        }
    }

    /**
     * 查询当前用户的默认方案
     * @param reportFormId
     * @return
     */
    public static DynamicObject queryDefaultScheme(String reportFormId) {
        // Matches schemes created by the current user, flagged as default and belonging to this
        // report form; only the defaultscheme field is selected.
        QFilter filter = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
        filter.and(new QFilter("defaultscheme", "=", Boolean.TRUE));
        filter.and(new QFilter("reportformid", "=", reportFormId));
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
        return serviceHelper.queryOne("defaultscheme", new QFilter[] { filter });
    }

    /**
     * Calls action with a zero-based position and each element, e.g. [a, b] gives (0, a) then (1,
     * b); null arguments throw NullPointerException before any iteration.
     */
    public static <T> void forEach(Iterable<? extends T> elements, BiConsumer<Integer, ? super T> action) {
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);
        int index = 0;
        for (T element : elements) {
            action.accept(index, element);
            index++;
        }
    }

    /**
     * 获取报表类型配置对象
     * @param pageId 页面id（缓存id）
     * @param formId 报表
     * @return
     */
    public static RptTypeVo getRptTypeVo(String pageId, String formId) {
        // Wraps the page id in a PageCache and delegates to the IPageCache overload.
        return getRptTypeVo(new PageCache(pageId), formId);
    }

    /**
     * 获取报表类型配置对象
     * @param pageCache 缓存
     * @param formId 报表
     * @return
     */
    public static RptTypeVo getRptTypeVo(IPageCache pageCache, String formId) {
        // A null cache returns null, while a cache with no entry makes the method load the
        // configuration and cache it.
        if (pageCache == null) {
            return null;
        }

        String rptTypeVoStr = pageCache.get("cache_rpttypevo");
        RptTypeVo rptTypeVo;
        if (StringUtils.isEmpty(rptTypeVoStr)) {
            rptTypeVo = RptTypeHelper.querytRptTypeVo(formId);
            if (rptTypeVo == null) {
                // A missing configuration throws instead of returning null.
                throw new KDBizException(
                        ResManager.loadKDString("报表类型配置为空，请联系管理员增加配置。",
                                "SalaryRptAbstractForm_0", "swc-hsas-formplugin",
                                new Object[0]));
            }
            // Stored as Base64, so later calls on the same page deserialize it instead of querying
            // again.
            pageCache.put("cache_rpttypevo",
                    SerializationUtils.serializeToBase64(rptTypeVo));
        } else {
            rptTypeVo = SerializationUtils.deSerializeFromBase64(rptTypeVoStr);
        }
        return rptTypeVo;
    }

    /**
     * 获取更多过滤字段配置列表
     * @param pageCache
     * @return
     */
    public static List<RptShowNodeVo> getMoreFilterNodes(IPageCache pageCache, String formId) {
        if (pageCache == null) {
            return null;
        }
        // Same cache-then-query pattern as getRptTypeVo, under the key cache_morefilternodes.
        String moreFilterNodesStr = pageCache.get("cache_morefilternodes");
        List<RptShowNodeVo> moreFilterNodes;
        if (StringUtils.isEmpty(moreFilterNodesStr)) {
            moreFilterNodes = RptShowNodeHelper.getMoreFilterNodes(formId);
            if (moreFilterNodes == null) {
                // A null result is replaced by an empty list, which is cached too, so a caller
                // that passes a cache always gets a list.
                moreFilterNodes = Lists.newArrayListWithCapacity(0);
            }
            pageCache.put("cache_morefilternodes",
                    SerializationUtils.serializeToBase64(moreFilterNodes));
        } else {
            moreFilterNodes = SerializationUtils.deSerializeFromBase64(moreFilterNodesStr);
        }
        return moreFilterNodes;
    }

}
