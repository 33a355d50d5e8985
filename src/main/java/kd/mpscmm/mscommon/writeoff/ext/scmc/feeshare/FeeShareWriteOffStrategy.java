/*
 * Fee-share write-off strategy. It limits itself to write-off types whose record entity is the
 * fee-share record. It turns each candidate group of queues into a ShareGroup that pairs the first
 * queue with the second, under the share rule configured for the second queue's bill entity.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractShareStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 费用分摊核销策略：适用于核销记录为费用分摊记录单的核销类别
 */
public class FeeShareWriteOffStrategy extends AbstractShareStrategy {

    /**
     * Record entity number compared against msmod_writeofftype.recordnum.
     */
    private static final String SHARE_FEE_RECORD = "cal_feeshare_newrecord";

    /**
     * 费用分摊类别的id；另含不存在的id 0，没有费用分摊类别时不适用于任何类别（空集合表示适用于所有类别）
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Builds a new set on each call from the type rows that loadFromCache returns for the
        // recordnum filter.
        Set<Long> typeIds = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
                new QFilter("recordnum", "=", SHARE_FEE_RECORD).toArray()).values().stream()
                .map(type -> type.getLong("id")).collect(Collectors.toSet());
        typeIds.add(0L);
        return typeIds;
    }

    /**
     * 每组第一个队列为主队列，第二个为辅队列，按辅方单据的分摊规则分摊
     */
    @Override
    protected List<ShareGroup> createShareGroups(List<List<IWriteOffQueue>> candidateQueueGroups) {
        List<ShareGroup> shareGroups = new ArrayList<>(candidateQueueGroups.size());
        for (List<IWriteOffQueue> queues : candidateQueueGroups) {
            // Each group needs at least two queues: get(1) throws IndexOutOfBoundsException on a
            // group of one, and any queue after the second is ignored. The cast requires the
            // assist queue to be a WriteOffQueue.
            IWriteOffQueue assistQueue = queues.get(1);
            String assistBill = ((WriteOffQueue) assistQueue).getBillConfig().getBillEntity();
            shareGroups.add(new ShareGroup(getTypeConfig().getShareRuleConfig(assistBill), queues.get(0), assistQueue));
        }
        return shareGroups;
    }
}
