/*
 * Pairs one write-off object with the record entry created for it, so later steps can go from an
 * entry back to the object. Both references are fixed at construction and returned as they are.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录分录与其核销对象
 */
public class RecordMapping {

    private final WriteOffObjectBase writeOffObject;
    private final DynamicObject recordEntry;

    public RecordMapping(WriteOffObjectBase writeOffObject, DynamicObject recordEntry) {
        this.writeOffObject = writeOffObject;
        this.recordEntry = recordEntry;
    }

    public WriteOffObjectBase getWriteOffObject() {
        return writeOffObject;
    }

    public DynamicObject getRecordEntry() {
        return recordEntry;
    }
}
