package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfRollbackListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfSnapListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;

/**
 * description: 回写单据步骤
 */
public class WriteBackBillSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected boolean isSkipAction() {
        // The step runs only when isWriteOff is true; otherwise the engine skips it.
        return !getExecuteContext().isWriteOff();
    }

    @Override
    protected void doAction() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        // With an empty record manager there is nothing to snapshot or write back, so both
        // branches end the method before any snapshot is saved.
        if(recordManager.isEmpty()){
            if(writeOffTypeContext.isManualWriteOff()){
                manualHandleNoneRecord();
            }else {
                // Automatic runs do not fail here; they only flag the log entry found by this
                // type's config id with error type "B".
                WriteOffNLogInfo writeOffLogByTypeId = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
                writeOffLogByTypeId.setErrorType("B");
            }
            return;
        }
        WFSnapshotContext snapShootContext = writeOffTypeContext.getSnapshotContext();
        // The snapshot listener is attached before the snapshot is saved, and only inside an open
        // transaction; outside one no commit hook exists.
        if (TX.inTX()) {
            TX.addCommitListener(new WfSnapListener(snapShootContext));
        }
        try(TraceSpan traceSpan = Tracer.create("WriteOff-SaveSnapshot", "saveWfSnapShoot")){
            snapShootContext.saveWfSnapShoot();
        }
        List<WriteOffOverCheckResult> checkResultList = Collections.emptyList();
        // checkPass runs inside a fresh Algo context that is closed as soon as the check returns;
        // an empty result list means every check passed.
        try(AlgoContext context = Algo.newContext()){
            try(TraceSpan traceSpan = Tracer.create("WriteOff-checkPass", "checkPass")){
                checkResultList = snapShootContext.checkPass();
            }
        }
        if (checkResultList.isEmpty()) {
            try(TraceSpan traceSpan = Tracer.create("WriteOff-callKDTXService", "callKDTXService")){
                callKDTXService();
            }
        }else {
            // 更新日志
            WriteOffNLogInfo writeOffLogByTypeId = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
            // On a failed check the saved snapshots are deleted before throwing, and the message
            // embeds the check results' toString.
            writeOffLogByTypeId.setErrorType("C");

            snapShootContext.deleteSnapShoots();
            throw new KDBizException(ResManager.loadKDString("核销反写超额校验失败。{0}", "WfSnapShootHolder_3", "mpscmm-mscommon-writeoff", checkResultList.toString()));
        }
    }

    /**
     * Runs the write-back in a fixed order: update snapshot status and record relations, collect
     * business keys, then make four service calls for records, bill write-back, plugin and auto
     * bills. Each stage is wrapped in its own trace span.
     */
    private void callKDTXService() {
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        boolean isManualWriteOff = writeOffTypeContext.isManualWriteOff();
        WFSnapshotContext snapShootContext = writeOffTypeContext.getSnapshotContext();
        WriteOffTypeConfig writeOffTypeConfig = writeOffTypeContext.getTypeConfig();

        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-updateSnapShootStatus", "updateSnapShootStatus")) {

            snapShootContext.updateSnapShootStatus();
        }
        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-updateRecordsRelation", "updateRecordsRelation")) {

            // The execute context's sequence map is passed so record relations are updated against
            // the current run's sequences.
            recordManager.updateRecordsRelation(writeOffTypeConfig,wfExecuteContext.getSeqMap());
        }


        // Keys from all records go into one set, so a key shared by several records is passed to
        // the service once.
        Set<String> businessInfos = new HashSet<>(16);
        for (DynamicObject wfRecord : writeoffRecords) {
            Set<String> businessKeys = CommonUtils.buildBusinessKeys(wfRecord, writeOffTypeConfig);
            businessInfos.addAll(businessKeys);
        }

        // The same map instance goes to the service and, inside a transaction, to
        // WfRollbackListener, so both work on the same entries.
        Map<String, List<Object>> billSaveResult = new HashMap<>(16);
        KdtxWriteOffService kdtxWriteOffService = new KdtxWriteOffService(businessInfos,writeOffTypeConfig, isManualWriteOff, billSaveResult,wfExecuteContext);
        // The type context's write-off log is set on the service before any of its kdtx calls run.
        kdtxWriteOffService.setWriteOffLog(writeOffTypeContext.getWriteOffLog());
        if (TX.inTX()) {
            TX.addCommitListener(new WfRollbackListener(billSaveResult));
        }

        // 执行核销记录新增的分布式事务
        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-kdtxWriteOffRecord", "kdtxWriteOffRecord")){
            kdtxWriteOffService.kdtxWriteOffRecord(writeOffTypeConfig, writeoffRecords);
        }
        // 执行反写回写的分布式事务
        Map<String, Map<String, List<Object[]>>> genModifyDataSql = new HashMap<>(16);
        MapUtils.add(genModifyDataSql, recordManager.getGenerateWriteBackSql());
        WriteOffPluginProxy writeOffPluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(writeOffTypeConfig);
        MapUtils.add(genModifyDataSql, writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));
        // Only one entry is stored, this type's config id mapped to its records, so a small
        // initial capacity is enough.
        Map<Long, List<DynamicObject>> sourceBillMap = new HashMap<>(4);
        sourceBillMap.put(writeOffTypeConfig.getId(), writeoffRecords);
        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-kdtxBackWriteBill", "kdtxBackWriteBill")){
            kdtxWriteOffService.kdtxBackWriteBill(genModifyDataSql, snapShootContext.getSnapShootIdMap(), sourceBillMap);
        }
        // The parameters for the plugin call depend on whether this is a manual write-off.
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams( isManualWriteOff);
        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-kdtxWfPlugin", "kdtxWfPlugin")){
            kdtxWriteOffService.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        }
        Map<String, List<DynamicObject>> waitSaveAutoBillMap = writeOffTypeContext.getAutoBillContext().mergeAutoBill();
        try(TraceSpan traceSpan = Tracer.create("WriteOff-WB-autoGenerateBillService", "autoGenerateBillService")){
            kdtxWriteOffService.autoGenerateBillService(waitSaveAutoBillMap);
        }
    }

    /**
     * Always throws; the checks run in order and pick the message: no match names the scheme, an
     * only-equals scheme explains the equal-quantity rule, and anything else reports that no
     * records were produced.
     */
    private void manualHandleNoneRecord(){
        WriteOffTypeContext writeOffTypeContext = getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        // In manual mode the request parameter is cast to AbstractManualReqParam to reach the
        // scheme context config.
        AbstractManualReqParam reqParam = (AbstractManualReqParam) wfExecuteContext.getReqParam();
        // 校验手工匹配公式
        if(!writeOffTypeContext.isMatch()){
            // The scheme is looked up by the request's scheme id together with this type's config
            // id, and only its name goes into the message.
            SchemeConfig schemeConfig = wfExecuteContext.getConfigManager().getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(), writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(String.format(ResManager.loadKDString("当前核销方案【%s】下无匹配的数据，请重新选择核销方案或重新选择数据核销。", "ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff"),schemeConfig.getName()));
        }
        if(reqParam.getSchemeContextConfig().isOnlyEquals()){
            throw new KDBizException(ResManager.loadKDString("数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。", "WriteOffBillDispatcher_1", "mpscmm-mscommon-writeoff"));
        }
        throw new KDBizException(ResManager.loadKDString("无核销记录产生。","WfSnapShootHolder_4","mpscmm-mscommon-writeoff"));
    }
}
