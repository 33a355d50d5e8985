/*
 * Adds template-specific links to each record entry, chosen by the type's record template.
 * Main-assist uses the shared helper. Left-right points each entry at the opposite queue's first
 * bill. Any other template adds nothing.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 按核销类别的模板生成核销记录：左右模板记对方单据，主辅模板记主辅关系，上下游模板只记单据
 */
public class DefaultWriteOffRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected void fillEntry(DynamicObject recordBill, DynamicObject entry, WriteOffObjectBase writeOffObject,
                             int queueIndex, List<IWriteOffQueue> writeOffQueues) {
        WriteoffTemplateTypeEnum template = getTypeConfig().getWfRecordTemplateEnum();
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == template) {
            fillMainAssist(recordBill, entry, writeOffObject, queueIndex);
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == template && writeOffQueues.size() == 2) {
            List<WriteOffObjectBase> counters = writeOffQueues.get(1 - queueIndex).peekAll();
            // Only the first counterpart is recorded, even when the other queue holds several
            // objects. An empty opposite queue leaves assbillid and assbillno unset.
            if (!counters.isEmpty()) {
                entry.set("assbillid", counters.get(0).getBillId());
                entry.set("assbillno", counters.get(0).getValue("billno"));
            }
        }
    }
}
