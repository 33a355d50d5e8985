/*
 * Seeds bills, write-off types, schemes and records through the service helpers, then drives three
 * engine paths and prints what each leaves behind. Step one saves two im_a bills (10 and 8) and
 * one im_b bill (20). It gives each of the templates A, B and C a type, a scheme and two records
 * against the im_b bill, then reverses the first im_a bill on unaudit. Step two builds a fee-share
 * type and runs its strategies through run; step three runs the write-back step on the type
 * context that run returned. The printed SQL comes from the shared DB batch list, which step three
 * clears first.
 */
package kd.mpscmm.mscommon.writeoff.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * The start: does the platform's part on the stand-in store (seeds it, calls the engine as the
 * bill operations and the write-off run would) and prints what the engine did.
 */
public class WriteOffExample {

    public static void main(String[] args) {
        // Raises the root logger threshold so only warnings and worse reach the console and the
        // printed steps stay readable.
        Logger.getLogger("").setLevel(Level.WARNING);
        DynamicObject org = save(obj("bos_org", "number", "org1"));
        // Bill numbers come from the shared billCount counter, so these three become IM_A-1,
        // IM_A-2 and IM_B-3.
        DynamicObject a1 = bill("im_a", org, 10);
        DynamicObject a2 = bill("im_a", org, 8);
        DynamicObject b1 = bill("im_b", org, 20);
        String[] templates = {"A", "B", "C"};
        for (String template : templates) {
            // Each template gets its own record entity, for example msmod_wfrecord_A, so the three
            // record tables stay apart and can be printed per template below.
            DynamicObject type = type(template, "msmod_wfrecord_" + template, "im_a", "im_b");
            DynamicObject scheme = obj("msmod_schemeset", "number", "S" + template, "name", "scheme " + template, "writeofftype", type);
            DynamicObject schemeBill = scheme.getDynamicObjectCollection("msmod_scheme_bill").addNew();
            schemeBill.set("writeoffbill", alias("im_a"));
            // The scheme lists im_a with the operations audit and unaudit; unaudit is the
            // operation passed to ReverseWriteOffEngine below.
            schemeBill.set("rewriteoffop", "audit,unaudit");
            save(scheme);
            // Both records pair an im_a bill with b1, WF-IM_A-1 with quantity 6 and WF-IM_A-2 with
            // quantity 8, each written into this template's record entity.
            record(type, a1, b1, 6);
            record(type, a2, b1, 8);
        }

        System.out.println("1. unaudit of " + a1.getString("billno"));
        // Passes only a1 with an empty parameter map; the loop below then lists, per template,
        // which records are still stored.
        ReverseWriteOffEngine.execute(new DynamicObject[]{a1}, "unaudit", new HashMap<>());
        for (String template : templates) {
            for (DynamicObject record : BusinessDataServiceHelper.table("msmod_wfrecord_" + template).values()) {
                System.out.println("   record left (template " + template + "): " + record.getString("wfnumber"));
            }
        }
        printBatches();

        System.out.println("2. fee share");
        // Template C again, but with cal_feeshare_newrecord as the record entity and im_fee as the
        // first bill row, which the next step marks as the main share bill.
        DynamicObject feeType = type("C", "cal_feeshare_newrecord", "im_fee", "im_a");
        feeType.getDynamicObjectCollection("billentry").get(0).set("ismain", true);
        // The share rule makes im_a the secondary bill with qty as its numerator field; no
        // denomtype is set, so getDenominator on this rule returns null.
        DynamicObject rule = feeType.getDynamicObjectCollection("sharerule").addNew();
        rule.set("wfbillalias", alias("im_a"));
        rule.set("numfield", "qty");
        save(feeType);
        WriteOffTypeConfig feeConfig = WriteOffTypeConfig.build(feeType);
        // Java evaluates the arguments left to right, so the fee bill is IM_FEE-4 with quantity 40
        // and the im_a bill is IM_A-5 with entries of 20 and 30.
        WriteOffTypeContext feeContext = run(feeConfig, bill("im_fee", org, 40), bill("im_a", org, 20, 30));
        // Reads the first record held by the type context's record manager after the strategies
        // ran and prints each entry's numerator and share.
        for (DynamicObject entry : feeContext.getRecordManager().getRecordObjs().get(0).getDynamicObjectCollection("entry")) {
            System.out.println("   " + entry.getString("billno") + " numerator " + entry.get("numerator") + " share " + entry.get("wfqty"));
        }

        System.out.println("3. write-back of the fee share records");
        // Clears the batches left by step one so the printout after the write-back shows only its
        // own SQL.
        DB.getBatches().clear();
        WriteBackBillSetpAction action = new WriteBackBillSetpAction();
        // The step gets the fee-share type context from step two plus a fresh execute context;
        // both must be set before execute.
        action.setExecuteContext(feeContext);
        action.setWFExecuteContext(new WriteOffExecuteContext(null));
        // Runs the step inside a required transaction that try-with-resources closes whether the
        // step returns or throws.
        try (TXHandle tx = TX.required()) {
            action.execute();
        }
        for (DynamicObject record : BusinessDataServiceHelper.table("cal_feeshare_newrecord").values()) {
            System.out.println("   record saved: " + record.getString("wfnumber") + " id " + record.getPkValue());
        }
        printBatches();
    }

