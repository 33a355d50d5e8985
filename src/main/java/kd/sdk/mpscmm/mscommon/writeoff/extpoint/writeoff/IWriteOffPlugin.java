package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销过程扩展插件，默认实现不做处理
 */
public interface IWriteOffPlugin extends IWriteOffBasePlugin {

    @Deprecated
    default void afterWfRecordStrategy(List<DynamicObject> records) {
    }

    /**
     * The default adds no BOTP parameters and returns a new empty map on each call.
     */
    default Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
        return new HashMap<>(8);
    }

    @Deprecated
    default void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
    }

    /**
     * The non-deprecated form of beforeWfRecordGenerate, which also receives the write-off
     * objects; both defaults do nothing.
     */
    default void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> objs) {
    }

    @Deprecated
    default void beforeWfRecordGenerate(DynamicObject recordBill) {
    }

    /**
     * 回写SQL：数据库路由 -> SQL -> 参数
     */
    default Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // Shape example: {routeA={sqlX=[p1, p2]}}, where each Object[] is one parameter set for
        // that SQL.
        return new HashMap<>(8);
    }

    default void afterWfAutoGenerate(List<DynamicObject> generateBills) {
    }

    default void viewWfLog(List<DynamicObject> logs) {
    }
}
