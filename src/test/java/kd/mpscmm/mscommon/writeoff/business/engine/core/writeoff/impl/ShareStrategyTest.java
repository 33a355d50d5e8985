/*
 * Checks how the fee-share strategy that WfPluginExtFactory selects for type C divides the fee
 * bill's 100 across goods entries, and how a strategy plugin takes its place. share runs the
 * strategy's batchExecute over a fee queue and an optional goods queue and returns the type
 * context holding the records; shares reads each entry's wfqty from the single record. The
 * im_goods share rule uses qty as the numerator, and the denominator depends on denomtype: unset,
 * a field of the same bill (A), another bill queried through match conditions (B), a plugin (C),
 * or a dynamic field plugin.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import static kd.mpscmm.mscommon.writeoff.WfTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.share.QueryDenomBillMatcher;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.FeeShareWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ShareStrategyTest {

    private static final String FEE_RECORD = "cal_feeshare_newrecord";
    private DynamicObject type;
    private DynamicObject rule;
    private DynamicObject fee;

    @BeforeEach
    void seed() {
        reset();
        type = type("C", FEE_RECORD, "im_fee", "im_goods");
        // The im_fee row is flagged as main, the side whose amount is shared out.
        type.getDynamicObjectCollection("billentry").get(0).set("ismain", true);
        rule = type.getDynamicObjectCollection("sharerule").addNew();
        // The rule applies to im_goods entries and takes each entry's qty as its numerator.
        rule.set("wfbillalias", alias("im_goods"));
        rule.set("numfield", "qty");
        save(type);
        fee = bill("im_fee", null, 100);
    }

    private DynamicObject goods(int... qtys) {
        return bill("im_goods", null, qtys);
    }

    /** Runs the strategy that WfPluginExtFactory selects for the type; the type context holds the records. */
    private WriteOffTypeContext share(DynamicObject goods) {
        WriteOffTypeConfig config = WriteOffTypeConfig.build(type);
        WriteOffExecuteContext execute = new WriteOffExecuteContext(null);
        WriteOffTypeContext typeContext = new WriteOffTypeContext(execute, config, false);
        List<IWriteOffStrategyPlugin> strategies = WfPluginExtFactory.execute(config);
        // The last strategy returned is the one run, and the cast requires it to be an
        // AbstractTemplateWriteOffStrategy.
        AbstractTemplateWriteOffStrategy strategy = (AbstractTemplateWriteOffStrategy) strategies.get(strategies.size() - 1);
        strategy.setTypeConfig(config);
        strategy.setExecuteContext(execute);
        // The type context gathers the snapshots and records that the strategy produces, which
        // shares reads later.
        strategy.setSnapShootHolder(typeContext);
        List<IWriteOffQueue> queues = new ArrayList<>(List.of(queue(config, fee)));
        if (goods != null) {
            queues.add(queue(config, goods));
        }
        ((AbstractWriteOffStrategy) strategy).batchExecute(new SchemeContextConfig(0L, false), List.of(new WriteOffQueueGroup(queues, null)));
        return typeContext;
    }

    /** wfqty of each entry of the only record, main entry first. */
    private static List<String> shares(WriteOffTypeContext typeContext) {
        List<DynamicObject> records = typeContext.getRecordManager().getRecordObjs();
        assertEquals(1, records.size());
        return records.get(0).getDynamicObjectCollection("entry").stream()
                .map(entry -> entry.getBigDecimal("wfqty").toPlainString()).collect(Collectors.toList());
    }

    @Test
    void noDenominatorSharesTheWholeAmountByNumerator() {
        WriteOffTypeContext typeContext = share(goods(2, 3));
        // With no denominator the whole 100 is shared by numerator: 2 and 3 of 5 give 40.00 and
        // 60.00, and the main entry shows 100.
        assertEquals(List.of("100", "40.00", "60.00"), shares(typeContext));
        List<Object> numerators = typeContext.getRecordManager().getRecordObjs().get(0).getDynamicObjectCollection("entry")
                .stream().map(entry -> entry.get("numerator")).collect(Collectors.toList());
        // Each goods entry stores its numerator, which here is its qty.
        assertEquals(List.of(new BigDecimal(2), new BigDecimal(3)), numerators.subList(1, 3));

        // Three equal numerators give 33.33 each with 0.01 left over; the remainder goes to the
        // first goods entry so the shares add up to 100.
        assertEquals(List.of("100", "33.34", "33.33", "33.33"), shares(share(goods(1, 1, 1))));
    }

    @Test
    void sameBillDenominatorSharesPartOfTheAmount() {
        rule.set("denomtype", "A");
        rule.set("denomfield", "denom");
        DynamicObject goods = goods(2, 3);
        goods.getDynamicObjectCollection("billentry").get(0).set("denom", new BigDecimal(4));
        goods.getDynamicObjectCollection("billentry").get(1).set("denom", new BigDecimal(6));
        // With the denominator from the same bill, denom 4 + 6 = 10 against numerators 2 + 3 = 5,
        // so only 100 × 5 / 10 = 50.00 is shared, split 20.00 and 30.00.
        assertEquals(List.of("50.00", "20.00", "30.00"), shares(share(goods)));
    }

    @Test
    void otherBillDenominatorIsQueriedByTheMatchConditions() {
        rule.set("denomtype", "B");
        rule.set("denomentity", "im_stock");
        rule.set("denomfield", "billentry.stockqty");
        rule.set("denomcalcfield", "billentry.id");
        // Each goods entry's lot must equal the stock row's billentry.lot.
        DynamicObject condition = rule.getDynamicObjectCollection("matchcondition").addNew();
        condition.set("srcfield", "lot");
        condition.set("tgtfield", "billentry.lot");
        condition.set("comparison", "=");
        DynamicObject filter = rule.getDynamicObjectCollection("denomfilter").addNew();
        filter.set("field", "billentry.stockqty");
        filter.set("compare", "<");
        // Only stock rows with stockqty below 50 count toward the denominator.
        filter.set("value", 50);
        DynamicObject stock = bill("im_stock", null, 0, 0, 0, 0);
        // Lots L1 and L2 match the rows of 4, 6 and 90, and the filter drops 90, so the
        // denominator is 4 + 6 = 10 and the shares equal the same-bill case.
        Object[][] rows = {{"L1", 4}, {"L2", 6}, {"L9", 100}, {"L1", 90}};
        for (int i = 0; i < rows.length; i++) {
            stock.getDynamicObjectCollection("billentry").get(i).set("lot", rows[i][0]);
            stock.getDynamicObjectCollection("billentry").get(i).set("stockqty", new BigDecimal((int) rows[i][1]));
        }
        DynamicObject goods = goods(2, 3);
        goods.getDynamicObjectCollection("billentry").get(0).set("lot", "L1");
        goods.getDynamicObjectCollection("billentry").get(1).set("lot", "L2");
        assertEquals(List.of("50.00", "20.00", "30.00"), shares(share(goods)));

        WriteOffTypeConfig config = WriteOffTypeConfig.build(type);
        QueryDenomBillMatcher matcher = new QueryDenomBillMatcher(config.getShareRuleConfig("im_goods"));
        List<WriteOffObjectBase> objects = queue(config, goods).peekAll();
        // The matcher alone returns the same denominator of 10.
        assertEquals(0, new BigDecimal(10).compareTo(matcher.getDenominator(rule, objects)));

        goods.getDynamicObjectCollection("billentry").get(1).set("lot", "L7");
        // With the second lot changed to L7, only the L1 row of 4 remains.
        assertEquals(0, new BigDecimal(4).compareTo(matcher.getDenominator(rule, queue(config, goods).peekAll())));
        goods.getDynamicObjectCollection("billentry").get(0).set("lot", "L7");
        // When no lot matches any stock row, the matcher throws its no-match message for im_goods.
        assertEquals("单据【im_goods】的分摊规则未匹配到分母单据。", assertThrows(KDBizException.class,
                () -> matcher.getDenominator(rule, queue(config, goods).peekAll())).getMessage());
        goods.getDynamicObjectCollection("billentry").forEach(entry -> entry.set("lot", null));
        // When no goods entry has a lot at all, a different message is thrown.
        assertEquals("单据【im_goods】的分摊规则没有可用于匹配分母单据的数据。", assertThrows(KDBizException.class,
                () -> matcher.getDenominator(rule, queue(config, goods).peekAll())).getMessage());
    }

    @Test
    void pluginDenominator() {
        rule.set("denomtype", "C");
        // Saved again so the new rule row has the id that the plugin claims.
        save(type);
        Long ruleId = rule.getLong("id");
        PluginProxy.register(DefaultStandardPluginFactory.FEESHARE_DEMONBILL_MATCH, new IDenominatorGetPlugin() {
            public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> objects) {
                // Two goods objects give a denominator of 20.
                return new BigDecimal(objects.size() * 10);
            }

            public Set<Long> getShareDemonEntryIds() {
                return Set.of(ruleId);
            }
        });
        // 100 × 5 / 20 = 25.00 is shared, split 10.00 and 15.00.
        assertEquals(List.of("25.00", "10.00", "15.00"), shares(share(goods(2, 3))));
    }

    @Test
    void dynamicFieldDenominatorLeavesOutWhatEarlierRecordsShared() {
        // This row id is the one that getWfMainFiledPlugin maps, together with baseqty, to
        // BillDynamicMainFieldCal, as PluginTest also shows.
        rule.set("id", 1724049537695318019L);
        rule.set("denomtype", "A");
        rule.set("valuemethod", "B");
        rule.set("pluginfield", "baseqty");
        DynamicObject goods = goods(2, 3);
        goods.getDynamicObjectCollection("billentry").get(0).set("baseqty", new BigDecimal(6));
        goods.getDynamicObjectCollection("billentry").get(1).set("baseqty", new BigDecimal(4));
        // the earlier record's main entry is not its first
        DynamicObject earlier = record(type, null, goods, 40, fee, 100);
        earlier.getDynamicObjectCollection("entry").get(0).set("numerator", new BigDecimal(4));
        earlier.getDynamicObjectCollection("entry").get(1).set("ismianbill", true);
        // The denominator is baseqty 6 + 4 = 10 minus the 4 the earlier record already shared,
        // which is 6: 100 × 2 / 6 = 33.33 and 100 × 3 / 6 = 50.00, for 83.33 in total.
        assertEquals(List.of("83.33", "33.33", "50.00"), shares(share(goods)));
    }

    @Test
    void zeroDenominatorIsLoggedAndSharesNothing() {
        WriteOffTypeContext typeContext = share(goods(0, 0));
        // Goods with qty 0 and 0 give a zero denominator, so no record is made and the log holds
        // the zero-denominator message.
        assertTrue(typeContext.getRecordManager().isEmpty());
        assertEquals("分摊分母为0，无法分摊。", typeContext.getWriteOffLog().getErrorMessage());
    }

    /** Writes off the first object of each queue against each other, one record per pick. */
    static class PairStrategy extends AbstractWriteOffStrategy {
        private final Long typeId;

        PairStrategy(Long typeId) {
            this.typeId = typeId;
        }

        public Set<Long> getWriteOffTypeIds() {
            return Set.of(typeId);
        }

        /**
         * Stops as soon as either queue runs out, so extra objects on the longer queue stay
         * unpicked.
         */
        public boolean isCompleted(List<IWriteOffQueue> queues) {
            return queues.stream().anyMatch(IWriteOffQueue::isEmpty);
        }

        public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig scheme, List<IWriteOffQueue> queues) {
            List<IWriteOffQueue> picked = new ArrayList<>();
            for (IWriteOffQueue queue : queues) {
                IWriteOffQueue one = queue.simpleClone();
                // The polled head is added to a simple clone of its queue, and the original queue
                // shrinks by one.
                one.add(queue.poll());
                picked.add(one);
            }
            return picked;
        }
    }

    @Test
    void simpleStrategyPluginRecordsEachPick() {
        type = type("A", "msmod_pairrecord", "im_fee", "im_goods");
        // Registering the plugin for the new type makes it the strategy used for that type.
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_STRATEGY, new PairStrategy((Long) type.getPkValue()));
        fee = bill("im_fee", null, 5, 7);
        WriteOffTypeContext typeContext = share(goods(5, 7, 9));
        List<DynamicObject> records = typeContext.getRecordManager().getRecordObjs();
        // Fee 5, 7 against goods 5, 7, 9: the fee queue empties after two picks, giving two
        // records and leaving goods 9 unpicked; the second record pairs 7 with 7.
        assertEquals(2, records.size());
        assertEquals(List.of("7", "7"), records.get(1).getDynamicObjectCollection("entry").stream()
                .map(entry -> entry.getString("wfqty")).collect(Collectors.toList()));
        // The strategies for this type include no FeeShareWriteOffStrategy.
        assertFalse(WfPluginExtFactory.execute(WriteOffTypeConfig.build(type)).stream().anyMatch(FeeShareWriteOffStrategy.class::isInstance));
    }
}
