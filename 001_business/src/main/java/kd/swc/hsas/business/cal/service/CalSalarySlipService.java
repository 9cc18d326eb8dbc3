/*
 * Releases and recovers salary slips by reading eligible hsas_calperson rows, loading their
 * existing slips keyed by person, and writing new or updated slips together with the persons'
 * salarystatus. Both operations select persons the same way: explicit person ids when given,
 * otherwise every person of the tasks, narrowed by a status filter. Release then notifies each
 * person's user. It ends by freeing each task's create-salary-slip operation lock, whether it
 * returns early, completes or throws.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

/**
 * 工资条发布与撤回服务
 * <p>
 * A released salary slip is one hsas_salaryslip row per calculation person (calperson, caltask,
 * salaryview, salaryviewv, caption, remark, invaliddate, encryptlevel, encrypttype, releasestatus,
 * releasetime, releaser); the person's salarystatus follows it. Releasing takes the persons given
 * (or all persons of the tasks when none are given) whose status allows it: never released or
 * failed ones when payUnCreate, recovered or invalid ones when payCreate.
 */
public class CalSalarySlipService {

    private static final Log logger = LogFactory.getLog(CalSalarySlipService.class);

    private static final String SLIP_ENTITY = "hsas_salaryslip";

    /**
     * 发布工资条；结束时释放各核算任务的生成工资条锁
     *
     * @param dto 发布请求
     */
    public void sendSalarySlip(CalSalarySlipOperationDTO dto) {
        // The try exists for its finally block: each task's lock is released on every exit path,
        // including the two early returns below.
        try {
            // A null filter means neither payUnCreate nor payCreate is set, so no person is
            // eligible and nothing is written.
            QFilter statusFilter = getReleaseStatusFilter(dto);
            if (statusFilter == null) {
                return;
            }
            // Person ids, when present, take precedence over the task ids; the status filter is
            // added to whichever of the two is used.
            DynamicObject[] calPersons = queryCalPersons(dto.getTaskIdList(), dto.getCalPersonIdList(), statusFilter);
            if (calPersons.length == 0) {
                return;
            }
            CalSalarySlipViewDTO view = dto.getViewDTO();
            // Existing slips are loaded in one query and reused, so a person released before gets
            // that row updated rather than a second row.
            Map<Long, DynamicObject> slipMap = getSlipMap(calPersons);
            SWCDataServiceHelper slipHelper = new SWCDataServiceHelper(SLIP_ENTITY);
            List<DynamicObject> slips = new ArrayList<>(calPersons.length);
            // One user id and one timestamp are shared by every slip written in this call.
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            for (DynamicObject calPerson : calPersons) {
                long calPersonId = calPerson.getLong("id");
                DynamicObject slip = slipMap.get(calPersonId);
                // The old view is kept only where a slip with a view exists; any other slip takes
                // the chosen view.
                boolean keepView = Boolean.TRUE.equals(dto.getUseOldView()) && slip != null
                    && slip.getLong("salaryview") != 0L;
                if (slip == null) {
                    // A new slip is bound to its person and that person's task; an existing slip
                    // keeps its own.
                    slip = slipHelper.generateEmptyDynamicObject();
                    slip.set("calperson", calPersonId);
                    slip.set("caltask", calPerson.getLong("caltask.id"));
                }
                if (!keepView) {
                    slip.set("salaryview", view.getSalaryViewId());
                    slip.set("salaryviewv", view.getSalaryViewVid());
                }
                slip.set("caption", view.getCaption());
                slip.set("remark", view.getRemark());
                slip.set("invaliddate", view.getInvalidDate());
                // An unset encryption level or type is stored as null rather than failing on
                // getCode.
                slip.set("encryptlevel", view.getEncryptLevel() == null ? null : view.getEncryptLevel().getCode());
                slip.set("encrypttype", view.getEncryptType() == null ? null : view.getEncryptType().getCode());
                slip.set("releasestatus", ReleaseStateEnum.RELEASED.getCode());
                slip.set("releasetime", now);
                slip.set("releaser", userId);
                slips.add(slip);
                // The status changes only in memory here; it is persisted by the person update
                // after the slips are saved.
                calPerson.set("salarystatus", ReleaseStateEnum.RELEASED.getCode());
            }
            // Slips are saved before persons, and messages go out only after both writes have
            // returned.
            slipHelper.save(slips.toArray(new DynamicObject[0]));
            new SWCDataServiceHelper("hsas_calperson").update(calPersons);
            sendReleaseMsg(view, calPersons);
        } finally {
            // Every task in the request is released, including tasks that had no eligible person.
            for (Long taskId : dto.getTaskIdList()) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                    CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
    }

    /**
     * 撤回已发布的工资条：核算人员与工资条的状态改为已撤回
     *
     * @param taskIdList 核算任务id
     * @param calList 核算人员id，为空时撤回核算任务的全部人员
     */
    public void recoverSalarySlip(List<Long> taskIdList, List<Long> calList) {
        // Only persons whose salarystatus is released are recovered; any other person in the list
        // is skipped without notice.
        QFilter releasedFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        DynamicObject[] calPersons = queryCalPersons(taskIdList, calList, releasedFilter);
        if (calPersons.length == 0) {
            return;
        }
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("salarystatus", ReleaseStateEnum.RECOVERED.getCode());
        }
        // Persons without a slip row still get the recovered status; only slips that already exist
        // are changed.
        Map<Long, DynamicObject> slipMap = getSlipMap(calPersons);
        for (DynamicObject slip : slipMap.values()) {
            slip.set("releasestatus", ReleaseStateEnum.RECOVERED.getCode());
        }
        new SWCDataServiceHelper(SLIP_ENTITY).update(slipMap.values().toArray(new DynamicObject[0]));
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
    }

