/*
 * Match-rule extension point. A plugin can derive match conditions from a write-off object, turn a
 * value into a query filter on a target entity, add filters to match groups in batch, and decide
 * whether a source value satisfies a condition.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 匹配规则插件
 */
public interface IMatchPlugin extends IWriteOffBasePlugin {

    /**
     * 插件适用的匹配规则id，为空时适用于所有规则
     */
    default Set<Long> getMachRuleIds() {
        // The default is a new empty set on each call, which under the contract applies the plugin
        // to every rule.
        return new HashSet<>(4);
    }

    String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj);

    List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject);

    QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId);

    /**
     * Returns nothing; filters are placed into each group's getFilters map.
     */
    void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfObjs);

    Boolean matchCompare(MatchPluginResult response, Object srcValue);
}
