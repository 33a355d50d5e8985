/*
 * Record strategy for share write-off. Every entry is filled by the main-assist rule whatever the
 * type's template is, so queue 0 must be the main queue, as ShareGroup.getQueues orders them. The
 * share rule config is only stored and returned; fillEntry does not read it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 分摊核销记录：主队列为主方，辅队列为分摊到的辅方
 */
public class ShareRecordStrategy extends AbstractWriteOffRecordStrategy {

    private ShareRuleBillConfig shareRuleBillConfig;

    @Override
    protected void fillEntry(DynamicObject recordBill, DynamicObject entry, WriteOffObjectBase writeOffObject,
                             int queueIndex, List<IWriteOffQueue> writeOffQueues) {
        fillMainAssist(recordBill, entry, writeOffObject, queueIndex);
    }

    public ShareRuleBillConfig getShareRuleBillConfig() {
        return shareRuleBillConfig;
    }

    public void setShareRuleBillConfig(ShareRuleBillConfig shareRuleBillConfig) {
        this.shareRuleBillConfig = shareRuleBillConfig;
    }
}
