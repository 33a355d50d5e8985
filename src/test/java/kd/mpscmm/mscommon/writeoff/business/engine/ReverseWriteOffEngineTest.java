/*
 * Drives ReverseWriteOffEngine against records seeded through WfTestData, then checks which
 * write-off records survive, which generated bills are deleted and what write-back batches reach
 * DB. The engine is called in four ways: records with no operation for a manual reversal, bills
 * with an operation key matched against a scheme set up by bindScheme, a charge-against key with
 * mapping params, and the entryBackWf key with a generated bill. seed calls reset() first, so
 * every test starts from one org, one type and five bills of quantity 10.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import static kd.mpscmm.mscommon.writeoff.WfTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IUnWriteOffCheckPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReverseWriteOffEngineTest {

    /**
     * Record entity of the left-right template used by type A; ids(LR) gives the records still
     * stored.
     */
    private static final String LR = "msmod_lrwfrecord";
    private DynamicObject org;
    private DynamicObject type;
    private DynamicObject a1;
    private DynamicObject a2;
    private DynamicObject b1;
    private DynamicObject x1;
    private DynamicObject x2;

    @BeforeEach
    void seed() {
        // a1, a2, x1 and x2 are all im_a bills and b1 is the only im_b bill; x1 and x2 serve as
        // the bills that chain records generate.
        reset();
        org = save(obj("bos_org", "number", "org1"));
        type = type("A", LR, "im_a", "im_b");
        a1 = bill("im_a", org, 10);
        a2 = bill("im_a", org, 10);
        b1 = bill("im_b", org, 10);
        x1 = bill("im_a", org, 10);
        x2 = bill("im_a", org, 10);
    }

    /** r1 (a1, generates x1) <- r2 (x1, generates x2) <- r3 (x2), and u (a2) on its own. */
    private DynamicObject[] chain() {
        DynamicObject r1 = record(type, auto(x1), a1, 1, b1, 1);
        DynamicObject r2 = record(type, auto(x2), x1, 2, b1, 2);
        DynamicObject u = record(type, null, a2, 4, b1, 4);
        DynamicObject r3 = record(type, null, x2, 3, b1, 3);
        // The array is returned in creation order r1, r2, u, r3, which is not newest first, so the
        // tests show that the engine orders the reversal itself; tests reach the records by these
        // indexes.
        return new DynamicObject[]{r1, r2, u, r3};
    }

    @Test
    void manualLeftRightReversesAChainNewestFirst() {
        // A null operation and null params select the manual reversal of exactly the given
        // records.
        ReverseWriteOffEngine.execute(chain(), null, null);

        assertTrue(ids(LR).isEmpty());
        // The im_a write-back quantities come out 4, 3, 2, 1, that is u, r3, r2, r1, although the
        // records were passed as 1, 2, 4, 3; a chain record is undone only after the record that
        // used its generated bill.
        assertEquals(List.of("4", "3", "2", "1"), batchQtys("im_a"));
        // Reversal subtracts the recorded quantity from fwbqty, the opposite of the addition made
        // when writing off.
        assertEquals("UPDATE t_im_a SET fwbqty = fwbqty - ? WHERE fentryid = ?", DB.getBatches().get(0).sql());
        // x1 and x2 are gone from im_a because reversing r1 and r2 deletes the bills they
        // generated, while the source bills a1 and a2 stay.
        assertEquals(Set.of(a1.getPkValue(), a2.getPkValue()), ids("im_a"));
    }

    @Test
    void manualUpDownAndMainAssistTemplates() {
        DynamicObject upDown = type("B", "msmod_updownwfrecordt_inh", "im_a", "im_b");
        DynamicObject r1 = record(upDown, auto(x1), a1, 1, b1, 1);
        DynamicObject r2 = record(upDown, null, x1, 2, b1, 2);
        // The up-down template keeps the same order: r2, which used x1, is written back before r1,
        // giving 2 then 1.
        ReverseWriteOffEngine.execute(new DynamicObject[]{r1, r2}, null, null);
        assertEquals(List.of("2", "1"), batchQtys("im_a"));
        assertTrue(ids("msmod_updownwfrecordt_inh").isEmpty());

        DynamicObject mainAssist = type("C", "msmod_mawfrecord", "im_a", "im_b");
        DynamicObject m1 = record(mainAssist, null, a1, 5);
        DynamicObject m2 = record(mainAssist, null, b1, 6);
        DynamicObject other = record(mainAssist, null, a2, 7);
        // m1 and m2 share wfseq S1 and verifyseq 1, so they form one main-assist write-off; other
        // belongs to S2.
        m1.set("wfseq", "S1");
        m1.set("verifyseq", 1L);
        m2.set("wfseq", "S1");
        m2.set("verifyseq", 1L);
        other.set("wfseq", "S2");
        other.set("verifyseq", 1L);
        // Cleared so that the up-down batches do not leak into the assertions that follow.
        DB.getBatches().clear();
        // Only m1 is passed, yet m2 is reversed with it, writing 5 back to im_a and 6 to im_b,
        // while other survives.
        ReverseWriteOffEngine.execute(new DynamicObject[]{m1}, null, null);
        assertEquals(Set.of(other.getPkValue()), ids("msmod_mawfrecord"));
        assertEquals(List.of("5"), batchQtys("im_a"));
        assertEquals(List.of("6"), batchQtys("im_b"));
    }

    @Test
    void olderRecordOfAChainIsRefused() {
        DynamicObject[] records = chain();
        // r1 alone is refused because x1, the bill it generated, is still used by r2, which is not
        // selected; the message names r1's wfnumber.
        KDBizException error = assertThrows(KDBizException.class,
                () -> ReverseWriteOffEngine.execute(new DynamicObject[]{records[0]}, null, null));
        assertTrue(error.getMessage().contains(records[0].getString("wfnumber")));
        // a selected record without generated bills does not end the check of the others
        assertThrows(KDBizException.class,
                () -> ReverseWriteOffEngine.execute(new DynamicObject[]{records[2], records[0]}, null, null));
        // After either refusal all four records remain and no batch was sent, so the check runs
        // before anything is changed.
        assertEquals(4, ids(LR).size());
        assertTrue(DB.getBatches().isEmpty());
    }

    /**
     * Saves a scheme set for the type whose im_a row lists op as comma-separated reverse
     * operations, plus a write-off plan that attaches the type to org; the bill-driven reversals
     * in these tests rely on both.
     */
    private void bindScheme(String op) {
        DynamicObject scheme = obj("msmod_schemeset", "number", "S", "writeofftype", type);
        DynamicObject row = scheme.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        row.set("writeoffbill", alias("im_a"));
        row.set("rewriteoffop", op);
        save(scheme);
        DynamicObject plan = obj("msmod_writeoffplan", "org", org);
        plan.getDynamicObjectCollection("entry").addNew().set("writeofftype", type);
        save(plan);
    }

    @Test
    void billOperationReversesTheRecordsOfTheBoundScheme() {
        DynamicObject[] records = chain();
        bindScheme("audit,unaudit");
        // a2 is used only by u, so unaudit reverses u alone: three records are left and 4 is
        // written back.
        ReverseWriteOffEngine.execute(new DynamicObject[]{a2}, "unaudit", new HashMap<>());
        assertEquals(3, ids(LR).size());
        assertFalse(ids(LR).contains(records[2].getPkValue()));
        assertEquals(List.of("4"), batchQtys("im_a"));

        // unaud is a prefix of unaudit but not one of the listed operations, so nothing is
        // reversed.
        ReverseWriteOffEngine.execute(new DynamicObject[]{a1}, "unaud", new HashMap<>());
        assertEquals(3, ids(LR).size());
        // A bill of org2, which has no write-off plan, is not reversed either; the count rises to
        // 4 only because its record was added.
        DynamicObject otherOrgBill = bill("im_a", save(obj("bos_org", "number", "org2")), 10);
        record(type, null, otherOrgBill, 1, b1, 1);
        ReverseWriteOffEngine.execute(new DynamicObject[]{otherOrgBill}, "unaudit", new HashMap<>());
        assertEquals(4, ids(LR).size());
    }

    @Test
    void chargeAgainstKeepsTheRecordAndSavesANegatedCopy() {
        DynamicObject record = record(type, null, a1, 5, b1, 5);
        DynamicObject caBill = bill("im_ca", org, 5);
        Map<String, Object> params = new HashMap<>();
        // caBillType names the charge-against bill type, and caBillIdMapping maps each
        // charge-against bill id to the original bill it offsets.
        params.put("caBillType", "im_ca");
        params.put("caBillIdMapping", Map.of(caBill.getPkValue(), a1.getPkValue()));
        ReverseWriteOffEngine.execute(new DynamicObject[]{record}, "chargeAgainstRecordKey", params);

        // The original record stays, and exactly one new record is saved next to it.
        assertEquals(2, ids(LR).size());
        DynamicObject copy = Arrays.stream(ids(LR).toArray()).filter(id -> !id.equals(record.getPkValue()))
                .map(id -> kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(id, LR)).findFirst().get();
        DynamicObject caRow = copy.getDynamicObjectCollection("entry").get(0);
        // The copy's first entry carries the quantity negated, 5 becoming -5, and points at the
        // charge-against bill and its type instead of a1.
        assertEquals("-5", caRow.getBigDecimal("wfqty").toString());
        assertEquals(caBill.getPkValue(), caRow.get("billid"));
        assertEquals("im_ca", caRow.getString("billtype"));
        // a1 still gets 5 written back, as in a normal reversal.
        assertEquals(List.of("5"), batchQtys("im_a"));
    }

    @Test
    void entryReversalReversesTheRecordsThatGeneratedTheBill() {
        DynamicObject[] records = chain();
        // x2 is the bill r2 generated, so r2 is reversed, while r3, which uses x2, and x2 itself
        // remain.
        ReverseWriteOffEngine.execute(new DynamicObject[]{x2}, "entryBackWf", null);
        assertFalse(ids(LR).contains(records[1].getPkValue()));
        assertEquals(3, ids(LR).size());
        assertTrue(ids("im_a").contains(x2.getPkValue()));
        assertEquals(List.of("2"), batchQtys("im_a"));
    }

    @Test
    void uncheckPluginOfTheTypeStopsTheReversal() {
        DynamicObject[] records = chain();
        Long typeId = (Long) type.getPkValue();
        // The plugin is bound to type A's id and vetoes any checked list that contains r1,
        // returning its own text.
        PluginProxy.register(DefaultStandardPluginFactory.UNWRITEOFF_CHECK, new IUnWriteOffCheckPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public String checkUnWriteOff(List<DynamicObject> checked, boolean isCa) {
                return checked.contains(records[0]) ? "period closed" : null;
            }
        });
        bindScheme("unaudit");
        // The plugin's text becomes the whole exception message, and all four records survive.
        assertEquals("period closed", assertThrows(KDBizException.class,
                () -> ReverseWriteOffEngine.execute(records, null, null)).getMessage());
        assertEquals(4, ids(LR).size());
        // batchCheck runs the same check for bills and an operation without reversing anything: a1
        // leads to r1 and fails, a2 leads only to u and passes.
        assertThrows(KDBizException.class, () -> ReverseWriteOffEngine.batchCheck(new DynamicObject[]{a1}, "unaudit"));
        ReverseWriteOffEngine.batchCheck(new DynamicObject[]{a2}, "unaudit");
        // r3 on its own does not include r1, so the plugin lets it through and one record is
        // removed.
        ReverseWriteOffEngine.execute(new DynamicObject[]{records[3]}, null, null);
        assertEquals(3, ids(LR).size());
    }
}
