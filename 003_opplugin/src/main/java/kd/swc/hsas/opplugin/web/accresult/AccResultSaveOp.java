/*
 * Before the save transaction, rounds each accumulated result's value and every adjust-entry
 * amount to the accumulator's precision, and fills in a missing person index from the person
 * records. onPreparePropertys loads the fields read later, and onAddValidators attaches
 * AccResultSaveValidator. beforeExecuteOperationTransaction makes a single pass that rounds values
 * and groups index-less records by person id. It then runs one batched query against hsas_personhr
 * and writes each returned personindexid back onto the grouped records.
 */
package kd.swc.hsas.opplugin.web.accresult;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.opplugin.validator.accresult.AccResultSaveValidator;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 累算值明细保存前,按精度处理累算值并补全人员索引
 * 
 * */
public class AccResultSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 累算器
        e.getFieldKeys().add("acc");
        // 员工
        e.getFieldKeys().add("employee");
        // 薪资档案
        e.getFieldKeys().add("salaryfile");
        // 累算开始日期
        e.getFieldKeys().add("startdate");
        // 累算结束日期
        e.getFieldKeys().add("enddate");
        // 币别
        e.getFieldKeys().add("currency");
        // 累算值
        e.getFieldKeys().add("resultvalue");
        // 轧差分录
        e.getFieldKeys().add("adjustentry");
        // 人员索引
        e.getFieldKeys().add("personindexid");
        // Loads the employee's person reference, so the save hook can read employee.person.id for
        // records whose own index is still empty.
        e.getFieldKeys().add("employee.person.personindexid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AccResultSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] accResultArray = e.getDataEntities();

        // Keyed by person id. The record count is used as the expected size because it is the
        // upper bound on distinct persons.
        Map<Long, List<DynamicObject>> dataOfPersonId = Maps.newHashMapWithExpectedSize(accResultArray.length);

        for (DynamicObject accResult : accResultArray) {

            long dataTypeId = accResult.getLong("acc.datatype.id");
            long dataRoundId = accResult.getLong("acc.dataround.id");
            // The scale comes from the currency's amount precision for the money data type, and
            // from the accumulator's precision setting for every other type. The same scale is
            // reused for the adjust entries below.
            int newScale;

            // 货币型
            if (1020L == dataTypeId) {
                newScale = accResult.getInt("currency.amtprecision");
            } else {
                newScale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
            }

            long personIndexId = accResult.getLong("personindexid");
            // A value of 0 means no index is stored yet. Such records are grouped under their
            // person id, so several results for one person share a single lookup.
            if (0 == personIndexId) {
                List<DynamicObject> data = dataOfPersonId.computeIfAbsent(accResult.getLong("employee.person.id"),
                    (k) -> Lists.newArrayListWithExpectedSize(10));
                data.add(accResult);
            }

            BigDecimal resultValue = accResult.getBigDecimal("resultvalue");
            // The rounding mode comes from the accumulator's rounding setting. For example, with
            // scale 2 and a half-up mode, 12.345 becomes 12.35 and 7 becomes 7.00.
            resultValue = resultValue.setScale(newScale, BankOfferHelper.getRoundingMode(dataRoundId));
            accResult.set("resultvalue", resultValue);

            // Every adjust entry keeps its own amount, rounded with the same scale and rounding
            // setting as resultvalue.
            DynamicObjectCollection entryList = accResult.getDynamicObjectCollection("adjustentry");
            if (!CollectionUtils.isEmpty(entryList)) {
                for (DynamicObject entry : entryList) {
                    entry.set("adjustamount", entry.getBigDecimal("adjustamount").setScale(newScale,
                        BankOfferHelper.getRoundingMode(dataRoundId)));
                }
            }
        }

        // Skips the query entirely when every record already carries an index.
        if (!CollectionUtils.isEmpty(dataOfPersonId)) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_personhr");
            // A single query covers all collected person ids and fetches only the id and index
            // columns.
            DynamicObject[] ids = serviceHelper.queryOriginalArray("id,personindexid",
                    new QFilter[] {new QFilter("id", "in", dataOfPersonId.keySet())});

            if (!ArrayUtils.isEmpty(ids)) {
                for (DynamicObject id : ids) {
                    long personId = id.getLong("id");
                    long personIndexId = id.getLong("personindexid");
                    // All records of the same person receive the same index. A person the query
                    // does not return leaves its records at 0.
                    List<DynamicObject> data = dataOfPersonId.get(personId);
                    if (!CollectionUtils.isEmpty(data)) {
                        for (DynamicObject datum : data) {
                            datum.set("personindexid", personIndexId);
                        }
                    }
                }
            }
        }

    }
}
