/*
 * Tests WfPluginExtFactory and the PluginFactory proxies. Plugins registered with PluginProxy
 * under a DefaultStandardPluginFactory key act for the write-off type ids they return, and in
 * every case tried here a plugin bound to another id is skipped. The tests cover check plugins,
 * end write-back and write-off plugins, lookup of the main field plugin, the filter and match
 * proxies, and HintDataMatcher, which keeps the target bills whose fields meet the hint
 * conditions.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import static kd.mpscmm.mscommon.writeoff.WfTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.HintData;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PluginTest {

    private DynamicObject type;
    private WriteOffTypeConfig config;
    private Long typeId;
    /**
     * Log of plugin callbacks, checked in order.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeEach
    void seed() {
        reset();
        type = type("A", "msmod_pluginrecord", "im_a", "im_b");
        config = WriteOffTypeConfig.build(type);
        // The plugins below bind to typeId; plugins bound to typeId + 1 must not act for this
        // type.
        typeId = config.getId();
    }

    /**
     * An unsaved record that carries only a wfnumber, which is all the plugins read.
     */
    private DynamicObject record(String number) {
        return obj("msmod_pluginrecord", "wfnumber", number);
    }

    @Test
    void checkPluginsOfTheTypeDecide() {
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_CHECK, new IWriteOffCheckPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public boolean check(DynamicObject record) {
                // Only a record numbered BAD fails the check.
                return !"BAD".equals(record.getString("wfnumber"));
            }

            public boolean checkWithoutException(DynamicObject record) {
                return check(record);
            }
        });
        // check returns true on a pass and throws on a failure; checkWithoutException reports the
        // failure as false, including through the overload that takes a PluginFactory.
        assertTrue(WfPluginExtFactory.check(record("OK"), config));
        assertThrows(KDBizException.class, () -> WfPluginExtFactory.check(record("BAD"), config));
        assertFalse(WfPluginExtFactory.checkWithoutException(record("BAD"), config));
        assertFalse(WfPluginExtFactory.checkWithoutException(new PluginFactory(null), record("BAD"), config));
        WriteOffTypeConfig other = WriteOffTypeConfig.build(type("B", "msmod_otherrecord", "im_a"));
        // A type the plugin is not bound to passes even with BAD.
        assertTrue(WfPluginExtFactory.check(record("BAD"), other));
    }

    @Test
    void endWriteBackAndWriteOffPluginsReachTheirType() {
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_END_WRITEBACK, new IWfEndWriteBackPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public void endWriteBack(String routeKey, List<DynamicObject> records) {
                calls.add("end " + routeKey + " " + records.size());
            }
        });
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_PLUGIN, new IWriteOffPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
                // buildBackSql maps a route key to SQL texts and their parameter rows.
                return Map.of("im_b", Map.of("UPDATE t_im_b SET flag = ? WHERE fid = ?", List.<Object[]>of(new Object[]{1, 2})));
            }

            public void afterWfAutoGenerate(List<DynamicObject> bills) {
                calls.add("generated " + bills.size());
            }
        });
        WfPluginExtFactory.endWriteBack("im_a", List.of(record("R1")), typeId, new HashMap<>());
        // No plugin is registered for typeId + 1, so only the first call reaches endWriteBack.
        WfPluginExtFactory.endWriteBack("im_a", List.of(record("R1")), typeId + 1, new HashMap<>());
        WfPluginExtFactory.afterWfAutoGenerate(List.of(record("X1"), record("X2")), config);
        // calls shows the route key and record count from endWriteBack, then the two generated
        // bills.
        assertEquals(List.of("end im_a 1", "generated 2"), calls);
        // The proxy returns the plugin's SQL map, keyed by route im_b.
        assertEquals(Set.of("im_b"), new PluginFactory(new WriteOffExecuteContext(null)).createWriteOffPluginProxy(config)
                .buildBackSql(List.of(record("R1"))).keySet());
    }

    @Test
    void mainFieldPluginIsFoundByNameOrByFieldAndRow() {
        String name = BillDynamicMainFieldCal.class.getName();
        assertInstanceOf(BillDynamicMainFieldCal.class, WfPluginExtFactory.getWfMainFiledPlugin(name));
        // The plugin is found by class name, or by field key plus share rule row id; the same
        // field with row id 1 has no plugin and throws.
        assertInstanceOf(BillDynamicMainFieldCal.class, WfPluginExtFactory.getWfMainFiledPlugin("baseqty", 1724049537695318019L));
        assertThrows(KDBizException.class, () -> WfPluginExtFactory.getWfMainFiledPlugin("baseqty", 1L));
    }

    @Test
    void filterAndMatchProxiesJoinThePluginsOfTheType() {
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_FILTER, new IFilterPlugin() {
            public Set<Long> getWriteOffTypeIds() {
                return Set.of(typeId);
            }

            public void filterCondition(List<WriteOffObjectArgs> objects) {
                // Drops every object whose write-off number is below 5.
                objects.removeIf(args -> args.getWriteOffObjectBase().getWriteOffNumber().intValue() < 5);
            }
        });
        DynamicObject bill = bill("im_a", null, 3, 7, 9);
        List<WriteOffObject> objects = bill.getDynamicObjectCollection("billentry").stream()
                .map(entry -> new WriteOffObject(config.getBillConfig("im_a"), entry)).collect(Collectors.toList());
        PluginFactory factory = new PluginFactory(new WriteOffExecuteContext(null));
        // The proxy applies the plugin to the list in place: of 3, 7 and 9 only 7 and 9 remain.
        factory.createFilterPluginProxy(config).filterObjCondition(objects);
        assertEquals(List.of("7", "9"), objects.stream().map(o -> o.getWriteOffObjectBase().getWriteOffNumber().toString()).collect(Collectors.toList()));

        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_MATCH, new Match(typeId, "lot", true));
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_MATCH, new Match(typeId, "org", false));
        // Two match plugins for this type name lot and org, and one registered for another type
        // must be ignored.
        PluginProxy.register(DefaultStandardPluginFactory.WRITEOFF_MATCH, new Match(typeId + 1, "other", true));
        DynamicObject ruleRow = save(obj("msmod_matchrule", "number", "R"));
        MatchPluginProxy match = factory.createMatchPluginProxy(config, new MatchRuleConfig(ruleRow, "im_a", "im_b"));
        // matchCondition gathers one result per plugin of the type, in registration order.
        assertEquals(List.of("lot", "org"), match.matchCondition(objects.get(0)).stream()
                .map(MatchPluginResult::getFieldKey).collect(Collectors.toList()));
        // With lot answering true and org false, the combined comparison is false.
        assertFalse(match.matchCompare(new MatchPluginResult("lot", "L1"), "L1"));
        // botpTrackRelation gives org, the field of the plugin registered later.
        assertEquals("org", match.botpTrackRelation(null, null));
    }

    /** A match plugin naming one field, whose comparison always answers as it was told. */
    static class Match implements IMatchPlugin {
        private final Long typeId;
        private final String field;
        /**
         * The fixed answer that matchCompare gives for every comparison.
         */
        private final boolean compare;

        Match(Long typeId, String field, boolean compare) {
            this.typeId = typeId;
            this.field = field;
            this.compare = compare;
        }

        public Set<Long> getWriteOffTypeIds() {
            return Set.of(typeId);
        }

        public String botpTrackRelation(DynamicObject src, DynamicObject tgt) {
            return field;
        }

        public List<MatchPluginResult> matchCondition(WriteOffObjectArgs object) {
            // Reports the object's own value for the field.
            return List.of(new MatchPluginResult(field, object.getWriteOffObjectBase().getValue(field)));
        }

        public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
            return null;
        }

        public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> groups) {
        }

        public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
            return compare;
        }
    }

    @Test
    void hintDataKeepsTheMatchingTargetBills() {
        DynamicObject hit = bill("im_b", null, 5);
        // hit and miss differ only in lot, and the source bill has L1.
        hit.set("lot", "L1");
        DynamicObject miss = bill("im_b", null, 5);
        miss.set("lot", "L9");
        DynamicObject src = bill("im_a", null, 5);
        src.set("lot", "L1");
        // The condition requires the source lot to equal the target lot.
        DynamicObject condition = obj("msmod_hintfield", "srcfield", "lot", "tgtfield", "lot", "comparison", "=");
        List<MatchConditionConfig> hintConfigs = List.of(new MatchConditionConfig(condition, "im_a", "im_b"));
        List<WriteOffObject> srcObjects = List.of(new WriteOffObject(config.getBillConfig("im_a"), src.getDynamicObjectCollection("billentry").get(0)));

        HintData hintData = new HintDataMatcher().match(config.getBillConfig("im_b"), hintConfigs, srcObjects);
        assertFalse(hintData.isNoMatchData());
        // Only hit's id is kept.
        assertEquals(Set.of(hit.getPkValue()), hintData.getHintDataIds());
        // getMatchedBill filters the kept bills again by the given condition: L1 returns hit and
        // L2 returns nothing.
        assertEquals(List.of(hit), hintData.getMatchedBill("billentry", "lot = 'L1'", srcObjects));
        assertTrue(hintData.getMatchedBill("billentry", "lot = 'L2'", srcObjects).isEmpty());

        src.set("lot", "L5");
        List<WriteOffObject> noneObjects = List.of(new WriteOffObject(config.getBillConfig("im_a"), src.getDynamicObjectCollection("billentry").get(0)));
        // A source lot of L5, which no im_b bill has, leaves the hint data flagged as having no
        // match.
        assertTrue(new HintDataMatcher().match(config.getBillConfig("im_b"), hintConfigs, noneObjects).isNoMatchData());
    }
}
