/*
 * One write-off object: its identity (pk, bill type, bill id), a map of field values, and two
 * numbers. The available amount is fixed at construction. The current write-off amount starts
 * equal to it and changes only through setWriteOffNumber. getValue lowercases keys and follows one
 * dot into a DynamicObject when the full key is absent. copy duplicates both amounts and the value
 * map for deep-cloned queues.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销对象：队列中的一条单据分录
 */
public class WriteOffObjectBase {

    private final Object pkValue;
    private final String billType;
    private final Object billId;
    private final Map<String, Object> values;
    /**
     * 分录可核销数量，创建后不变
     */
    private final BigDecimal curWriteOffNumber;
    /**
     * 本次核销数量
     */
    private BigDecimal writeOffNumber;

    public WriteOffObjectBase(Object pkValue, String billType, Object billId, Map<String, Object> values, BigDecimal writeOffNumber) {
        this.pkValue = pkValue;
        this.billType = billType;
        this.billId = billId;
        this.values = values;
        // Both amounts start from the same argument; only writeOffNumber changes afterwards.
        this.curWriteOffNumber = writeOffNumber;
        this.writeOffNumber = writeOffNumber;
    }

    /**
     * 深拷贝使用的副本
     */
    public WriteOffObjectBase copy() {
        // Built from curWriteOffNumber so the copy keeps the original available amount, then the
        // current amount is restored. The values map is a new HashMap, but the objects inside it
        // are shared with the original.
        WriteOffObjectBase copy = new WriteOffObjectBase(pkValue, billType, billId, new HashMap<>(values), curWriteOffNumber);
        copy.setWriteOffNumber(writeOffNumber);
        return copy;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getBillType() {
        return billType;
    }

    public Object getBillId() {
        return billId;
    }

    /**
     * 字段值；带点的标识先取整个标识，取不到时沿基础资料取值，如 org.id
     */
    public Object getValue(String key) {
        // Keys are lowercased before lookup, so the values map must hold lowercase keys to be
        // found.
        String name = key.toLowerCase();
        // A dotted key stored whole takes priority. For example, if org.id is present in values it
        // is returned directly; otherwise values.get("org") is read and, if it is a DynamicObject,
        // asked for id.
        if (values.containsKey(name) || !name.contains(".")) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, name.indexOf('.')));
        // Splits at the first dot only, so a.b.c passes b.c to the DynamicObject; a missing head
        // or one that is not a DynamicObject gives null.
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1)) : null;
    }

    public BigDecimal getWriteOffNumber() {
        return writeOffNumber;
    }

    public void setWriteOffNumber(BigDecimal writeOffNumber) {
        this.writeOffNumber = writeOffNumber;
    }

    public BigDecimal getCurWriteOffNumber() {
        return curWriteOffNumber;
    }

    @Override
    public String toString() {
        // Example: bill type X, pk 7 and amount 5 print X#7=5.
        return billType + "#" + pkValue + "=" + writeOffNumber;
    }
}
