/*
 * Bundles a main queue and an assist queue with the share rule config that applies to them.
 * getQueues returns a fixed two-element list in main, assist order. That order matches the
 * main-assist record fill, where index 0 is the main side.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.Arrays;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 分摊分组：主队列按辅队列的分摊规则分摊
 */
public class ShareGroup {

    private final ShareRuleBillConfig shareRuleBillConfig;
    private final IWriteOffQueue mainQueue;
    private final IWriteOffQueue assitQueue;

    public ShareGroup(ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue mainQueue, IWriteOffQueue assitQueue) {
        this.shareRuleBillConfig = shareRuleBillConfig;
        this.mainQueue = mainQueue;
        this.assitQueue = assitQueue;
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public IWriteOffQueue getMainQueue() {
        return mainQueue;
    }

    public IWriteOffQueue getAssitQueue() {
        return assitQueue;
    }

    /**
     * 主队列在前，辅队列在后
     */
    public List<IWriteOffQueue> getQueues() {
        return Arrays.asList(mainQueue, assitQueue);
    }
}
