/*
 * Supplies a write-off main-field value by reading one configured field key directly. The
 * precision is fixed at construction and is not derived from the object. The key is both the
 * plugin field and the only field the engine must load. When the key is dotted, the part before
 * the first dot names the entry.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 取值方式为单据字段：直接读取核销字段，精度取自核销单据配置
 */
public class BillFieldWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    private final String fieldKey;
    private final int precision;

    public BillFieldWFMainFieldCal(String fieldKey, int precision) {
        this.fieldKey = fieldKey;
        this.precision = precision;
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return Collections.emptySet();
    }

    @Override
    public String getPluginField() {
        return fieldKey;
    }

    @Override
    public String mainFieldEntry() {
        // For "entry.qty" this yields "entry"; an undotted key yields the empty string.
        return fieldKey.contains(".") ? fieldKey.substring(0, fieldKey.indexOf('.')) : "";
    }

    @Override
    public List<String> calNeedFields() {
        return Collections.singletonList(fieldKey);
    }

    @Override
    public BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue) {
        Object value = mapValue.get(fieldKey);
        // A missing or null value counts as zero. Any other value is parsed from its toString
        // text, so text that is not a plain number makes the BigDecimal constructor throw
        // NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    @Override
    public int mainFieldPrecision(WriteOffObjectBase obj) {
        // The object is ignored, so every call returns the constructor value.
        return precision;
    }
}
