/*
 * Validates proration rules on save, submit and change confirmation, after the parent validator's
 * base checks. checkData first collects the ids of every entity's numerator and denominator
 * formula and loads formula records once through searchFormula into an id-keyed map. It then
 * checks each entity's formulas via checkFormula and the entity's own area type and country via
 * checkAreaTypeAndCountry. checkFormula stops at the first failing rule, so each formula yields at
 * most one error, while the area/country check runs separately and can add another.
 */
package kd.swc.hsas.opplugin.validator.prorationrule;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
* 分段折算规则保存、提交、确认变更校验器
*
*/
public class ProrationRuleSaveValidator extends SWCDataBaseValidator {
    /**
     * Property names of the rule's numerator and denominator formula references, read in both
     * passes of checkData.
     */
    private static final String NUMERATORFORMULA = "numerator";
    private static final String DENOMINATORFORMULA = "denominator";
    @Override
    public void validate() {
        // The base validation runs before the operation-key test, so it applies to every
        // operation, not only the four listed below.
        super.validate();
        String operateKey = getOperateKey();
        if(SWCStringUtils.equals("save", operateKey) || SWCStringUtils.equals("submit", operateKey)
                || SWCStringUtils.equals("confirmchange", operateKey) || SWCStringUtils
                .equals("confirmchangenoaudit", operateKey)){
            checkData();
        }
    }

