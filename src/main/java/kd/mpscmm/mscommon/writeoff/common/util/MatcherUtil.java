/*
 * Narrows a target-bill query to rows that could match the source rows. For each equality
 * condition it collects the source column's values and turns them into an in filter on the target
 * field.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;

/**
 * 匹配工具
 */
public class MatcherUtil {

    /**
     * 每个相等条件的目标字段，在源单取值中（in）
     */
    public static List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable srcTable) {
        List<QFilter> filters = new ArrayList<>(8);
        for (MatchConditionConfig config : matchConditionConfigs) {
            Set<Object> values = srcTable.getColumnValues(config.getSrcBillFieldKey());
            // Other comparisons, conditions with emptyEqual set, and columns with no values add no
            // filter. For example, source org values {1, 2} give targetField in (1, 2).
            if ("=".equals(config.getComparison()) && !config.getEmptyEqual() && !values.isEmpty()) {
                filters.add(new QFilter(config.getTargetBillFieldKey(), "in", values));
            }
        }
        return filters;
    }
}
