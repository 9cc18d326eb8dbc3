/*
 * Fills AssignBankCardDTO batches for rule-based card assignment and writes the chosen card back
 * to the pay details. The setters depend on each other: the salary file must be set before the pay
 * setting, bank cards and person range, and the pay setting and entry id must be set before the
 * sequence. The file, setting, rule and card lookups query per batch rather than per detail and
 * join the results back by id. A detail whose file, setting or rule is not found gets null for
 * that field.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按规则为发放明细配卡时，批量准备配卡信息并回写选中的银行卡。
 * <p>
 * 发放明细（hsas_paydetail）记着它的档案版本（salaryfilehis）和来源的发放设置分录
 * （paysettingentryid）；配卡按人员薪资档案当前的发放设置和它引用的发放账户配置进行。
 */
public class AssignBankCardHelper {

    private AssignBankCardHelper() {
    }

    /**
     * 发放明细来源的发放设置分录
     */
    public static void setPaySettingEntryIdForBatchDTO(List<AssignBankCardDTO> dtos) {
        for (AssignBankCardDTO dto : dtos) {
            // Read straight from the detail; the later sequence lookup matches setting entries
            // against this id.
            dto.setPaySettingEntryId(dto.getPayDetail().getLong("paysettingentryid"));
        }
    }

    /**
     * 发放明细的档案版本所属的人员薪资档案
     */
    public static void setSalaryFileForBatchDTO(List<AssignBankCardDTO> dtos) {
        Set<Long> versionIds = dtos.stream().map(dto -> dto.getPayDetail().getLong("salaryfilehis.id"))
            .collect(Collectors.toSet());
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        Map<Long, Long> versionFileMap = new HashMap<>(versionIds.size());
        // Each version row gives its boid, the salary file that the detail's version belongs to;
        // the files are then loaded by those ids.
        fileHelper.queryOriginalCollection("id,boid", new QFilter[] {new QFilter("id", "in", versionIds)})
            .forEach(version -> versionFileMap.put(version.getLong("id"), version.getLong("boid")));
        Map<Long, DynamicObject> fileMap = toIdMap(fileHelper
            .query(new QFilter[] {new QFilter("id", "in", new HashSet<>(versionFileMap.values()))}));
        for (AssignBankCardDTO dto : dtos) {
            Long fileId = versionFileMap.get(dto.getPayDetail().getLong("salaryfilehis.id"));
            // A version with no boid row leaves the salary file null, and every later setter skips
            // such a DTO.
            dto.setSalaryFile(fileId == null ? null : fileMap.get(fileId));
        }
    }

