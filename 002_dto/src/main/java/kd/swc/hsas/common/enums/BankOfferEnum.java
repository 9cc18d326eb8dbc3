/*
 * Maps bank offer states to stored codes and groups them into two fixed lists for filtering.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 发放明细的报盘状态（hsas_paydetail.bankofferstatus）。
 */
public enum BankOfferEnum {

    /** 未引出 */
    UNDEXPORT("1"),
    /** 引出中 */
    EXPORTING("2"),
    /** 已引出 */
    EXPORTED("3"),
    /** 银行中止（已作废） */
    INVALIDED("4");

    /**
     * Built once from the codes and wrapped as unmodifiable, so callers share one list; add() on
     * it throws UnsupportedOperationException.
     */
    private static final List<String> BANK_OFFER_ARRAY =
        Collections.unmodifiableList(Arrays.asList(UNDEXPORT.code, INVALIDED.code));

    /**
     * Built the same way. The two lists do not overlap and together cover all four states.
     */
    private static final List<String> BANK_OFFER_EXPORT_ARRAY =
        Collections.unmodifiableList(Arrays.asList(EXPORTING.code, EXPORTED.code));

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 还可以（重新）报盘的状态：未引出、银行中止。
     */
    public static List<String> getBankOfferArray() {
        return BANK_OFFER_ARRAY;
    }

    /**
     * 已交给银行处理的状态：引出中、已引出。
     */
    public static List<String> getBankOfferExportArray() {
        return BANK_OFFER_EXPORT_ARRAY;
    }
}