    /** Runs the strategy that the factory selects for the type over one queue per bill. */
    private static WriteOffTypeContext run(WriteOffTypeConfig config, DynamicObject... bills) {
        // A null request parameter and a non-manual type context are enough here; the returned
        // type context is the one every strategy below was given.
        WriteOffExecuteContext execute = new WriteOffExecuteContext(null);
        WriteOffTypeContext typeContext = new WriteOffTypeContext(execute, config, false);
        List<IWriteOffQueue> queues = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Looks the config up by the bill's entity name; an entity not in the type gets a
            // queue with a null config.
            WriteOffQueue queue = new WriteOffQueue(config.getBillConfig(bill.getDataEntityType().getName()));
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                // Each bill entry becomes one write-off object in entry order, built against the
                // same config as its queue.
                queue.add(new WriteOffObject(queue.getBillConfig(), entry).getWriteOffObjectBase());
            }
            queues.add(queue);
        }
        for (IWriteOffStrategyPlugin plugin : WfPluginExtFactory.execute(config)) {
            // The cast assumes every plugin the factory returns extends AbstractWriteOffStrategy;
            // any other implementation fails here with ClassCastException.
            AbstractWriteOffStrategy strategy = (AbstractWriteOffStrategy) plugin;
            strategy.setTypeConfig(config);
            strategy.setExecuteContext(execute);
            // The type context is passed as snapshot holder so the strategy works against the same
            // context that run returns.
            strategy.setSnapShootHolder(typeContext);
            // All queues sit in one group, so every bill is a candidate against every other; the
            // scheme context uses id 0 and the group has no detail.
            strategy.batchExecute(new SchemeContextConfig(0L, false), List.of(new WriteOffQueueGroup(queues, null)));
        }
        return typeContext;
    }

    private static void printBatches() {
        for (DB.Batch batch : DB.getBatches()) {
            StringBuilder params = new StringBuilder();
            // Each parameter array is printed as a pair of its first two elements, so each must
            // hold at least two values.
            batch.params().forEach(param -> params.append(" [").append(param[0]).append(", ").append(param[1]).append("]"));
            System.out.println("   batch " + batch.routeKey() + ": " + batch.sql() + params);
        }
    }

    private static DynamicObject obj(String entity, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // props alternate property name and value, as in obj("bos_org", "number", "org1"); an odd
        // count fails with ArrayIndexOutOfBoundsException on the last name, and a non-String name
        // with ClassCastException.
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject alias(String bill) {
        // Saves a new alias and a new entity object on every call, both named after the bill, so
        // repeated calls for one bill produce separate alias rows.
        return save(obj("msmod_wfbillalias", "number", bill, "wfbill", obj("bos_entityobject", "id", bill, "number", bill, "name", bill)));
    }

    private static DynamicObject type(String template, String recordNum, String... bills) {
        DynamicObject type = obj("msmod_writeofftype", "number", "T" + template, "name", "type " + template,
                "recordnum", recordNum, "recordentry", "entry", "templatetype", template);
        // Every bill gets the same settings: field qty, precision 2, write-back table t_ plus the
        // bill name and field fwbqty, so type("A", ..., "im_a", "im_b") writes back to t_im_a and
        // t_im_b.
        for (String bill : bills) {
            DynamicObject row = type.getDynamicObjectCollection("billentry").addNew();
            row.set("wfbillalias", alias(bill));
            row.set("wffield", "qty");
            row.set("precision", 2);
            row.set("wbtable", "t_" + bill);
            row.set("wbfield", "fwbqty");
        }
        return save(type);
    }

    /**
     * Shared by every bill call in the run; it only grows, which keeps bill numbers unique.
     */
    private static int billCount;

    private static DynamicObject bill(String entity, DynamicObject org, int... qtys) {
        // The upper-cased entity plus the counter, so the first im_a bill is IM_A-1.
        DynamicObject bill = obj(entity, "billno", entity.toUpperCase() + "-" + (++billCount), "org", org);
        // One entry per quantity in argument order; no quantities gives a bill with no entries.
        for (int qty : qtys) {
            bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.valueOf(qty));
        }
        return save(bill);
    }

    private static void record(DynamicObject type, DynamicObject bill, DynamicObject counterBill, int qty) {
        // The record number follows the first bill, so records for a1 and a2 are WF-IM_A-1 and
        // WF-IM_A-2.
        DynamicObject record = obj(type.getString("recordnum"), "wfnumber", "WF-" + bill.getString("billno"),
                "writeofftypeid", type, "billid", bill.getPkValue());
        // Two entries, one per side, each pointing at that side's first bill entry with the same
        // quantity, so both bills need at least one entry.
        for (DynamicObject side : new DynamicObject[]{bill, counterBill}) {
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("billid", side.getPkValue());
            entry.set("billentryid", side.getDynamicObjectCollection("billentry").get(0).getPkValue());
            entry.set("billno", side.getString("billno"));
            entry.set("billtype", side.getDataEntityType().getName());
            entry.set("wfqty", BigDecimal.valueOf(qty));
        }
        save(record);
    }
}
