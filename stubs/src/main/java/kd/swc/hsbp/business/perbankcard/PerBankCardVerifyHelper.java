// Replacement of the shared payroll base library's personal bank card validation helper.
package kd.swc.hsbp.business.perbankcard;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.PerBankCardVO;

/**
 * 个人银行卡（hrpi_perbankcard）新增与修改前的校验；同一张卡的各版本（boid 为该卡）不算重复。
 * 不通过的卡写入错误信息（{@link PerBankCardVO#setErrorMsg}），每张卡只记第一条。
 */
public class PerBankCardVerifyHelper {

    private static final String CARD_ENTITY = "hrpi_perbankcard";

    private static final String RESOURCE = "swc-hsbp-business";

    private PerBankCardVerifyHelper() {
    }

    /**
     * 新增的卡：必填项齐全，同一人员没有同卡号的现有卡，本批中也不重复。
     */
    public static void saveValidate(List<PerBankCardVO> cards) {
        validate(cards, false);
    }

    /**
     * 修改的卡：要修改的卡（id 为其业务对象 id）存在，必填项齐全，同一人员的其他卡没有同卡号。
     */
    public static void changeValidate(List<PerBankCardVO> cards) {
        validate(cards, true);
    }

    private static void validate(List<PerBankCardVO> cards, boolean change) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CARD_ENTITY);
        Set<String> batchKeys = new HashSet<>(cards.size());
        for (PerBankCardVO card : cards) {
            if (change && (isEmptyId(card.getId()) || !helper.isExists(card.getId()))) {
                card.setErrorMsg(ResManager.loadKDString("要修改的银行卡不存在。", "PerBankCardVerifyHelper_0", RESOURCE));
            } else if (isBlank(card.getBankCardNum()) || isBlank(card.getUserName())
                || isEmptyId(card.getBankDepositId()) || isEmptyId(card.getPersonId())) {
                card.setErrorMsg(ResManager.loadKDString("银行卡号、账户名称、开户银行和人员不能为空。", "PerBankCardVerifyHelper_1",
                    RESOURCE));
            } else if (!batchKeys.add(card.getPersonId() + "#" + card.getBankCardNum().trim())
                || hasSameCardNumber(helper, card)) {
                card.setErrorMsg(String.format(ResManager.loadKDString("该人员已有卡号为%s的银行卡。",
                    "PerBankCardVerifyHelper_2", RESOURCE), card.getBankCardNum().trim()));
            }
        }
    }

    private static boolean hasSameCardNumber(SWCDataServiceHelper helper, PerBankCardVO card) {
        QFilter filter = new QFilter("bankcardnum", "=", card.getBankCardNum().trim());
        filter.and("person.id", "=", card.getPersonId());
        long cardId = card.getId() == null ? 0L : card.getId();
        filter.and("id", "!=", cardId).and("boid", "!=", cardId);
        return helper.isExists(new QFilter[] {filter});
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}
