/*
 * Wraps a bill entry as an engine write-off object. It flattens the parent bill's header and the
 * entry's fields into one value map, then computes the write-off quantity through the bill
 * config's field info. Both results are kept in a WriteOffObjectBase, and the getters delegate
 * lookups to it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 引擎中的核销对象：单据分录及其核销单据配置
 */
public class WriteOffObject {

    private final WriteOffBillConfig billConfig;
    private final WriteOffObjectBase writeOffObjectBase;

    /**
     * 由单据分录创建。取值含表头字段与分录字段，分录字段另以“分录.字段”为标识；核销数量按单据配置计算
     */
    public WriteOffObject(WriteOffBillConfig billConfig, DynamicObject entry) {
        this.billConfig = billConfig;
        // The entry must have a parent bill, because getParent is cast straight to DynamicObject.
        DynamicObject bill = (DynamicObject) entry.getParent();
        Map<String, Object> values = new HashMap<>(32);
        // Header values go in first, so entry fields with the same name overwrite them below.
        for (DynamicProperty property : bill.getDataEntityType().getProperties()) {
            values.put(property.getName(), bill.get(property.getName()));
        }
        String entryName = entry.getDataEntityType().getName();
        for (DynamicProperty property : entry.getDataEntityType().getProperties()) {
            Object value = entry.get(property.getName());
            values.put(entryName + "." + property.getName(), value);
            // The entry's id is kept only under the qualified key, so the bare "id" stays the
            // header's id. For example, an entry type "entry" gives "entry.id" for its id, and
            // both "entry.qty" and "qty" for a qty field.
            if (!"id".equals(property.getName())) {
                values.put(property.getName(), value);
            }
        }
        // The pk is the entry's, while the bill type name and bill id are the header's. calValue
        // reads fields from the flattened map by key.
        this.writeOffObjectBase = new WriteOffObjectBase(entry.getPkValue(), bill.getDataEntityType().getName(),
                bill.getPkValue(), values, billConfig.getWriteOffColumnConfig().getWfFieldInfo().calValue(values::get));
    }

    public WriteOffBillConfig getBillConfig() {
        return billConfig;
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }

    public Long getWriteOffObjectPk() {
        // Assumes the entry's primary key is a Long; any other type fails the cast.
        return (Long) writeOffObjectBase.getPkValue();
    }

    public Object getValue(String key) {
        return writeOffObjectBase.getValue(key);
    }
}
