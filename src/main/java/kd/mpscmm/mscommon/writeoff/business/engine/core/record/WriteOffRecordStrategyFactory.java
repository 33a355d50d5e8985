/*
 * Builds the record strategy for a write-off type. Every call returns a
 * DefaultWriteOffRecordStrategy with the type config and execute context set.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.DefaultWriteOffRecordStrategy;

/**
 * 核销记录生成策略工厂
 */
public class WriteOffRecordStrategyFactory {

    public static AbstractWriteOffRecordStrategy getStrategy(WriteOffTypeConfig typeConfig, WriteOffExecuteContext executeContext) {
        // A new instance is made on each call, so setter values do not carry over between types.
        // The scheme context config is left unset.
        AbstractWriteOffRecordStrategy strategy = new DefaultWriteOffRecordStrategy();
        strategy.setTypeConfig(typeConfig);
        strategy.setExecuteContext(executeContext);
        return strategy;
    }
}
