/*
 * Holds a generated record bill together with the mappings from each of its entries to the
 * write-off object that produced it. Both are set at construction, and the list is kept as passed.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销记录单及其分录的映射
 */
public class WriteOffRecordMapper {

    private final DynamicObject recordBill;
    private final List<RecordMapping> recordMappings;

    public WriteOffRecordMapper(DynamicObject recordBill, List<RecordMapping> recordMappings) {
        this.recordBill = recordBill;
        this.recordMappings = recordMappings;
    }

    public DynamicObject getRecordBill() {
        return recordBill;
    }

    public List<RecordMapping> getRecordMappings() {
        return recordMappings;
    }
}
