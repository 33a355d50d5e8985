/*
 * Transaction listener that, on rollback, deletes every bill whose id is recorded in the shared
 * save map, one delete per entity; on commit it only logs the entity keys.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TXListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 事务回滚时删除本次核销保存的单据
 */
public class WfRollbackListener implements TXListener {

    private static final Log logger = LogFactory.getLog(WfRollbackListener.class);

    /**
     * 单据标识 -> 本次保存的单据id
     */
    private final Map<String, List<Object>> billSaveResult;

    public WfRollbackListener(Map<String, List<Object>> billSaveResult) {
        this.billSaveResult = billSaveResult;
    }

    @Override
    public void onCommitted() {
        logger.info("核销保存的单据已提交：" + billSaveResult.keySet());
    }

    @Override
    public void onRollbacked() {
        for (Map.Entry<String, List<Object>> saved : billSaveResult.entrySet()) {
            // The map is read at rollback time, so ids added after the listener was created are
            // included.
            DeleteServiceHelper.delete(saved.getKey(), new QFilter("id", "in", saved.getValue()).toArray());
        }
    }
}