    /**
     * 保存时校验：
     * 1、分子分母公式是否处于启用且已审核状态 ，
     * 2、 分子分母公式的国家/地区是否一致，
     * 3、分子分母公式的使用方式是否为分段折算规则，
     * 4、最早生效日期是否小于分段折算规则的开始日期
     *
     */
    private void checkData() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        //业务单据多建议处理，减少查询次数
        Set<Long> formulaIdSet = new HashSet<>(dataEntities.length * 2);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject numerator = data.getDynamicObject(NUMERATORFORMULA);
            DynamicObject denominator = data.getDynamicObject(DENOMINATORFORMULA);
            if (numerator != null) {
                formulaIdSet.add(numerator.getLong("id"));
            }
            if (denominator != null) {
                formulaIdSet.add(denominator.getLong("id"));
            }
        }
        // A single lookup serves the whole batch; the second pass only reads from this map.
        Map<Long, DynamicObject> searchResult = searchFormula(formulaIdSet);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject numerator = data.getDynamicObject(NUMERATORFORMULA);
            DynamicObject denominator = data.getDynamicObject(DENOMINATORFORMULA);
            if (numerator != null) {
                // An id not found in the map yields null, and checkFormula then returns without
                // adding an error.
                DynamicObject formula = searchResult.get(numerator.getLong("id"));
                checkFormula(dataEntity, formula,false);
            }
            if (denominator != null) {
                DynamicObject formula = searchResult.get(denominator.getLong("id"));
                checkFormula(dataEntity, formula,true);
            }
            // Runs whether or not either formula is set, so the area/country rules apply to every
            // rule entity.
            checkAreaTypeAndCountry(dataEntity);
        }
    }

    /**
     * 判断操作基于已保存的数据, 且满足相应条件,则做校验
     *
     */
    private void checkFormula(ExtendedDataEntity dataEntity, DynamicObject formula,boolean isDenominator){
        String failMsg;
        if (formula == null) {
            return;
        }
        //获取公式的国家地区是否一致
        String areaType = formula.getString("areatype");
        // Only a formula whose area type is "2" must match the rule's country; for example formula
        // country 10 against rule country 20 adds the mismatch message and skips the status, usage
        // and date checks.
        if (SWCStringUtils.equals(areaType,"2")){
            long countryId = formula.getLong("country.id");
            long curDataCountryId = dataEntity.getDataEntity().getLong("country.id");
            if (countryId != curDataCountryId){
                failMsg = isDenominator
                        ? ResManager.loadKDString("分母公式的国家/地区与分段折算规则的国家/地区不匹配，请重新选择数据。",
                        "ProrationRuleSaveValidator_0",
                        "swc-hsas-opplugin")
                        : ResManager.loadKDString("分子公式的国家/地区与分段折算规则的国家/地区不匹配，请重新选择数据。",
                        "ProrationRuleSaveValidator_1",
                        "swc-hsas-opplugin");
                addErrorMessage(dataEntity, failMsg);
                return;
            }
        }

        //获取公式的审核状态与是否启禁用状态进行校验
        String status = formula.getString("status");
        String enable = formula.getString("enable");
        // Both conditions must hold: status must be "C" and enable must be "1", and either one
        // differing adds the error.
        if (!SWCStringUtils.equals(status, "C") || !SWCStringUtils.equals(enable, "1")) {
            failMsg = isDenominator
                    ? ResManager.loadKDString("分母公式未审核或为禁用状态，请重新选择数据。",
                    "ProrationRuleSaveValidator_2",
                    "swc-hsas-opplugin")
                    : ResManager.loadKDString("分子公式未审核或为禁用状态，请重新选择数据。",
                    "ProrationRuleSaveValidator_3",
                    "swc-hsas-opplugin");
            addErrorMessage(dataEntity, failMsg);
            return;
        }
        //获取公式的公式用途 是否为分段折算规则
        String useType = formula.getString("usetype");
        // The formula's usage type must be "1"; any other value, including empty, fails.
        if (!SWCStringUtils.equals(useType, "1")) {
            failMsg = isDenominator
                    ? ResManager.loadKDString("分母公式的公式用途不为“分段折算规则”，请重新选择数据。",
                    "ProrationRuleSaveValidator_4",
                    "swc-hsas-opplugin")
                    : ResManager.loadKDString("分子公式的公式用途不为“分段折算规则”，请重新选择数据。",
                    "ProrationRuleSaveValidator_5",
                    "swc-hsas-opplugin");
            addErrorMessage(dataEntity, failMsg);
            return;
        }
        Date firstBsed = formula.getDate("firstbsed");
        Date bsed = dataEntity.getDataEntity().getDate("bsed");
        // The date rule is skipped when either date is absent; a formula first effective one day
        // after the rule's start date fails, while the same day passes.
        if (firstBsed != null && bsed != null) {
            if (firstBsed.after(bsed)) {
                failMsg = isDenominator
                        ? ResManager.loadKDString("分母公式的最早生效日期大于分段折算规则当前生效日期，还未生效，请重新选择数据。",
                        "ProrationRuleSaveValidator_6",
                        "swc-hsas-opplugin")
                        : ResManager.loadKDString("分子公式的最早生效日期大于分段折算规则当前生效日期，还未生效，请重新选择数据。",
                        "ProrationRuleSaveValidator_7",
                        "swc-hsas-opplugin");
                addErrorMessage(dataEntity, failMsg);
            }
        }
    }

    /**
     * Returns an empty map for an empty id set without querying; otherwise it reads hsas_formula
     * under the history-current filter, selecting exactly the fields checkFormula uses, and keys
     * each row by its id.
     */
    private Map<Long, DynamicObject> searchFormula(Set<Long> formulaIdSet) {
        if (CollectionUtils.isEmpty(formulaIdSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        DynamicObjectCollection formulas = helper.queryOriginalCollection(
                "id,useorg.id,status,enable,usetype,firstbsed,areatype,country.id", new QFilter[] { BaseDataHisHelper.getHisCurrFilter() });
        return formulas.stream().collect(Collectors.toMap((formula) -> {
            return formula.getLong("id");
        }, (formula) -> {
            return formula;
        }));
    }

    /**
     * Enforces that area type is filled, that type "2" comes with a non-zero country id and that
     * type "1" comes with country id 0; other non-empty types pass, and the else-if chain adds at
     * most one message.
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity){
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");

        String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "ProrationRuleSaveValidator_8",
                "swc-hsbs-opplugin");

        if (SWCStringUtils.isEmpty(areatype)) {
            addErrorMessage(dataEntity, errorMsg);
        }
        else if(SWCStringUtils.equals("2", areatype) && 0L == countryId){
           addErrorMessage(dataEntity, errorMsg);
       }
       else if(SWCStringUtils.equals("1", areatype) && 0L != countryId){
           addErrorMessage(dataEntity, errorMsg);
       }
    }
}
