/*
 * Holds what one write-off type needs during a single run: its config, the manual flag, the
 * records it produces, its snapshot and auto-bill contexts and a plugin factory built from the
 * run's execute context. Strategies and step actions are handed this object, so records added here
 * stay available to any later step given the same context.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFAutoBillContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 一个核销类别在一次核销中的上下文
 */
public class WriteOffTypeContext {

    private final WriteOffExecuteContext executeContext;
    private final WriteOffTypeConfig typeConfig;
    private final boolean manualWriteOff;
    private final WFRecordManager recordManager;
    private final WFSnapshotContext snapshotContext;
    private final WFAutoBillContext autoBillContext = new WFAutoBillContext();
    private final PluginFactory pluginFactory;
    /**
     * Both flags start true and change only through their setters.
     */
    private boolean writeOff = true;
    private boolean match = true;

    public WriteOffTypeContext(WriteOffExecuteContext executeContext, WriteOffTypeConfig typeConfig, boolean manualWriteOff) {
        this.executeContext = executeContext;
        this.typeConfig = typeConfig;
        this.manualWriteOff = manualWriteOff;
        // The record manager is created first because the snapshot context takes it, so both work
        // on the same records.
        this.recordManager = new WFRecordManager(typeConfig);
        this.snapshotContext = new WFSnapshotContext(typeConfig, recordManager);
        this.pluginFactory = new PluginFactory(executeContext);
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    /**
     * 本类别是否需要核销
     */
    public boolean isWriteOff() {
        return writeOff;
    }

    public void setWriteOff(boolean writeOff) {
        this.writeOff = writeOff;
    }

    /**
     * 是否匹配到数据
     */
    public boolean isMatch() {
        return match;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public boolean isManualWriteOff() {
        return manualWriteOff;
    }

    public WFRecordManager getRecordManager() {
        return recordManager;
    }

    public WFSnapshotContext getSnapshotContext() {
        return snapshotContext;
    }

    public WFAutoBillContext getAutoBillContext() {
        return autoBillContext;
    }

    public PluginFactory getPluginFactory() {
        return pluginFactory;
    }

    public WriteOffNLogInfo getWriteOffLog() {
        // Logs are kept in the execute context by type id, so two contexts for the same type in
        // one run share a log.
        return executeContext.getWriteOffLogByTypeId(typeConfig.getId());
    }

    /**
     * 加入核销产生的核销记录
     */
    public void addRecordBill(WriteOffRecordMapper recordMapper) {
        // Delegates to the record manager, the same one the snapshot context holds.
        recordManager.addRecord(recordMapper);
    }
}
