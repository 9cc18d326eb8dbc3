/*
 * Worker that assigns bank cards by rule for one slice of DTOs, meant to run on a pool thread
 * alongside others sharing a latch. It installs the caller's request context and runs the batch
 * preparation helpers over the slice. It then calls the strategy per DTO and writes all successful
 * choices in one batch. In finally, failed DTOs are removed from the shared rule-matched list and
 * appended to the shared manual-assignment list. The latch is then counted down so the
 * coordinating thread can continue.
 */
package kd.swc.hsas.business.assignbankcard;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.paysalarysetting.paysetting.thread.UpdatePaySettingThread;

/**
 * @Description 根据规则选择银行卡 线程类
 */
public class MatchBankCardByRuleThread implements Runnable {
    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);

    private RequestContext requestContext;
    private CountDownLatch countDownLatch;
    private List<AssignBankCardDTO> dtoSplit;
    private AssignBankCardType assignBankCardType;
    /**
     * Collects this slice's successful DTOs so card assignment is written once per thread instead
     * of once per detail.
     */
    private List<AssignBankCardDTO> dtoForSetCardList;

    public MatchBankCardByRuleThread(RequestContext requestContext,CountDownLatch countDownLatch,List<AssignBankCardDTO> dtoSplit,AssignBankCardType assignBankCardType)
    {
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.dtoSplit = dtoSplit;
        this.assignBankCardType = assignBankCardType;
        dtoForSetCardList = Lists.newArrayListWithCapacity(10);
    }

    @Override
    public void run() {
        List<AssignBankCardDTO> detailCardMatchByRule = assignBankCardType.getDetailCardMatchByRule();
        List<AssignBankCardDTO> detailNeedManuallyAssign = assignBankCardType.getDetailNeedManuallyAssign();
        List<AssignBankCardDTO> failList = Lists.newArrayListWithExpectedSize(10);
        try{
            // The worker thread does not carry the submitting thread's context, so it is copied in
            // before any helper or strategy call.
            RequestContext.copyAndSet(requestContext);
            // All preparation helpers run once over the whole slice before the matching loop
            // starts.
            batchSetAssignBankCardDTO(dtoSplit);
            MatchBankCardByRuleStrategy matchBankCardByRuleStrategy = new MatchBankCardByRuleStrategy();
            for(AssignBankCardDTO assignBankCardDTO : dtoSplit)
            {
                boolean success = matchBankCardByRuleStrategy.matchBankCard(assignBankCardDTO);
                if(success)
                {
                    dtoForSetCardList.add(assignBankCardDTO);
                }
                else{
                    failList.add(assignBankCardDTO);
                }
            }
            if(dtoForSetCardList.size() != 0)
            {
                // The batch write is skipped when nothing in the slice matched.
                AssignBankCardHelper.setBankCardForBatchDetail(dtoForSetCardList);
            }
        }catch(Exception e){
            logger.error("Match Bank Card Thread Exception:",e);
            // Any exception marks the entire slice as failed, including DTOs that had already
            // matched, so all of them go to manual assignment.
            failList.addAll(dtoSplit);
            return;
        }finally {
            // 移除规则配卡中的失败列表
            detailCardMatchByRule.removeIf(DTO->failList.contains(DTO));
            // 放入规则配卡无法配卡的手动配卡列表
            detailNeedManuallyAssign.addAll(failList);

            // Counting down inside finally releases the waiting thread even when matching threw.
            countDownLatch.countDown();
        }
    }


    /** 
     * @Description 预处理参数集合
     */
    private void batchSetAssignBankCardDTO(List<AssignBankCardDTO> dtoSplit)
    {
        AssignBankCardHelper.setPaySettingEntryIdForBatchDTO(dtoSplit);
        AssignBankCardHelper.setSalaryFileForBatchDTO(dtoSplit);
        AssignBankCardHelper.setPaySettingForBatchDTO(dtoSplit);
        AssignBankCardHelper.setSeqForBatchDTO(dtoSplit);
        AssignBankCardHelper.setEableBankCardSetForBatchDTO(dtoSplit);
        AssignBankCardHelper.setPersonRangeForBatchDTO(dtoSplit);
    }
}
