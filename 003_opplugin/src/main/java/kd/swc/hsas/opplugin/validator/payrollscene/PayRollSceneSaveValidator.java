/*
 * Turns the problems that the payroll scene service finds in a scene's border rows into save
 * errors, one message for each problem key present in the map it returns.
 */
package kd.swc.hsas.opplugin.validator.payrollscene;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description: 算薪场景保存校验器（薪酬核算边界）
 */
public class PayRollSceneSaveValidator extends SWCDataBaseValidator {

    /**
     * Checks the calculation border entry through {@link SWCPayRollSceneService#getErrMarkAndInfoMap}:
     * rows whose attach condition is required must list business items, and the salary
     * calculation styles and business items used must be audited and enabled. Each kind of
     * problem found gives one message.
     */
    @Override
    public void validate() {
        super.validate();
        // One service instance is created before the loop and reused for every record.
        SWCPayRollSceneService service = SWCPayRollSceneService.createInstance();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            // The map is built for each record from that record's own entryentity rows only.
            Map<String, String> errMarkAndInfoMap = service.getErrMarkAndInfoMap(
                    extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity"));
            String errSeqs = errMarkAndInfoMap.get("calbordermulbd");
            // An absent key means no problem of that kind; the stored text is placed whole into
            // {0}.
            if (errSeqs != null) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "薪酬核算边界第{0}行的附加条件为必填，请选择业务项目。", "PayRollSceneSaveValidator_0",
                        "swc-hsas-opplugin", new Object[0]), errSeqs));
            }
            // Checked apart from the row check above, so one save can report all three kinds of
            // problem.
            String errStyles = errMarkAndInfoMap.get("salarycalcstyle.id");
            if (errStyles != null) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "薪资计算方式“{0}”不是已审核且可用的数据，请重新选择。", "PayRollSceneSaveValidator_1",
                        "swc-hsas-opplugin", new Object[0]), errStyles));
            }
            // The value under errMulBd fills the quoted slot of the business item message.
            String errBizItems = errMarkAndInfoMap.get("errMulBd");
            if (errBizItems != null) {
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString(
                        "业务项目“{0}”不是已审核且可用的数据，请重新选择。", "PayRollSceneSaveValidator_2",
                        "swc-hsas-opplugin", new Object[0]), errBizItems));
            }
        }
    }
}