    /**
     * 人员薪资档案当前的发放设置，及其引用的发放账户配置
     */
    public static void setPaySettingForBatchDTO(List<AssignBankCardDTO> dtos) {
        Set<Long> fileIds = dtos.stream().filter(dto -> dto.getSalaryFile() != null)
            .map(dto -> dto.getSalaryFile().getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("salaryfile.id", "in", fileIds);
        // Only the current version of each pay setting is read.
        BaseDataHisHelper.addHisCurrFilter(filter);
        Map<Long, DynamicObject> fileSettingMap = new HashMap<>(fileIds.size());
        for (DynamicObject paySetting : new SWCDataServiceHelper("hsas_paysetting").query(new QFilter[] {filter})) {
            // putIfAbsent keeps the first setting returned for a file if more than one comes back.
            fileSettingMap.putIfAbsent(paySetting.getLong("salaryfile.id"), paySetting);
        }
        Set<Long> ruleIds = fileSettingMap.values().stream().map(setting -> setting.getLong("payrule.id"))
            .collect(Collectors.toSet());
        Map<Long, DynamicObject> ruleMap = toIdMap(new SWCDataServiceHelper("hsas_payaccountcfg")
            .query(new QFilter[] {new QFilter("id", "in", ruleIds)}));
        for (AssignBankCardDTO dto : dtos) {
            DynamicObject paySetting = dto.getSalaryFile() == null ? null
                : fileSettingMap.get(dto.getSalaryFile().getLong("id"));
            dto.setPaySetting(paySetting);
            // A setting whose rule is not found is still set, with a null rule.
            dto.setPayRule(paySetting == null ? null : ruleMap.get(paySetting.getLong("payrule.id")));
        }
    }

    /**
     * 来源分录在发放设置中的序号（从 1 起）；找不到分录时为 null
     */
    public static void setSeqForBatchDTO(List<AssignBankCardDTO> dtos) {
        for (AssignBankCardDTO dto : dtos) {
            Integer seq = null;
            if (dto.getPaySetting() != null) {
                DynamicObjectCollection entries = dto.getPaySetting().getDynamicObjectCollection("entryentity");
                // The sequence is position plus one: a matching entry at index 2 gives seq 3; no
                // match, or no pay setting, leaves seq null.
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).getLong("id") == dto.getPaySettingEntryId()) {
                        seq = i + 1;
                        break;
                    }
                }
            }
            dto.setSeq(seq);
        }
    }

    /**
     * 人员当前可用（未删除）的银行卡
     */
    public static void setEableBankCardSetForBatchDTO(List<AssignBankCardDTO> dtos) {
        Set<Long> personIds = dtos.stream().filter(dto -> dto.getSalaryFile() != null)
            .map(dto -> dto.getSalaryFile().getLong("person.id")).collect(Collectors.toSet());
        // Cards of the persons behind the files, current version only and not marked deleted,
        // grouped by person id.
        QFilter filter = new QFilter("person.id", "in", personIds).and("isdelete", "=", Boolean.FALSE);
        BaseDataHisHelper.addHisCurrFilter(filter);
        Map<Long, List<DynamicObject>> personCardMap = Arrays.stream(
            new SWCDataServiceHelper("hrpi_perbankcard").query(new QFilter[] {filter}))
            .collect(Collectors.groupingBy(card -> card.getLong("person.id")));
        for (AssignBankCardDTO dto : dtos) {
            List<DynamicObject> cards = dto.getSalaryFile() == null ? null
                : personCardMap.get(dto.getSalaryFile().getLong("person.id"));
            dto.setPerBankCardList(cards == null ? new ArrayList<>(0) : cards);
        }
    }

    /**
     * 人员范围信息，用于匹配发放账户配置的特殊规则
     */
    public static void setPersonRangeForBatchDTO(List<AssignBankCardDTO> dtos) {
        for (AssignBankCardDTO dto : dtos) {
            DynamicObject salaryFile = dto.getSalaryFile();
            if (salaryFile != null) {
                // Unlike the setters above, the range is looked up one detail at a time.
                dto.setPersonRange(PaySalarySettingHelper.getPersonFileInfo(salaryFile.getLong("person.id"), salaryFile));
            }
        }
    }

    /**
     * 把选中的银行卡写回发放明细；不需要银行卡（0）的明细清空银行卡
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> dtos) {
        Map<Long, Long> chosenMap = new HashMap<>(dtos.size());
        for (AssignBankCardDTO dto : dtos) {
            // Keyed by detail id; if two DTOs hold the same detail, the later choice wins.
            chosenMap.put(dto.getPayDetail().getLong("id"), dto.getChosenPerBankCard());
        }
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Only id and perbankcard are loaded, so just the card field is set before the update.
        DynamicObject[] payDetails = payDetailHelper.query("id,perbankcard",
            new QFilter[] {new QFilter("id", "in", chosenMap.keySet())});
        for (DynamicObject payDetail : payDetails) {
            Long chosen = chosenMap.get(payDetail.getLong("id"));
            // Null and 0 both clear the card: a choice of 0 is stored as null, while any other id,
            // say 1001, is stored as it is.
            payDetail.set("perbankcard", chosen == null || chosen == 0L ? null : chosen);
        }
        payDetailHelper.update(payDetails);
    }

    private static Map<Long, DynamicObject> toIdMap(DynamicObject[] objects) {
        // Duplicate ids keep the first object instead of throwing, as toMap would by default.
        return Arrays.stream(objects).collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a));
    }
}
