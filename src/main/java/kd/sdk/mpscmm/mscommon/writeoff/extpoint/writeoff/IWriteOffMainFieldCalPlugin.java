/*
 * Supplies a dynamic main-field value for write-off. A plugin names the bill entries it serves,
 * its field, the entry the field sits on and the fields it needs, then computes a BigDecimal from
 * a map of those values. The default methods adapt a query row to that map and take the precision
 * from the object's write-off number.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销主字段取值插件
 */
public interface IWriteOffMainFieldCalPlugin {

    /**
     * 适用的核销类别单据分录id
     */
    Set<Long> getWfTypeBillEntryId();

    /**
     * 动态字段标识
     */
    String getPluginField();

    /**
     * 主字段所在分录
     */
    String mainFieldEntry();

    /**
     * 计算需要的字段
     */
    List<String> calNeedFields();

    BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue);

    /**
     * 由查询行计算主字段
     */
    default BigDecimal wfManualmainFieldCal(Row row) {
        // For example, calNeedFields [qty, price] builds {qty=row.get(qty), price=row.get(price)}
        // and passes it to dynamicMainFieldCal.
        Map<String, Object> values = new HashMap<>(16);
        for (String field : calNeedFields()) {
            values.put(field, row.get(field));
        }
        return dynamicMainFieldCal(values);
    }

    /**
     * 主字段精度，默认取本次核销数量的精度
     */
    default int mainFieldPrecision(WriteOffObjectBase obj) {
        // Scale of the current write-off number: 12.50 gives 2. A null write-off number throws
        // NullPointerException.
        return obj.getWriteOffNumber().scale();
    }
}