    private QFilter getReleaseStatusFilter(CalSalarySlipOperationDTO dto) {
        // Example: with both flags true the result is the unreleased-or-failed filter OR the
        // recovered-or-invalid filter; with one flag it is that flag's filter alone.
        QFilter filter = null;
        if (Boolean.TRUE.equals(dto.getPayUnCreate())) {
            filter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
        }
        if (Boolean.TRUE.equals(dto.getPayCreate())) {
            QFilter payedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
            filter = filter == null ? payedFilter : filter.or(payedFilter);
        }
        return filter;
    }

    private DynamicObject[] queryCalPersons(List<Long> taskIdList, List<Long> calPersonIdList, QFilter statusFilter) {
        QFilter filter;
        // An empty person list counts as absent and falls back to the task ids.
        if (calPersonIdList != null && !calPersonIdList.isEmpty()) {
            filter = new QFilter("id", "in", calPersonIdList);
        } else if (taskIdList != null && !taskIdList.isEmpty()) {
            filter = new QFilter("caltask.id", "in", taskIdList);
        } else {
            // With neither persons nor tasks, no query is run and the caller gets an empty array.
            return new DynamicObject[0];
        }
        filter.and(statusFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // salarystatus is rewritten later, caltask.id binds new slips, caltask.name fills the
        // message text and salaryfile.person.id is used to find the user to notify.
        return helper.query("id,salarystatus,caltask.id,caltask.name,salaryfile.person.id", new QFilter[] {filter});
    }

    /**
     * Keyed by each slip's calperson; if several slips point to one person, the last one loaded is
     * kept.
     */
    private Map<Long, DynamicObject> getSlipMap(DynamicObject[] calPersons) {
        List<Long> calPersonIds = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            calPersonIds.add(calPerson.getLong("id"));
        }
        SWCDataServiceHelper slipHelper = new SWCDataServiceHelper(SLIP_ENTITY);
        // Slips are loaded as full objects because they are changed and saved back.
        DynamicObject[] slips = slipHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("calperson", "in", calPersonIds)});
        Map<Long, DynamicObject> slipMap = new HashMap<>(slips.length);
        for (DynamicObject slip : slips) {
            slipMap.put(slip.getLong("calperson"), slip);
        }
        return slipMap;
    }

    /**
     * 按工资条视图的通知设置，向每个人员的用户发送发布通知，每种通知一条
     */
    private void sendReleaseMsg(CalSalarySlipViewDTO view, DynamicObject[] calPersons) {
        List<CalSalarySlipMSGDTO> msgDTOs = view.getMsgDTOs();
        if (msgDTOs == null || msgDTOs.isEmpty()) {
            return;
        }
        List<Long> personIds = new ArrayList<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            personIds.add(calPerson.getLong("salaryfile.person.id"));
        }
        // Users are looked up in a single call for all persons rather than once per person.
        Map<Long, Long> personUserMap = getPersonUserMap(personIds);
        String title = ResManager.loadKDString("工资条发布通知", "CalSalarySlipService_0", "swc-hsas-business");
        for (DynamicObject calPerson : calPersons) {
            Long userId = personUserMap.get(calPerson.getLong("salaryfile.person.id"));
            // A person without a user cannot be notified; the slip stays released.
            if (userId == null || userId == 0L) {
                continue;
            }
            // The text names the person's own task, so persons from different tasks get different
            // content; the caption is the same for everyone.
            String content = String.format(ResManager.loadKDString("您在核算任务%s中的工资条《%s》已发布。",
                "CalSalarySlipService_1", "swc-hsas-business"), calPerson.getString("caltask.name"), view.getCaption());
            // One message is sent per notification setting, each with its own template scene and
            // notify type.
            for (CalSalarySlipMSGDTO msgDTO : msgDTOs) {
                MessageInfo msgInfo = new MessageInfo();
                msgInfo.setTitle(title);
                msgInfo.setContent(content);
                msgInfo.setTag(title);
                msgInfo.setUserIds(Collections.singletonList(userId));
                msgInfo.setType("message");
                msgInfo.setEntityNumber("hsas_calperson");
                msgInfo.setBizDataId(calPerson.getLong("id"));
                msgInfo.setTplScene(msgDTO.getTplScenel());
                msgInfo.setNotifyType(msgDTO.getNotifyType());
                // A failed send is logged and the loop goes on, so one bad message neither stops
                // the others nor undoes the release.
                try {
                    MessageCenterServiceHelper.sendMessage(msgInfo);
                } catch (Exception e) {
                    logger.error("CalSalarySlipService.sendReleaseMsg error, calPerson = " + calPerson.getLong("id"), e);
                }
            }
        }
    }

    /**
     * 人员id -> 用户id，取自人员服务；没有用户的人员不在结果中
     */
    private Map<Long, Long> getPersonUserMap(List<Long> personIds) {
        Map<Long, Long> personUserMap = new HashMap<>(personIds.size());
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        // The response is read as "data" -> person id -> a map whose "user" entry is the user id.
        Map<String, Map<Long, Map<String, Long>>> result = (Map<String, Map<Long, Map<String, Long>>>) HRMServiceHelper
            .invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] {idMaps});
        // A null response, or one without data, gives an empty map, so no one is notified.
        Map<Long, Map<String, Long>> userMap = result == null ? null : result.get("data");
        if (userMap != null) {
            // A person whose info has no "user" entry is mapped to null, which sendReleaseMsg then
            // skips.
            userMap.forEach((personId, userInfo) -> personUserMap.put(personId, userInfo.get("user")));
        }
        return personUserMap;
    }
}
