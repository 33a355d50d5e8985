/*
 * Reads the denominator part of a share rule row: the denominator entity, its filters, whether the
 * value is taken as absolute and whether a plugin supplies it. Its field info is built from the
 * same row with the denominator field and calc field and precision 0.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;

/**
 * 分摊分母配置，取自分摊规则分录
 */
public class DenominatorConfig {

    /** 分母由插件取值 */
    private static final String DENOM_PLUGIN = "C";

    private final DynamicObject obj;
    private final WFFieldInfo wfFieldInfo;

    public DenominatorConfig(DynamicObject obj) {
        this.obj = obj;
        this.wfFieldInfo = new WFFieldInfo(obj, obj.getString("valuemethod"), obj.getString("denomfield"),
                obj.getString("denomcalcfield"), 0);
    }

    /**
     * 分摊规则分录
     */
    public DynamicObject getObj() {
        return obj;
    }

    public WFFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }

    public String getBillEntity() {
        return obj.getString("denomentity");
    }

    public List<QFilter> getFilters() {
        List<QFilter> filters = new ArrayList<>(4);
        for (DynamicObject filter : obj.getDynamicObjectCollection("denomfilter")) {
            // Builds a new list on each call, one filter per denomfilter row using the row's
            // field, comparison and value as stored.
            filters.add(new QFilter(filter.getString("field"), filter.getString("compare"), filter.get("value")));
        }
        return filters;
    }

    public boolean isAbsolute() {
        return obj.getBoolean("denomabsolute");
    }

    public boolean isPluginMatch() {
        // Only denomtype C counts as a plugin match; A is the same-bill case that
        // ShareRuleBillConfig checks.
        return DENOM_PLUGIN.equals(obj.getString("denomtype"));
    }
}
