/*
 * Small shared helpers for the write-off engine: plugin id scoping checks, id set building,
 * merging of write-back SQL maps, and the business keys of a record.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销通用工具
 */
public class CommonUtils {

    /**
     * 插件声明的id为空时适用于所有id
     */
    public static boolean isContain(Set<Long> ids, Long id) {
        // A null or empty set acts as a wildcard: isContain(empty, 5) is true, and isContain({1,
        // 2}, 5) is false.
        return ids == null || ids.isEmpty() || ids.contains(id);
    }

    /**
     * 插件声明的id为空，或与给定id有交集
     */
    public static boolean isContain(Set<Long> ids, Set<Long> otherIds) {
        // An overlap of one id is enough: {1, 2} against {2, 3} is true, and a non-empty ids
        // against an empty otherIds is false.
        return ids == null || ids.isEmpty() || !Collections.disjoint(ids, otherIds);
    }

    public static Set<Long> getIdSet(Long... ids) {
        // Duplicates collapse, so getIdSet(1L, 1L, 2L) has two members.
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * 合并回写SQL：数据库路由 -> SQL -> 参数
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> map, Map<String, Map<String, List<Object[]>>> sqlMap) {
        MapUtils.add(map, sqlMap);
    }

    /**
     * 核销记录涉及的业务标识：单据标识与分录id
     */
    public static Set<String> buildBusinessKeys(DynamicObject record, WriteOffTypeConfig typeConfig) {
        Set<String> keys = new HashSet<>(16);
        for (DynamicObject entry : record.getDynamicObjectCollection(typeConfig.getRecordEntryType())) {
            // Keys look like billtype_entryid, so bill type "b" with entry id 7 gives "b_7";
            // duplicate entries collapse.
            keys.add(entry.getString("billtype") + "_" + entry.getLong("billentryid"));
        }
        return keys;
    }
}
