/*
 * One match group handed to IMatchPlugin.batchSetMatchFilter: its key, its write-off objects and
 * its match key values, plus a filter map that starts empty for each group.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 插件使用的匹配分组参数，插件把过滤条件放入 getFilters
 */
public class WriteOffGroupArgs {

    private final int uniquekey;
    private final List<WriteOffObjectBase> writeOffObjects;
    private final Map<String, Object> matchKeys;
    /**
     * 目标单据别名 -> 过滤条件
     */
    private final Map<String, List<QFilter>> filters = new HashMap<>(8);

    public WriteOffGroupArgs(int uniquekey, List<WriteOffObjectBase> writeOffObjects, Map<String, Object> matchKeys) {
        this.uniquekey = uniquekey;
        this.writeOffObjects = writeOffObjects;
        this.matchKeys = matchKeys;
    }

    public int getUniquekey() {
        return uniquekey;
    }

    public List<WriteOffObjectBase> getWriteOffObjects() {
        return writeOffObjects;
    }

    public Map<String, Object> getMatchKeys() {
        return matchKeys;
    }

    /**
     * Returns the live map, not a copy, so plugins add filters by putting lists into it.
     */
    public Map<String, List<QFilter>> getFilters() {
        return filters;
    }
}
