/*
 * updatePaySetting splits file ids into batches, submits each batch as an UpdatePaySettingThread
 * to a shared pool and returns without waiting. synUpdatePaySetting first resolves persons to
 * their salary files whose status is not "E". It then either hands the files to updatePaySetting
 * or calls each batch directly on the calling thread. In the asynchronous path, a single
 * CountDownLatch sized to the batch count is shared by all tasks of that call.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.UpdatePaySettingThread;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 按人员薪资档案更新发放设置。
 * <p>
 * 档案按每批 {@value #BATCH_SIZE} 个分给 {@link UpdatePaySettingThread}，各批在线程池中执行；给出更新
 * 记录ID时，各批完成后把进度累计到该记录的进度信息中。
 */
public class UpdatePaySettingService {

    private static final Log logger = LogFactory.getLog(UpdatePaySettingService.class);

    // 每批档案数
    private static final int BATCH_SIZE = 500;

    /**
     * The pool is static, so all instances and calls share it, and at most four batches run at a
     * time.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("UpdatePaySettingPool", 4, "hsas");

    /**
     * 在后台更新档案的发放设置，立即返回
     *
     * @param salaryFileIds 人员薪资档案ID
     * @param recordId 更新记录ID，用于累计进度
     * @param isHandUpdateBankCard 手工修改过的发放设置是否只更新银行卡（否则按规则覆盖）
     */
    public void updatePaySetting(List<Long> salaryFileIds, String recordId, Boolean isHandUpdateBankCard) {
        if (salaryFileIds == null || salaryFileIds.isEmpty()) {
            return;
        }
        // Example: 1201 ids give batches of 500, 500 and 201, and a latch count of 3.
        List<List<Long>> batches = Lists.partition(salaryFileIds, BATCH_SIZE);
        CountDownLatch latch = new CountDownLatch(batches.size());
        // The context is captured on the caller's thread and handed to each task.
        RequestContext requestContext = RequestContext.get();
        for (List<Long> batch : batches) {
            // Each batch is copied because partition returns views of the caller's list, and later
            // changes to that list would otherwise reach running tasks.
            POOL.submit(new UpdatePaySettingThread(requestContext, recordId, latch, new ArrayList<>(batch),
                isHandUpdateBankCard));
        }
        logger.info("updatePaySetting recordId={}, files={}, batches={}", recordId, salaryFileIds.size(), batches.size());
    }

    /**
     * 人员的银行卡变更后，更新这些人员未废弃档案的发放设置
     *
     * @param personIds 人员ID
     * @param isAsync 是否在后台执行；为 false 时执行完才返回
     * @param isHandUpdateBankCard 手工修改过的发放设置是否只更新银行卡（否则按规则覆盖）
     */
    public void synUpdatePaySetting(List<Long> personIds, boolean isAsync, boolean isHandUpdateBankCard) {
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        // Files with status "E" are excluded, and the history helper adds its own condition to the
        // same filter before the query runs.
        QFilter filter = new QFilter("person.id", "in", personIds).and("status", "!=", "E");
        BaseDataHisHelper.addHisCurrFilter(filter);
        List<Long> salaryFileIds = new ArrayList<>(16);
        for (DynamicObject salaryFile : new SWCDataServiceHelper("hsas_salaryfile")
            .queryOriginalCollection("id", new QFilter[] {filter})) {
            salaryFileIds.add(salaryFile.getLong("id"));
        }
        if (isAsync) {
            // The asynchronous path passes no record id.
            updatePaySetting(salaryFileIds, null, isHandUpdateBankCard);
            return;
        }
        // Batches run one after another on this thread with no latch. A batch that throws is
        // logged, and the remaining batches still run.
        for (List<Long> batch : Lists.partition(salaryFileIds, BATCH_SIZE)) {
            try {
                new UpdatePaySettingThread(RequestContext.get(), null, null, new ArrayList<>(batch),
                    isHandUpdateBankCard).call();
            } catch (Exception e) {
                logger.error("synUpdatePaySetting error", e);
            }
        }
    }
}
