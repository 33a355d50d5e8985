/*
 * Groups write-off objects that share match key values, and collects plugin filters for that group
 * keyed by target bill alias. Objects and keys are kept as passed. Filters accumulate in lists, so
 * adding to the same alias twice appends rather than replaces.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 匹配分组：匹配字段取值相同的一组核销对象
 */
public class WriteOffMatchGroup {

    private final List<WriteOffObject> writeOffObjects;
    private final Map<String, Object> matchKeys;
    /**
     * 目标单据别名 -> 插件过滤条件
     */
    private final Map<String, List<IWFFilter>> pluginFilters = new HashMap<>(8);

    public WriteOffMatchGroup(List<WriteOffObject> writeOffObjects, Map<String, Object> matchKeys) {
        this.writeOffObjects = writeOffObjects;
        this.matchKeys = matchKeys;
    }

    public List<WriteOffObject> getWriteOffObjects() {
        return writeOffObjects;
    }

    public Map<String, Object> getMatchKeys() {
        return matchKeys;
    }

    public void addPluginFilter(String key, IWFFilter filter) {
        // Creates the list for a new alias on first use.
        MapUtils.mapGetListValue(pluginFilters, key).add(filter);
    }

    public Map<String, List<IWFFilter>> getPluginFilters() {
        return pluginFilters;
    }
}
