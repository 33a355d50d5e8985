/*
 * Transaction listener tied to one WFSnapshotContext: on rollback it deletes that context's
 * snapshots, on commit it logs how many bill entries hold a snapshot.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import kd.bos.db.tx.TXListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

/**
 * 事务回滚时删除本次保存的核销快照
 */
public class WfSnapListener implements TXListener {

    private static final Log logger = LogFactory.getLog(WfSnapListener.class);

    private final WFSnapshotContext snapshotContext;

    public WfSnapListener(WFSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onCommitted() {
        // The count is of distinct entry ids from getSnapShootIdMap, not of snapshots.
        logger.info("核销快照已提交：" + snapshotContext.getSnapShootIdMap().size());
    }

    @Override
    public void onRollbacked() {
        snapshotContext.deleteSnapShoots();
    }
}
