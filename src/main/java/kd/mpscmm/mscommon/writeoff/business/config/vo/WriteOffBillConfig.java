/*
 * Wraps one bill row of a write-off type, exposing its bill entity, main flag and write-back table
 * and field, and builds the column config for its write-off field once.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销类别中的核销单据配置
 */
public class WriteOffBillConfig {

    private final DynamicObject obj;
    private final WriteOffColumnConfig columnConfig;

    public WriteOffBillConfig(DynamicObject obj) {
        this.obj = obj;
        // The field info reuses this row for plugin lookups; precision is read as a long and
        // narrowed to int.
        this.columnConfig = new WriteOffColumnConfig(new WFFieldInfo(obj, obj.getString("valuemethod"),
                obj.getString("wffield"), obj.getString("wfcalcfield"), (int) obj.getLong("precision")));
    }

    public DynamicObject getObj() {
        return obj;
    }

    public String getBillEntity() {
        // The entity is read through the alias and its bill, and it is the key WriteOffTypeConfig
        // matches when looking up a bill config.
        return obj.getString("wfbillalias.wfbill.number");
    }

    public boolean isMain() {
        return obj.getBoolean("ismain");
    }

    public WriteOffColumnConfig getWriteOffColumnConfig() {
        return columnConfig;
    }

    /**
     * 回写表
     */
    public String getWbTable() {
        return obj.getString("wbtable");
    }

    /**
     * 回写字段
     */
    public String getWbField() {
        return obj.getString("wbfield");
    }
}
