/*
 * Decides which of a person's bank cards to use for one pay detail, following that detail's pay
 * rule. matchBankCard first rejects a DTO that lacks a pay detail, pay rule, person range or
 * non-zero seq. It then asks matchRule for the rule rows. The first special rule whose content
 * matches the person range supplies them, and the default rows are used otherwise. The row at the
 * DTO's seq is taken, and matchPerBankCard filters the person's cards when that row's pay category
 * needs one. The chosen card id is written back to the DTO, and the boolean tells the caller
 * whether assignment succeeded.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;

/**
 * @Description 匹配规则
 */
public class MatchBankCardByRuleStrategy {
    private static final Log logger = LogFactory.getLog(UpdateCoverStrategy.class);


    /** 
     * @Description 规则策略
     */
    public boolean matchBankCard(AssignBankCardDTO assignBankCardDTO)
    {
        // 校验存入对象信息
        DynamicObject payDetail = assignBankCardDTO.getPayDetail();
        if(payDetail == null)
        {
            logger.info("Paydetail Null Pointer Exception：");
            return false;
        }
        // The detail id is used here only to label the log messages on each failure path.
        Long payDetailId = payDetail.getLong("id");
        DynamicObject payRule = assignBankCardDTO.getPayRule();
        if(payRule == null)
        {
            logger.info("PayRule Null Pointer Exception,paydetail Id：",payDetailId);
            return false;
        }
        PersonRangeDTO personRange = assignBankCardDTO.getPersonRange();
        if(personRange == null)
        {
            logger.info("PersonRange Null Pointer Exception,paydetail Id：",payDetailId);
            return false;
        }
        Integer seq = assignBankCardDTO.getSeq();
        // Seq is treated as a 1-based position into the matched rule rows, so zero cannot address
        // any row and is rejected like null.
        if(seq == null || seq == 0)
        {
            logger.info("Seq Null Pointer Exception,paydetail Id:",payDetailId);
            return false;
        }
        List<PaySalaryDTO> matchRuleList = matchRule(payRule,personRange);
        if(matchRuleList == null || matchRuleList.isEmpty())
        {
            logger.info("Can't match rule,paydetail Id：",payDetailId);
            return false;
        }
        // seq is 1-based, so the entry at index seq-1 is taken; a seq greater than the number of
        // matched rule rows returns false.
        if(seq > matchRuleList.size())
        {
            logger.info("Seq exceeds matched rule rows,paydetail Id:",payDetailId);
            return false;
        }
        // For example, seq 2 against three matched rows reads index 1, which is the second row.
        PaySalaryDTO matchRule = matchRuleList.get(seq-1);
        Long payCategoryId = matchRule.getPayCategoryId();
        Long relationId = matchRule.getPayrollacRelationId();
        Long bankPurposeId = matchRule.getBankPurposeId();

        // Categories outside NEEDBANKCARDIDS skip card matching and still succeed, storing 0 as
        // the chosen card.
        Long perBankCardId = 0L;
        if(PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId))
        {
            Set<Long> perBankCardSet = matchPerBankCard(payDetailId,bankPurposeId,relationId,assignBankCardDTO.getPerBankCardList());
            if(perBankCardSet == null || perBankCardSet.isEmpty())
            {
                logger.info("Person has no bank card match:",payDetailId);
                return false;
            }
            // Several qualifying cards count as a failure rather than picking one arbitrarily;
            // only a unique match is assigned.
            if(perBankCardSet.size() > 1 )
            {
                logger.info("Person has more than one bank card match:",payDetailId);
                return false;
            }
            perBankCardId = perBankCardSet.iterator().next();
        }
        assignBankCardDTO.setChosenPerBankCard(perBankCardId);
        return true;

    }

    
    /** 
     * @Description 匹配规则
     */
    private List<PaySalaryDTO> matchRule(DynamicObject payRule, PersonRangeDTO personRange) {
        // Special entries are tested in collection order, so when more than one rule content
        // matches, the earliest entry wins.
        DynamicObjectCollection specialEntity = payRule.getDynamicObjectCollection("specialentryentity");
        GeneralFilterCompareService service = new GeneralFilterCompareService();
        // 遍历所有的特殊规则 找到首个匹配的特殊规则
        DynamicObject matchRule = specialEntity.stream()
                .filter(s -> service.isMatch(s.getString("rulecontent"), personRange.getDtoNameLangMap()))
                .findFirst().orElse(null);

        // 没有特殊规则 使用默认规则
        if (matchRule == null) {
            // Reached both when there are no special entries and when none of them match the
            // person's attributes.
            DynamicObjectCollection defaultRule = payRule.getDynamicObjectCollection("opentryentity");
            return PaySalarySettingHelper.createDefaultRuleData(defaultRule);
        } else {
            DynamicObjectCollection specialRule = matchRule.getDynamicObjectCollection("subentryentity");
            return PaySalarySettingHelper.createSpecialRuleData(specialRule);
        }
    }


    
    /** 
     * @Description 人员银行卡规则匹配
     */
    private Set<Long> matchPerBankCard(Long payDetailId,Long bankPurposeId,Long relationId,List<DynamicObject> perBankCardList)
    {
        // An empty set is returned instead of null, and the caller rejects both the same way.
        if (perBankCardList == null || perBankCardList.size() == 0) {
            logger.info("Person Has No Bank Card Exception,paydetail Id is:", payDetailId);
            return Sets.newHashSetWithExpectedSize(16);
        }
        return perBankCardList.stream()
                .filter(card -> {
                    //银行卡中的银行 银行卡用途 是否满足规则的要求
                    Long bankRelationId = card.getLong("accountrelation.id");
                    // Gathers every purpose id attached to the card so the rule's purpose can be
                    // checked by membership.
                    Set<Long> bankPurposeIdSet = card
                            .getDynamicObjectCollection("cardpurpose").stream()
                            .map(b -> b.getLong("fbasedataid_id"))
                            .collect(Collectors.toSet());
                    // A zero purpose or zero relation on the rule acts as a wildcard for that
                    // condition. For example, purpose 0 and relation 5 accept any card whose
                    // account relation id is 5, whatever its purposes.
                    return (bankPurposeId == 0L || bankPurposeIdSet.contains(bankPurposeId)) &&
                            (relationId == 0L || bankRelationId.equals(relationId));
                })
                .map(card -> card.getLong("sourcevid"))
                .collect(Collectors.toSet());

    }
}
