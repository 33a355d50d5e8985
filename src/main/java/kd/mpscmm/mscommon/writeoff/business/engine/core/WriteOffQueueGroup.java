/*
 * Pairs the queues written off together with the scheme's detail setting, which may be null.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 一组一起核销的候选队列
 */
public class WriteOffQueueGroup {

    private final List<IWriteOffQueue> candidateQueues;
    /**
     * 核销方案的核销明细配置
     */
    private final String detail;

    public WriteOffQueueGroup(List<IWriteOffQueue> candidateQueues, String detail) {
        this.candidateQueues = candidateQueues;
        this.detail = detail;
    }

    public List<IWriteOffQueue> getCandidateQueues() {
        return candidateQueues;
    }

    public String getDetail() {
        return detail;
    }
}
