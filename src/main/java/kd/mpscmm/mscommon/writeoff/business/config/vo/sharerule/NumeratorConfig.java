/*
 * Reads the numerator part of a share rule row.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;

/**
 * 分摊分子配置
 */
public class NumeratorConfig {

    private final DynamicObject obj;

    public NumeratorConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public boolean isAbsolute() {
        return obj.getBoolean("numabsolute");
    }

    public WFFieldInfo getWfFieldInfo() {
        // Always the bill field method A on numfield with precision 0, built anew on each call, so
        // each caller gets its own lazily loaded calculator.
        return new WFFieldInfo(obj, "A", obj.getString("numfield"), null, 0);
    }
}
