package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 *描述：薪资档案以已审核状态保存时的人员许可校验器
 *
 */
public class PersonCertValidator extends SWCDataBaseValidator {

    private static final String APP_ID = "/UHMBBGZQ65X";

    /**
     * The save of an audited file records a licence for its person afterwards. Persons who already
     * hold a licence detail pass; for the others the licence is verified, and when it forbids,
     * each of their files gets the licence message.
     */
    @Override
    public void validate() {
        super.validate();
        Map<Long, List<ExtendedDataEntity>> pidEntityMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The save takes the person from the employee when the file has none.
            long pid = dataEntity.getLong("person.personindexid");
            if (pid == 0L) {
                pid = dataEntity.getLong("employee.person.personindexid");
            }
            // Files of the same person share one entry, so each person is queried and verified
            // once and a forbidden result marks all of that person's files. When neither the file
            // nor its employee gives a person, the file is grouped under key 0.
            pidEntityMap.computeIfAbsent(pid, key -> new ArrayList<>(1)).add(extendedDataEntity);
        }
        // Every file adds a key, so this is empty only when there are no files.
        if (pidEntityMap.isEmpty()) {
            return;
        }
        DynamicObject[] certDetails = SWCCertCommonHelper.queryCertDetail(APP_ID, "hsas_salaryfile",
                new ArrayList<>(pidEntityMap.keySet()));
        for (DynamicObject certDetail : certDetails) {
            // A person with a licence detail is dropped here, which keeps them out of the verify
            // call and out of the error loop.
            pidEntityMap.remove(certDetail.getLong("pid"));
        }
        if (pidEntityMap.isEmpty()) {
            return;
        }
        Map<String, Object> certResult = SWCCertCommonHelper.verifyCert(APP_ID, "hsas_salaryfile",
                new ArrayList<>(pidEntityMap.keySet()));
        // Anything but Boolean TRUE lets every remaining file pass, including a missing
        // isforbidden key.
        if (!Boolean.TRUE.equals(certResult.get("isforbidden"))) {
            return;
        }
        // The verify call gives one message, and it goes to every file still in the map.
        String message = (String) ((Map<String, Object>) certResult.get("msg")).get("message");
        for (List<ExtendedDataEntity> extendedDataEntities : pidEntityMap.values()) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                this.addErrorMessage(extendedDataEntity, message);
            }
        }
    }
}
