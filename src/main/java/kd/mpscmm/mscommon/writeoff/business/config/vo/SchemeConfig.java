/*
 * Read-only view of a write-off scheme row exposing its id, name and owning write-off type id,
 * which WriteOffConfigManager checks against the requested type.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销方案配置
 */
public class SchemeConfig {

    private final DynamicObject obj;

    public SchemeConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public Long getId() {
        return obj.getLong("id");
    }

    public String getName() {
        return obj.getString("name");
    }

    public Long getWriteOffTypeId() {
        return obj.getLong("writeofftype");
    }
}
