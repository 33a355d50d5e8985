/*
 * Performs the saving steps of one write-off type: saving write-off records, running write-back
 * SQL with its end plugins, calling the transaction plugins and saving generated bills. Every save
 * goes through saveBills, which records the saved primary keys per entity in the shared
 * billSaveResult map, the same map a WfRollbackListener reads to delete them on rollback.
 * setWriteOffLog must be called before kdtxWriteOffRecord, which reads the log's type id.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销服务：保存核销记录、回写单据、调用核销服务插件、保存自动生成单据
 */
public class KdtxWriteOffService {

    private static final Log logger = LogFactory.getLog(KdtxWriteOffService.class);

    private final Set<String> businessInfos;
    private final WriteOffTypeConfig typeConfig;
    private final boolean isManualWriteOff;
    /**
     * 单据标识 -> 本次保存的单据id，事务回滚时据此删除
     */
    private final Map<String, List<Object>> billSaveResult;
    private final WriteOffExecuteContext executeContext;
    private WriteOffNLogInfo writeOffLog;

    public KdtxWriteOffService(Set<String> businessInfos, WriteOffTypeConfig typeConfig, boolean isManualWriteOff,
                               Map<String, List<Object>> billSaveResult, WriteOffExecuteContext executeContext) {
        this.businessInfos = businessInfos;
        this.typeConfig = typeConfig;
        this.isManualWriteOff = isManualWriteOff;
        this.billSaveResult = billSaveResult;
        this.executeContext = executeContext;
    }

    public void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
        this.writeOffLog = writeOffLog;
    }

    /**
     * The typeConfig parameter, not the field, decides which record entity the records are saved
     * under.
     */
    public void kdtxWriteOffRecord(WriteOffTypeConfig typeConfig, List<DynamicObject> records) {
        logger.info("核销类别" + writeOffLog.getTypeId() + (isManualWriteOff ? "手工" : "自动") + "保存核销记录，业务标识：" + businessInfos);
        saveBills(typeConfig.getRecordNum(), records);
    }

    /**
     * 执行回写SQL，再按数据库路由执行回写结束插件
     *
     * @param sqlMap         数据库路由 -> SQL -> 参数
     * @param snapShootIdMap 本次回写对应的快照
     * @param sourceBillMap  核销类别id -> 核销记录
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> sqlMap, Map<Long, Object> snapShootIdMap,
                                  Map<Long, List<DynamicObject>> sourceBillMap) {
        logger.info("核销回写单据分录：" + snapShootIdMap.keySet());
        // For each route all its SQL statements first run as batches, then the end-write-back
        // plugins run once per write-off type for that route; with two routes and three types the
        // plugins are called six times.
        for (Map.Entry<String, Map<String, List<Object[]>>> route : sqlMap.entrySet()) {
            for (Map.Entry<String, List<Object[]>> sql : route.getValue().entrySet()) {
                DB.executeBatch(new DBRoute(route.getKey()), sql.getKey(), sql.getValue());
            }
            for (Map.Entry<Long, List<DynamicObject>> records : sourceBillMap.entrySet()) {
                WfPluginExtFactory.endWriteBack(route.getKey(), records.getValue(), records.getKey(), typeConfig.getWfExtParams());
            }
        }
    }

    public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> recordKdtxParams) {
        // Each plugin gets the same record list and parameters, in the order the factory returns
        // them.
        for (IKdtxWfPlugin plugin : WfPluginExtFactory.kdtxWfPlugin(typeConfig.getId(), typeConfig.getWfExtParams())) {
            plugin.kdtxWriteOff(records, recordKdtxParams);
        }
    }

    /**
     * 保存自动生成单据并执行生成后插件
     */
    public void autoGenerateBillService(Map<String, List<DynamicObject>> waitSaveAutoBillMap) {
        List<DynamicObject> generateBills = new ArrayList<>(16);
        for (Map.Entry<String, List<DynamicObject>> bills : waitSaveAutoBillMap.entrySet()) {
            // Each entity's bills are saved separately and their ids recorded for rollback before
            // the after-generate plugins see them.
            saveBills(bills.getKey(), bills.getValue());
            generateBills.addAll(bills.getValue());
        }
        // The after-generate plugins are skipped when no bill was given.
        if (!generateBills.isEmpty()) {
            WfPluginExtFactory.afterWfAutoGenerate(generateBills, typeConfig);
        }
    }

    private void saveBills(String entity, List<DynamicObject> bills) {
        // Ids are added after the save in list order, appended to any ids already recorded for the
        // entity.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        for (DynamicObject bill : bills) {
            MapUtils.mapGetListValue(billSaveResult, entity).add(bill.getPkValue());
        }
    }
}
