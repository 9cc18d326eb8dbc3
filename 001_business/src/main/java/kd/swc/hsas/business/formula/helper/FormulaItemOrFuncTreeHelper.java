/*
 * Builds the trees shown in a formula-definition picker, one root per item kind: salary items SL,
 * business items BS, fetch items FT, accumulators AC, support items SP, functions FC and data
 * grades BR. Each loader fills its root from a shared dataMap keyed by kind, taking either the
 * whole list for its key or the rows found by name. Rows are grouped by a category number into
 * category nodes under the root, except for AC and SP, whose items hang directly on the root.
 * Category ids are mostly the number plus "_@_" plus the kind code, and each child names that id
 * as its parent. getCheckTreeNodeList later walks the built trees to collect leaves whose ids are
 * in a given set, and two further methods open a formula example form and read its example text.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 通用引擎器-公式定义插件算法helper
 */
public class FormulaItemOrFuncTreeHelper {
    
    /**
     * 加载薪酬项目子节点列表（相同的项目分类的子节点）
     * @param name 搜索的字段
     * @param isExpend 是否展开
     * @param dataMap
     * <ul>
    		<li>map - Map&lt;String, Map&lt;String, Map&lt;String, Object&gt;&gt;&gt;
    		<ol>
    			<li> key[bsitemkey]：表示业务项目类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[ftitemkey]：表示取数项目类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[spitemkey]：表示支持项目类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[salaryitemkey]：表示薪酬项目类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[dmkey]：表示数据分级类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[ackey]：表示累加器类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    			<li> key[funcKey]：表示函数类型，Map&lt;String, Map&lt;String, Object&gt;&gt;</li>
    		</ol>
    	</li>
     * </ul>
     * @return
     * 
     */
    public static List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        // The returned list always holds exactly one element, the SL root, so callers can add it
        // to a tree whether or not any items matched.
        List<TreeNode> childNodes = new ArrayList<TreeNode>(10);
        List<Map<String, Object>> salaryItemList = null;
        // Unlike the other loaders, which only test for null, this one treats an empty string like
        // no search and loads the whole salaryitemkey group.
        if (SWCStringUtils.isEmpty(name)) {
            salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        }else{
            salaryItemList = FormulaDataServiceHelper.findItemByName(name,"salaryitemkey",dataMap);
        }
        // The root id is plain "SL", and the category nodes built below name "SL" as their parent.
        TreeNode itemRoot = new TreeNode("", "SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business", new Object[0]));
        itemRoot.setExpend(isExpend);
        itemRoot.setIsOpened(isExpend);
        childNodes.add(itemRoot);
        // With no matching rows the root is returned with no children, so it renders as an empty
        // category.
        if (salaryItemList == null || salaryItemList.size() == 0) {
            return childNodes;
        }
        /**
         * 将薪酬项目集合按照分类加以区分
         * 利用map的key唯一的特性来保证其从属关系,形如：  类A{项目A-1, 项目A-2},类B{项目B-1, 项目B-2}
         */
        Map<String, TreeNode> itemTypeNodeMap = new LinkedHashMap<>(salaryItemList.size());
        Map<String, List<TreeNode>> salaryItemNodeMap = new HashMap<>(16);
        List<TreeNode> treeNodeList = null;
        String itemTypeNum = null;
        for (Map<String, Object> map : salaryItemList) {
            itemTypeNum = (String) map.get("salaryitemtype_number");
            String itemTypeName = (String)map.get("salaryitemtype_name");
            treeNodeList = salaryItemNodeMap.get(itemTypeNum);
            // 针对属于同一个类别的薪酬项目放入同一个集合
            if (treeNodeList == null) {
                treeNodeList = new ArrayList<>(10);
                salaryItemNodeMap.put(itemTypeNum,treeNodeList);
            }
            // 父节点 id 为所属分类的：分类number+"_@_SL"
            treeNodeList.add(new TreeNode(itemTypeNum + "_@_" + "SL", String.valueOf(map.get("uniquecode")), (String)map.get("name")));
            // Only the first row of each category creates the category node, so its label comes
            // from that row's salaryitemtype_name.
            if (!itemTypeNodeMap.containsKey(itemTypeNum)) {
                TreeNode itemTreeNode = new TreeNode("SL",itemTypeNum + "_@_" + "SL" ,itemTypeName);
                itemTreeNode.setExpend(isExpend);
                itemTreeNode.setIsOpened(isExpend);
                itemTypeNodeMap.put(itemTypeNum , itemTreeNode);
            }
        }
        TreeNode typeNode = null;
        treeNodeList = new ArrayList<>(itemTypeNodeMap.size());
        // Second pass: the child lists are attached only once every row has been grouped, so a
        // category collects items even when rows of different types are interleaved.
        for (Map.Entry<String, TreeNode> entry : itemTypeNodeMap.entrySet()) {
            typeNode = entry.getValue();
            typeNode.setChildren(salaryItemNodeMap.get(entry.getKey()));
            treeNodeList.add(typeNode);
        }
        itemRoot.setChildren(treeNodeList);
        return childNodes;
    }
    
    /**
     * 加载业务项目的树节点
     * @param name 搜索的字段
     * @param isExpend 是否展开
     * @param dataMap 按项目类型分组的项目数据，业务项目取 key[bsitemkey]
     * @return
     * 
     */
    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        List<Map<String, Object>> result = null;
        // Only null means "no search"; an empty string is passed on to findItemByName.
        if(name == null){
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name,"bsitemkey",dataMap);
        }

        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        // The BS root id "_@_BS" is the parent id used by every business-item category node.
        TreeNode node = new TreeNode("", "_@_BS", ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        /**
         * 将业务项目集放入类型MAP类型集合中
         */
        Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> bsNodeList = null;
        TreeNode bsNode = null;
        String bizTypNumber = null;
        for (Map<String, Object> bsItem : result) {
            bizTypNumber = (String) bsItem.get("bizTypeNumber");
            bsNodeList = bsNodeMap.get(bizTypNumber);
            if(bsNodeList == null) {
                bsNodeList = new ArrayList<>(10);
            }
            // The item's parent is its category node, for example bizTypeNumber "B1" gives
            // "B1_@_BS". Its own id is the uniquecode rendered by String.valueOf, so a missing
            // code becomes "null".
            bsNode = new TreeNode(bizTypNumber + "_@_" + "BS", String.valueOf(bsItem.get("uniquecode")), (String)bsItem.get("name"));
            // 获取该业务项目的属性集合
            buildBsItemPropNodeList(bsNode, bsItem,isExpend);
            bsNodeList.add(bsNode);
            // The same list is put back on every iteration; this is needed only on the first row
            // of a category, when the list is new.
            bsNodeMap.put(bizTypNumber, bsNodeList);
            // The category label comes from the first row's bizTypeName, and the node hangs under
            // the "_@_BS" root.
            if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
                bsTypeNodeMap.put(bizTypNumber,new TreeNode("_@_BS" , bizTypNumber + "_@_" + "BS", (String)bsItem.get("bizTypeName")));
            }
        }
        // 放入分类子节点
        TreeNode bsTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
        // Expand flags for BS categories are set here, after the children are attached, rather
        // than when the nodes are created.
        for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        // 放入分类上级节点
        node.setChildren(treeNodeList);

        return nodeList;
    }
    
    /**
     * 构建业务项目属性集合
     * @param bsNode
     * @param bsItem
     * @param isExpend
     */
    private static void buildBsItemPropNodeList(TreeNode bsNode,Map<String, Object> bsItem,boolean isExpend) {
        // bizItemPropList is expected to be a list of maps carrying uniquecode and name; any other
        // type there fails at the cast in the loop.
        List<Map<String, Object>> propList = (List<Map<String, Object>>) bsItem.get("bizItemPropList");
        // With no property list the item node is left untouched as a leaf, and its expand state
        // stays unset.
        if(propList == null) return;
        List<TreeNode> propNodeList = new ArrayList<>(propList.size());
        TreeNode propNode = null;
        for (Map<String, Object> tempMap : propList) {
            // Property nodes name the business item's own id, its uniquecode, as parent, so they
            // nest one level below the item. Their ids are read as String directly, not through
            // String.valueOf.
            propNode = new TreeNode(bsNode.getId(), (String)tempMap.get("uniquecode"), (String)tempMap.get("name"));
            propNodeList.add(propNode);
        }
        // An empty property list leaves the item a leaf too, because children and expand state are
        // set only when at least one property exists.
        if(propNodeList.size()>0){
            bsNode.setChildren(propNodeList);
            bsNode.setExpend(isExpend);
            bsNode.setIsOpened(isExpend);
        }
    }

    /**
     * 加载取数项目的树节点
     * @param name 搜索的字段
     * @param isExpend 是否展开
     * @param dataMap 按项目类型分组的项目数据，取数项目取 key[ftitemkey]
     * @return
     * 
     */
    public static List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        List<Map<String, Object>> result = null;

        // Only null means "no search"; the ftitemkey group is read in full in that case.
        if(name == null){
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ftitemkey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name,"ftitemkey",dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        // "_@_FT" is the parent id of every fetch-item group node built below.
        TreeNode node = new TreeNode("", "_@_FT", ResManager.loadKDString("取数项目-FT", "FormulaItemOrFuncTreeHelper_8", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        /**
         * 将取数项目集放入类型MAP类型集合中
         */
        Map<String, List<TreeNode>> ftNodeMap = new HashMap<>(result.size());
        // Fetch items are grouped by ftItemGroupNumber, with group order taken from first
        // appearance in result.
        Map<String, TreeNode> ftGroupNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> ftNodeList = null;
        String ftItemGroupNumber = null;
        for (Map<String, Object> ftItem : result) {
            ftItemGroupNumber = (String) ftItem.get("ftItemGroupNumber");
            ftNodeList = ftNodeMap.get(ftItemGroupNumber);
            if (ftNodeList == null) {
                ftNodeList = new ArrayList<>(10);
            }
            // For example, group "G1" makes the leaf parent "G1_@_FT", matching the id given to
            // the group node two lines below.
            ftNodeList.add(new TreeNode(ftItemGroupNumber + "_@_" + "FT", String.valueOf(ftItem.get("uniquecode")), (String)ftItem.get("name")));
            ftNodeMap.put(ftItemGroupNumber, ftNodeList);
            if (!ftGroupNodeMap.containsKey(ftItemGroupNumber)) {
                // The group label is taken from the first row of each group, from ftItemGroupName.
                ftGroupNodeMap.put(ftItemGroupNumber, new TreeNode("_@_FT" , ftItemGroupNumber + "_@_" + "FT", (String) ftItem.get("ftItemGroupName")));
            }
        }
        // 放入分类子节点
        TreeNode ftGroupNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(ftGroupNodeMap.size());
        // Groups are attached in insertion order, and each is expanded or collapsed to match the
        // root.
        for (Map.Entry<String, TreeNode> entry : ftGroupNodeMap.entrySet()) {
            ftGroupNode = entry.getValue();
            ftNodeList = ftNodeMap.get(entry.getKey());
            ftGroupNode.setChildren(ftNodeList);
            ftGroupNode.setExpend(isExpend);
            ftGroupNode.setIsOpened(isExpend);
            treeNodeList.add(ftGroupNode);
        }
        // 放入分类上级节点
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * 加载累加器的树节点
     */
    public static List<TreeNode> loadACTreeNodeList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){

        List<Map<String, Object>> result = null;
        // Only null means "no search"; the ackey group is read in full in that case.
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name,"ackey",dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        TreeNode node = new TreeNode("", "_@_AC", ResManager.loadKDString("累加器-AC", "FormulaItemOrFuncTreeHelper_11", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        // Accumulators have no category level: every row becomes a direct child of the "_@_AC"
        // root, in result order.
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> acc : result) {
            treeNodeList.add(new TreeNode("_@_AC", String.valueOf(acc.get("uniquecode")), (String)acc.get("name")));
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }
    
    /**
     * 加载支持项目的树节点
     * @param name 搜索的字段
     * @param isExpend 是否展开
     * @param dataMap 按项目类型分组的项目数据，支持项目取 key[spitemkey]
     * @return 
     */
    public static List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        List<Map<String, Object>> result = null;
        // Only null means "no search"; the spitemkey group is read in full in that case.
        if(name == null){
            result = FormulaDataServiceHelper.mapToList(dataMap.get("spitemkey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name,"spitemkey",dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        TreeNode node = new TreeNode("", "_@_SP", ResManager.loadKDString("支持项目-SP", "FormulaItemOrFuncTreeHelper_5", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        // Like accumulators, support items hang directly under the "_@_SP" root without a category
        // layer.
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());

        for (Map<String, Object> spItem : result) {
            treeNodeList.add(new TreeNode("_@_SP", String.valueOf(spItem.get("uniquecode")), (String)spItem.get("name")));
        }
        node.setChildren(treeNodeList);
        return nodeList;
    }
    
    /**
     * 加载函数项目的树节点
     * @param name 搜索的字段
     * @param isExpend 是否展开
     * @param dataMap 按项目类型分组的项目数据，函数取 key[funcKey]
     * @return
     * 
     */
    public static List<TreeNode> queryFuncDefineList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        List<Map<String, Object>> result = null;
        // Only null means "no search"; the funcKey group is read in full in that case.
        if(name == null){
            result = FormulaDataServiceHelper.mapToList(dataMap.get("funcKey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name,"funcKey",dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        TreeNode node = new TreeNode("", "_@_FC", ResManager.loadKDString("函数-FC", "FormulaItemOrFuncTreeHelper_6", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        /**
         * 将函数集放入类型MAP类型集合中
         */
        Map<String, List<TreeNode>> funcNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> funcTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> funcList = null;
        String funcTypeNumber = null;
        for (Map<String, Object> funcData : result) {
            // Functions are grouped by functypeNumber, and type order follows first appearance in
            // result.
            funcTypeNumber = (String) funcData.get("functypeNumber");
            funcList = funcNodeMap.get(funcTypeNumber);
            if (funcList == null) {
                funcList = new ArrayList<>(10);
                funcNodeMap.put(funcTypeNumber, funcList);
            }
            // For example, functypeNumber "MATH" gives a leaf with parent "MATH_@_FC" and the
            // function's uniquecode as id.
            funcList.add(new TreeNode(funcTypeNumber + "_@_" + "FC", String.valueOf(funcData.get("uniquecode")), (String)funcData.get("name")));

            if (!funcTypeNodeMap.containsKey(funcTypeNumber)) {
                // Function type nodes are created with an empty parent id, not "_@_FC", even
                // though they are later attached as children of the FC root.
                funcTypeNodeMap.put(funcTypeNumber, new TreeNode("", funcTypeNumber + "_@_" + "FC", (String)funcData.get("functypeName")));
            }
        }
        // 放入分类子节点
        TreeNode funcTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(funcTypeNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : funcTypeNodeMap.entrySet()) {
            funcTypeNode = entry.getValue();
            funcList = funcNodeMap.get(entry.getKey());
            funcTypeNode.setChildren(funcList);
            funcTypeNode.setExpend(isExpend);
            funcTypeNode.setIsOpened(isExpend);
            treeNodeList.add(funcTypeNode);
        }
        // 放入分类上级节点
        node.setChildren(treeNodeList);
        return nodeList;
    }
    
    /**
     * 
     * 查询数据分级定义树节点
     * @param name
     * @return
     * 
     */
    public static List<TreeNode> queryDataGradeDefineList(String name, boolean isExpend,Map<String, Map<String, Map<String, Object>>> dataMap){
        List<Map<String, Object>> result = null;
        // Only null means "no search"; the dmkey group is read in full in that case.
        if(name == null){
            result = FormulaDataServiceHelper.mapToList(dataMap.get("dmkey"));
        }else{
            result = FormulaDataServiceHelper.findItemByName(name, "dmkey",dataMap);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        TreeNode node = new TreeNode("", "_@_BR", ResManager.loadKDString("数据分级-BR", "FormulaItemOrFuncTreeHelper_7", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        if (result == null || result.size() == 0) {
            return nodeList;
        }
        /**
         * 将数据分级集放入类型MAP类型集合中
         */
        Map<String, List<TreeNode>> dmNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> dmTypeNodeMap = new LinkedHashMap<>(result.size());
        List<TreeNode> dmList = null;
        String dmTypeNumber = null;
        for (Map<String, Object> dmData : result) {
            // Grades are grouped by gradeNumber, which is used as the category id as it stands,
            // without the "_@_" kind suffix.
            dmTypeNumber = (String) dmData.get("gradeNumber");
            dmList = dmNodeMap.get(dmTypeNumber);
            if (dmList == null) {
                dmList = new ArrayList<>(10);
                dmNodeMap.put(dmTypeNumber, dmList);
            }
            // Leaves here take the row's id field rather than uniquecode, so getCheckTreeNodeList
            // matches data-grade leaves by that id.
            dmList.add(new TreeNode(dmTypeNumber, String.valueOf(dmData.get("id")), (String)dmData.get("name")));

            if (!dmTypeNodeMap.containsKey(dmTypeNumber)) {
                // The grade category node has an empty parent id and is labelled from the first
                // row's gradeName.
                dmTypeNodeMap.put(dmTypeNumber, new TreeNode("", dmTypeNumber, (String)dmData.get("gradeName")));
            }
        }
        // 放入分类子节点
        TreeNode dmTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(dmTypeNodeMap.size());
        // Grades are attached in order of first appearance, and each is expanded or collapsed to
        // match isExpend.
        for (Map.Entry<String, TreeNode> entry : dmTypeNodeMap.entrySet()) {
            dmTypeNode = entry.getValue();
            dmList = dmNodeMap.get(entry.getKey());
            dmTypeNode.setChildren(dmList);
            dmTypeNode.setExpend(isExpend);
            dmTypeNode.setIsOpened(isExpend);
            treeNodeList.add(dmTypeNode);
        }
        // 放入分类上级节点
        node.setChildren(treeNodeList);
        return nodeList;
    }

    /**
     * 
     * 打开公式示例页面
     * @param view
     * @param formId
     * @param type
     * @param args
     * 
     */
    public static void openFormulaExamplePage(IFormView view ,String formId, ShowType type, String args){
        // The show parameter carries the target form id, the open style and the content text.
        // view.showForm then opens that form from the calling view.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // 按指定方式打开
        showParameter.getOpenStyle().setShowType(type);
        // 设置内容参数
        showParameter.setCustomParam("content", args);
        view.showForm(showParameter);
    }

    /**
     * 获取公式示例内容
     */
    public static String getFormulaExample(){
        String example = "";
        // Reads from the hsbs_formulaexample entity through the shared data service helper.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_formulaexample");
        String queryField = "id,number,formulacontent";
        // Only rows with status "C" and enable "1" qualify. queryOne returns a single row, so only
        // one example text is used even if several rows match.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject result = helper.queryOne(queryField, new QFilter[]{filter});
        // When no row is found, a localized message saying no formula example is configured is
        // returned instead of an empty string.
        if(StringUtils.isNotBlank(result)) example = result.getString("formulacontent");
        else example = ResManager.loadKDString("沒有配置公式示例", "FormulaItemOrFuncTreeHelper_12", "swc-hsas-business", new Object[0]);
        return example;
    }
      
    /**
     * <p>根据指定节点的 id 去查找nodeList集合中的所有对应的叶子节点并返回</p>
     * @param nodeList
     * @param uniqueCodeSet
     * 
     */
    public static List<TreeNode> getCheckTreeNodeList(List<TreeNode> nodeList,Set<String> uniqueCodeSet){
    	// An empty or null code set returns a new empty list without walking the trees.
    	if(CollectionUtils.isEmpty(uniqueCodeSet)) return new ArrayList<TreeNode>(0);
		// Breadth-first walk: the roots are queued first, and the children of each branch are
		// appended, so matches come back level by level in tree order.
		Queue<TreeNode> waitToCheckQueue = new LinkedList<>();
		waitToCheckQueue.addAll(nodeList);
		List<TreeNode> checkNodeList = new ArrayList<>(10);
		TreeNode treeNode = null;
		List<TreeNode> childeList = null;
		while(waitToCheckQueue.size()>0){
			treeNode = waitToCheckQueue.poll();
			childeList = treeNode.getChildren();
			// Any node with children is only expanded and never matched, so a category or business
			// item whose id is in the set is not returned itself.
			if(CollectionUtils.isNotEmpty(childeList)){
				waitToCheckQueue.addAll(childeList);
				continue;
			}
			// Leaves are matched on their node id, which is the item uniquecode for most kinds,
			// the row id for data grades and the property uniquecode for business-item properties.
			if(uniqueCodeSet.contains(treeNode.getId())){
				checkNodeList.add(treeNode);
			}
		}
		return checkNodeList;
    }
}
