package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销策略简单插件
 */
public interface IWriteOffStrategyPlugin extends IWriteOffBasePlugin {

    /**
     * 候选队列是否已核销完成
     */
    boolean isCompleted(List<IWriteOffQueue> candidateQueues);

    /**
     * 从候选队列中挑选本次核销的对象，每个队列对应一个结果队列
     */
    List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues);
}
