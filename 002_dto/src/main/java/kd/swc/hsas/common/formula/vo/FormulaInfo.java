/*
 * Carries one formula through parsing. The caller fills in the identity, the owner item, the
 * tokenized nodes and the lookup maps; the parser then reads those maps by name and records what
 * it used. Each lookup map has a matching set of unique codes, and these sets keep insertion order
 * and drop duplicates, so a code referenced twice is listed once, at its first position. Every
 * getter hands out the live collection, so changes made through it are seen by every later reader
 * of this instance.
 */
package kd.swc.hsas.common.formula.vo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个待解析的薪酬公式。输入：公式 id、名称、所属薪酬项目、是否折算项目公式、分词后的节点，以及公式可引用的
 * 项目与函数（按名称索引的信息，见 {@link #setItemAndFuncData(Map)}）。输出：解析时记下的各类引用的唯一编码、
 * 临时变量、RESULT 语句数和生成的执行代码。一次解析用一个实例。
 */
public class FormulaInfo {

    private String id;

    private String name;

    private SalaryItem salaryItem;

    private boolean prorateItemFormula;

    private List<OriginalNode> originalNodes;

    /**
     * Name-keyed lookup maps, one per reference kind; they default to empty, so lookups still work
     * if setItemAndFuncData is never called.
     */
    private Map<String, Map<String, Object>> slItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> bsItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> bsPropItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> spItemMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> ftMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> acMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> fcMap = new HashMap<>(16);

    private Map<String, Map<String, Object>> dmMap = new HashMap<>(16);

    /** 公式中定义的临时变量，按变量名 */
    private Map<String, Map<String, Object>> vrItemMap = new HashMap<>(16);

    /**
     * The unique codes actually referenced, one set per kind. Because LinkedHashSet keeps
     * first-use order and ignores repeats, adding SL codes A, B and then A again leaves [A, B].
     */
    private Set<String> slUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> bsUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> bspUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> spUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> ftUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> acUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> fcUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> dmUniqueCodeSet = new LinkedHashSet<>(16);

    private Set<String> vrUniqueCodeSet = new LinkedHashSet<>(16);

    /**
     * Starts at 0 and only increases through addResultCount; nothing resets it.
     */
    private int resultCount;

    /**
     * Null until setExecuteCode stores the generated code.
     */
    private String executeCode;

    /**
     * Takes the item and function data in the shape the formula data service loads it: keys
     * salaryitemkey, bsitemkey, bspropitemkey, spitemkey, ftitemkey, ackey, funcKey and dmkey,
     * each mapping a name to that item's info. A missing key leaves its map empty.
     */
    public void setItemAndFuncData(Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Each call replaces all eight lookup maps together, and dataMap must not be null because
        // get is called on it directly. vrItemMap is not touched, so variables recorded earlier
        // survive.
        slItemMap = copyOf(dataMap.get("salaryitemkey"));
        bsItemMap = copyOf(dataMap.get("bsitemkey"));
        bsPropItemMap = copyOf(dataMap.get("bspropitemkey"));
        spItemMap = copyOf(dataMap.get("spitemkey"));
        ftMap = copyOf(dataMap.get("ftitemkey"));
        acMap = copyOf(dataMap.get("ackey"));
        fcMap = copyOf(dataMap.get("funcKey"));
        dmMap = copyOf(dataMap.get("dmkey"));
    }

    private static Map<String, Map<String, Object>> copyOf(Map<String, Map<String, Object>> map) {
        // Copies only the outer map: the per-item info maps are shared with the caller, so editing
        // one here edits the caller's as well.
        return map == null ? new HashMap<>(16) : new HashMap<>(map);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalaryItem getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(SalaryItem salaryItem) {
        this.salaryItem = salaryItem;
    }

    /**
     * 折算项目公式：结果为数值，以公式 id 代替薪酬项目的唯一编码。
     */
    public boolean isProrateItemFormula() {
        return prorateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        this.prorateItemFormula = prorateItemFormula;
    }

    public List<OriginalNode> getOriginalNodes() {
        return originalNodes;
    }

    /**
     * Stored as given rather than copied, so later edits to the caller's list show up here.
     */
    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = originalNodes;
    }

    /**
     * Returns the live map, so a caller that puts entries into it changes what later lookups see.
     */
    public Map<String, Map<String, Object>> getSlItemMap() {
        return slItemMap;
    }

    public Map<String, Map<String, Object>> getBsItemMap() {
        return bsItemMap;
    }

    /**
     * 业务项目属性，按 "业务项目名称_@_属性名称"。
     */
    public Map<String, Map<String, Object>> getBsPropItemMap() {
        return bsPropItemMap;
    }

    public Map<String, Map<String, Object>> getSpItemMap() {
        return spItemMap;
    }

    public Map<String, Map<String, Object>> getFtMap() {
        return ftMap;
    }

    public Map<String, Map<String, Object>> getAcMap() {
        return acMap;
    }

    public Map<String, Map<String, Object>> getFcMap() {
        return fcMap;
    }

    /**
     * 数据分级结果，按 "分级名称_结果名称"。
     */
    public Map<String, Map<String, Object>> getDmMap() {
        return dmMap;
    }

    /**
     * Holds only the variables added through addVRItemDataToMap; setItemAndFuncData never fills
     * it.
     */
    public Map<String, Map<String, Object>> getVrItemMap() {
        return vrItemMap;
    }

    /**
     * Overwrites any earlier entry with the same name, so redefining a variable keeps only the
     * latest data.
     */
    public void addVRItemDataToMap(String name, Map<String, Object> vrData) {
        vrItemMap.put(name, vrData);
    }

    /**
     * Adding a code that is already present has no effect and keeps its original position.
     */
    public void addSlUniqueCode(String uniqueCode) {
        slUniqueCodeSet.add(uniqueCode);
    }

    public void addBsUniqueCode(String uniqueCode) {
        bsUniqueCodeSet.add(uniqueCode);
    }

    public void addBspUniqueCode(String uniqueCode) {
        bspUniqueCodeSet.add(uniqueCode);
    }

    public void addSpUniqueCode(String uniqueCode) {
        spUniqueCodeSet.add(uniqueCode);
    }

    public void addFtUniqueCode(String uniqueCode) {
        ftUniqueCodeSet.add(uniqueCode);
    }

    public void addAcUniqueCode(String uniqueCode) {
        acUniqueCodeSet.add(uniqueCode);
    }

    public void addFcUniqueCode(String uniqueCode) {
        fcUniqueCodeSet.add(uniqueCode);
    }

    public void addDmUniqueCode(String uniqueCode) {
        dmUniqueCodeSet.add(uniqueCode);
    }

    public void addVrUniqueCode(String uniqueCode) {
        vrUniqueCodeSet.add(uniqueCode);
    }

    /**
     * Like the other getters here, returns the set itself, not a copy.
     */
    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }

    /**
     * In the order first referenced, which is the order their declarations are emitted.
     */
    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    /**
     * Holds vrItem_0, vrItem_1... in definition order; its size numbers the next variable.
     */
    public Set<String> getVrUniqueCodeSet() {
        return vrUniqueCodeSet;
    }

    public int getResultCount() {
        return resultCount;
    }

    /**
     * Adds one per call; for example, two calls leave the count at 2.
     */
    public void addResultCount() {
        resultCount++;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }
}
