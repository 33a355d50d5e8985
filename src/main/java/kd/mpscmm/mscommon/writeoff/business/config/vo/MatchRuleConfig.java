/*
 * Groups the match condition rows of one rule row into condition configs, all sharing the rule's
 * source and target entities.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配规则：一组匹配条件
 */
public class MatchRuleConfig {

    private final DynamicObject obj;
    private final List<MatchConditionConfig> matchConditionConfigs = new ArrayList<>(4);

    public MatchRuleConfig(DynamicObject obj, String srcEntity, String tgtEntity) {
        this.obj = obj;
        // Conditions are built once here; the getter returns this same list, so changes a caller
        // makes to it persist.
        for (DynamicObject condition : obj.getDynamicObjectCollection("matchcondition")) {
            matchConditionConfigs.add(new MatchConditionConfig(condition, srcEntity, tgtEntity));
        }
    }

    public Object getObjId() {
        return obj.getPkValue();
    }

    public List<MatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }
}
