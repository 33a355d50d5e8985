/*
 * Base for write-off strategies; it holds the type config, snapshot holder and execute context,
 * which callers must set before use. writeOffRecord turns write-off queues into a record mapper
 * through a record strategy that comes from the factory. That strategy is created on the first
 * call and reused afterwards. Finished mappers are passed to the snapshot holder through
 * addRecordInfo.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordStrategyFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销抽象类，
 * 提供核销的基础能力方法
 * 与核销方案无关
 */
public abstract class AbstractTemplateWriteOffStrategy implements IWriteOffStrategyPlugin {

    private WriteOffTypeConfig typeConfig;

    /**
     * Collects the record mappers produced by this strategy.
     */
    private WriteOffTypeContext snapShootHolder;

    private WriteOffExecuteContext executeContext;

    /**
     * Created lazily by the first writeOffRecord call and kept for the life of this object.
     */
    private AbstractWriteOffRecordStrategy recordStrategy;

    /**
     * 核销后，填充核销流水信息
     *
     * @param recordMapper 核销结果集单据的映射实体
     */
    protected void addRecordInfo(WriteOffRecordMapper recordMapper) {
        // Needs the snapshot holder to be set first.
        this.getSnapShootHolder().addRecordBill(recordMapper);
    }


    /**
     * 生成对应的核销记录单和核销细单
     *
     * @param writeOffQueueGroup 核销队列分组
     */
    protected final WriteOffRecordMapper writeOffRecord(WriteOffQueueGroup writeOffQueueGroup, SchemeContextConfig schemeContextConfig) {
        // Uses the group's candidate queues and its detail setting as the write-off detail.
        return this.writeOffRecord(
                writeOffQueueGroup.getCandidateQueues(),
                writeOffQueueGroup.getDetail(),
                schemeContextConfig
        );
    }

    /**
     * 对核销队列的核销对象进行流水记录生成
     *
     * @param writeOffQueues 核销对象队列
     * @param wbDetail       核销方案的核销明细配置
     * @return 核销结果集单据的映射实体
     */
    protected final WriteOffRecordMapper writeOffRecord(List<IWriteOffQueue> writeOffQueues, String wbDetail, SchemeContextConfig schemeContextConfig) {
        WriteOffExecuteContext executeContext = this.getExecuteContext();
        // The type config and scheme context config are set only when the strategy is first
        // created. Later calls keep using the scheme context config from that first call, even if
        // they pass another one.
        if (this.recordStrategy == null) {
            this.recordStrategy = WriteOffRecordStrategyFactory.getStrategy(this.getTypeConfig(), executeContext);
            this.recordStrategy.setTypeConfig(this.getTypeConfig());
            this.recordStrategy.setSchemeContextConfig(schemeContextConfig);
        }
        // The same type config is passed again to generate, along with the queues and detail.
        return this.recordStrategy.generate(this.getTypeConfig(),writeOffQueues, wbDetail);
    }

    public final WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public final void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public final WriteOffTypeContext getSnapShootHolder() {
        return snapShootHolder;
    }

    public final void setSnapShootHolder(WriteOffTypeContext snapShootHolder) {
        this.snapShootHolder = snapShootHolder;
    }

    public final WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public final void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }


}
