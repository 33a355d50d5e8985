/*
 * Tests WriteBackBillSetpAction, the step that saves the write-off records held by a
 * WriteOffTypeContext and writes quantities back to the bills. context builds a type context
 * around a1 and b1 and can generate one record through WriteOffRecordStrategyFactory; run wires
 * that context and its execute context into a new action. The tests cover a committed run with a
 * KDTX plugin, an over write-off refusal, runs with no record, and rollback of what was saved
 * inside a transaction.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import static kd.mpscmm.mscommon.writeoff.WfTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordStrategyFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WriteBackBillSetpActionTest {

    private static final String RECORD = "msmod_wbrecord";
    private DynamicObject type;
    private DynamicObject scheme;
    private DynamicObject a1;
    private DynamicObject b1;
    /**
     * Maps each type context to the execute context it was built with, so run can hand both to the
     * action.
     */
    private final Map<WriteOffTypeContext, WriteOffExecuteContext> executes = new HashMap<>();

    @BeforeEach
    void seed() {
        reset();
        type = type("A", RECORD, "im_a", "im_b");
        scheme = save(obj("msmod_schemeset", "number", "S1", "name", "scheme one", "writeofftype", type));
        a1 = bill("im_a", null, 10);
        // b1 holds only 6, the limit that the over write-off test exceeds.
        b1 = bill("im_b", null, 6);
    }

    /**
     * manual goes to the type context and onlyEquals to the scheme config; with no qtys no record
     * is generated, which is how the no-record cases are set up.
     */
    private WriteOffTypeContext context(boolean manual, boolean onlyEquals, int... qtys) {
        WriteOffTypeConfig config = WriteOffTypeConfig.build(type);
        SchemeContextConfig schemeConfig = new SchemeContextConfig((Long) scheme.getPkValue(), onlyEquals);
        WriteOffExecuteContext execute = new WriteOffExecuteContext(new ManualWriteOffReqParam(schemeConfig, List.of(a1, b1)));
        WriteOffTypeContext typeContext = new WriteOffTypeContext(execute, config, manual);
        executes.put(typeContext, execute);
        if (qtys.length > 0) {
            List<IWriteOffQueue> queues = List.of(queue(config, a1), queue(config, b1));
            for (int i = 0; i < queues.size(); i++) {
                // qtys[i] becomes the write-off number of the first object of the i-th queue,
                // first a1's and then b1's.
                queues.get(i).peekAll().get(0).setWriteOffNumber(BigDecimal.valueOf(qtys[i]));
            }
            // The generated record is added to the type context, which gives the action something
            // to save.
            typeContext.addRecordBill(WriteOffRecordStrategyFactory.getStrategy(config, execute).generate(config, queues, null));
        }
        return typeContext;
    }

    private void run(WriteOffTypeContext typeContext) {
        WriteBackBillSetpAction action = new WriteBackBillSetpAction();
        action.setExecuteContext(typeContext);
        action.setWFExecuteContext(executes.get(typeContext));
        action.execute();
    }

    @Test
    void savesRecordsAndWritesBackInsideATransaction() {
        List<Object> kdtxCalls = new ArrayList<>();
        Long typeId = (Long) type.getPkValue();
        // The KDTX plugin only logs the recordId from the first params map it receives.
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_KDTX, new IKdtxWfPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public void kdtxWriteOff(List<DynamicObject> records, List<Map<String, Object>> params) {
                kdtxCalls.add(params.get(0).get("recordId"));
            }
        });
        WriteOffTypeContext typeContext = context(true, false, 4, 4);
        // The transaction closes without markRollback, so the saved data stays.
        try (TXHandle tx = TX.required()) {
            run(typeContext);
        }
        DynamicObject record = typeContext.getRecordManager().getRecordObjs().get(0);
        assertEquals(Set.of(record.getPkValue()), ids(RECORD));
        // Saving assigns the record a wfseq.
        assertNotNull(record.getString("wfseq"));
        assertEquals(List.of(record.getPkValue()), kdtxCalls);
        // Writing off adds to fwbqty; the im_b batch is picked out by its route key.
        assertEquals("UPDATE t_im_b SET fwbqty = fwbqty + ? WHERE fentryid = ?",
                DB.getBatches().stream().filter(batch -> batch.routeKey().equals("im_b")).findFirst().get().sql());
        assertEquals(List.of("4"), batchQtys("im_a"));
        // Every snapshot left after the commit has status B.
        assertTrue(BusinessDataServiceHelper.table("msmod_wfsnapshot").values().stream()
                .allMatch(snapshot -> "B".equals(snapshot.getString("status"))));

        // With write-off turned off, a second run sends no write-back batch.
        typeContext.setWriteOff(false);
        DB.getBatches().clear();
        run(typeContext);
        assertTrue(DB.getBatches().isEmpty());
    }

    @Test
    void overWriteOffStopsBeforeWriteBack() {
        // An automatic run that asks 7 of b1, which holds 6, fails the over write-off check.
        WriteOffTypeContext typeContext = context(false, false, 4, 7);
        KDBizException error = assertThrows(KDBizException.class, () -> run(typeContext));
        assertTrue(error.getMessage().startsWith("核销反写超额校验失败。"));
        // The log is tagged C, and nothing is kept: no snapshot, no batch and no record.
        assertEquals("C", typeContext.getWriteOffLog().getErrorType());
        assertTrue(BusinessDataServiceHelper.table("msmod_wfsnapshot").isEmpty());
        assertTrue(DB.getBatches().isEmpty());
        assertTrue(ids(RECORD).isEmpty());
    }

    @Test
    void noRecordFlagsAnAutomaticRunAndFailsAManualOne() {
        // With no record, an automatic run does not throw but tags the log B.
        WriteOffTypeContext automatic = context(false, false);
        run(automatic);
        assertEquals("B", automatic.getWriteOffLog().getErrorType());

        WriteOffTypeContext noMatch = context(true, false);
        // Each manual run without a record fails with a message chosen by cause: no match names
        // the scheme in brackets, onlyEquals true gives its own text, and otherwise a fixed
        // message is used.
        noMatch.setMatch(false);
        assertTrue(assertThrows(KDBizException.class, () -> run(noMatch)).getMessage().contains("【scheme one】"));
        assertTrue(assertThrows(KDBizException.class, () -> run(context(true, true))).getMessage().startsWith("数量/金额相等为是"));
        assertEquals("无核销记录产生。", assertThrows(KDBizException.class, () -> run(context(true, false))).getMessage());
    }

    @Test
    void rollbackDeletesTheSavedRecordsAndSnapshots() {
        WriteOffTypeContext typeContext = context(true, false, 3, 3);
        // A generated im_auto bill is registered so that its rollback can be checked too.
        typeContext.getAutoBillContext().addGenerateBill(new GeneratorBillWf("im_auto", List.of(obj("im_auto", "billno", "X1"))));
        try (TXHandle tx = TX.required()) {
            run(typeContext);
            assertEquals(1, ids(RECORD).size());
            assertEquals(1, ids("im_auto").size());
            // Marking rollback undoes the record, the generated bill and the snapshots saved by
            // the action.
            tx.markRollback();
        }
        assertTrue(ids(RECORD).isEmpty());
        assertTrue(ids("im_auto").isEmpty());
        assertTrue(BusinessDataServiceHelper.table("msmod_wfsnapshot").isEmpty());
    }
}
