/*
 * Drives write-off over queue groups. Each group's candidate queues are picked from repeatedly,
 * and each pick becomes one record passed to addRecordInfo. isCompleted, pickWriteOffObjects,
 * writeOffRecord and addRecordInfo come from the parent template class.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略：按插件的挑选规则逐次核销每个队列分组
 */
public abstract class AbstractWriteOffStrategy extends AbstractTemplateWriteOffStrategy {

    /**
     * 每个分组反复挑选核销对象直到完成，每次挑选生成一张核销记录
     *
     * @param schemeContextConfig 方案上下文配置
     * @param queues              核销队列分组
     */
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queues) {
        for (WriteOffQueueGroup queueGroup : queues) {
            List<IWriteOffQueue> candidateQueues = queueGroup.getCandidateQueues();
            // Groups run one after another in list order. A group ends when isCompleted holds or a
            // pick returns null or an empty list.
            while (!isCompleted(candidateQueues)) {
                List<IWriteOffQueue> pickQueues = pickWriteOffObjects(schemeContextConfig, candidateQueues);
                // 没有挑选出对象时结束该分组，避免死循环
                if (pickQueues == null || pickQueues.isEmpty()) {
                    break;
                }
                addRecordInfo(writeOffRecord(pickQueues, queueGroup.getDetail(), schemeContextConfig));
            }
        }
    }
}
