/*
 * Carries state shared by one write-off run across types: the request parameter, one config
 * manager, a sequence per type id and a log per type id.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 一次核销执行的上下文
 */
public class WriteOffExecuteContext {

    private final Object reqParam;
    private final WriteOffConfigManager configManager = new WriteOffConfigManager();
    /**
     * 核销类别id -> 本次核销序号
     */
    private final Map<Long, String> seqMap = new HashMap<>(8);
    private final Map<Long, WriteOffNLogInfo> logs = new HashMap<>(8);

    public WriteOffExecuteContext(Object reqParam) {
        this.reqParam = reqParam;
    }

    public Object getReqParam() {
        return reqParam;
    }

    public WriteOffConfigManager getConfigManager() {
        return configManager;
    }

    public Map<Long, String> getSeqMap() {
        return seqMap;
    }

    public WriteOffNLogInfo getWriteOffLogByTypeId(Long typeId) {
        // The first call for a type id creates a log from that id; later calls return the same
        // object, so every type context in this run with that id writes to one log.
        return logs.computeIfAbsent(typeId, WriteOffNLogInfo::new);
    }
}
