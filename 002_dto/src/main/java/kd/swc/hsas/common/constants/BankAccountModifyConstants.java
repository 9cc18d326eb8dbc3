package kd.swc.hsas.common.constants;

/**
 * 银行账号变更（hsas_acctmodifybill）的常量，供银行账号变更的帮助类实现。
 */
public interface BankAccountModifyConstants {
}
