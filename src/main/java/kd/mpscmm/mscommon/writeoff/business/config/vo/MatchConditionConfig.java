/*
 * Wraps one match condition row, reading its source and target field keys and comparison, and
 * resolves field metadata against the source and target entities given at construction.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import org.apache.commons.lang3.StringUtils;

/**
 * 匹配条件：源单字段与目标单字段的比较
 */
public class MatchConditionConfig {

    private final DynamicObject obj;
    private final String srcEntity;
    private final String tgtEntity;

    public MatchConditionConfig(DynamicObject obj, String srcEntity, String tgtEntity) {
        this.obj = obj;
        this.srcEntity = srcEntity;
        this.tgtEntity = tgtEntity;
    }

    public String getSrcBillFieldKey() {
        return obj.getString("srcfield");
    }

    public String getTargetBillFieldKey() {
        return obj.getString("tgtfield");
    }

    public String getComparison() {
        String comparison = obj.getString("comparison");
        // A blank comparison falls back to equality, so toString of such a row reads like srcqty =
        // tgtqty.
        return StringUtils.isBlank(comparison) ? "=" : comparison;
    }

    /**
     * 为空时是否视为相等
     */
    public Boolean getEmptyEqual() {
        return obj.getBoolean("emptyequal");
    }

    public boolean checkEmptyValue(Object value) {
        // A base data value is judged by its primary key, not by the object itself.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Empty means null, blank text, or a number whose value is zero, so BigDecimal 0.00 and
        // Integer 0 both count, while the text "0" does not because only Number instances get the
        // numeric test.
        return value == null || StringUtils.isBlank(value.toString())
                || value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    public DynamicProperty getSrcPropType() {
        return MainEntityType.of(srcEntity).getProperty(getSrcBillFieldKey());
    }

    /**
     * 源单取值标识，基础资料取其id
     */
    public String getSrcValueKey() {
        return valueKey(srcEntity, getSrcBillFieldKey());
    }

    public String getTgtValueKey() {
        return valueKey(tgtEntity, getTargetBillFieldKey());
    }

    private static String valueKey(String entity, String field) {
        // Base data properties are read through their id subkey, so a base data field material
        // becomes material.id, while any other field key is used as is.
        return MainEntityType.of(entity).getProperty(field) instanceof BasedataProp ? field + ".id" : field;
    }

    @Override
    public String toString() {
        return getSrcBillFieldKey() + " " + getComparison() + " " + getTargetBillFieldKey();
    }
}
