/*
 * Turns a list of write-off queues into one record bill with one entry per queued object, then
 * lets a write-off plugin adjust it before it is returned. generate fills the fields common to all
 * templates, and the subclass hook fillEntry adds template-specific links using the queue index
 * and the full queue list. fillMainAssist is a shared helper for templates where the first queue
 * is the main side. generate reads the type config from its argument, while the plugin proxy is
 * built from the execute context stored by the setter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.RecordMapping;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录生成策略：每个队列对象生成一条核销记录分录
 */
public abstract class AbstractWriteOffRecordStrategy {

    /**
     * Set by the factory; subclasses read it through getTypeConfig in fillEntry.
     */
    private WriteOffTypeConfig typeConfig;
    private SchemeContextConfig schemeContextConfig;
    private WriteOffExecuteContext executeContext;

    /**
     * @param typeConfig     核销类别
     * @param writeOffQueues 本次核销的队列，每个对象的本次核销数量记入分录
     * @param wbDetail       核销方案的核销明细配置
     */
    public WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, String wbDetail) {
        // typeConfig.getRecordNum names the entity the record bill is created as.
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(typeConfig.getRecordNum());
        // The number is "WF" followed by a newly generated long id.
        recordBill.set("wfnumber", "WF" + WriteSeqHelper.getSeq());
        recordBill.set("writeofftypeid", typeConfig.getObj());
        // Entries go into the collection named by the type's record entry type, which is the same
        // collection WFRecordManager and CommonUtils read back.
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(typeConfig.getRecordEntryType());
        List<RecordMapping> mappings = new ArrayList<>(16);
        // Index i is passed on so fillEntry knows which side an object came from. Queue order
        // therefore matters: index 0 is the main side for main-assist records.
        for (int i = 0; i < writeOffQueues.size(); i++) {
            // One entry is created per object that peekAll returns, so queues holding 2 and 3
            // objects give 5 entries.
            for (WriteOffObjectBase writeOffObject : writeOffQueues.get(i).peekAll()) {
                DynamicObject entry = entries.addNew();
                entry.set("billid", writeOffObject.getBillId());
                entry.set("billentryid", writeOffObject.getPkValue());
                entry.set("billno", writeOffObject.getValue("billno"));
                entry.set("billtype", writeOffObject.getBillType());
                // wfqty is the object's write-off number at this moment, which
                // setLogicWriteOffNumber may have set beforehand.
                entry.set("wfqty", writeOffObject.getWriteOffNumber());
                // The hook runs after the common fields are set, so it can overwrite them; it may
                // also write to the record bill header.
                fillEntry(recordBill, entry, writeOffObject, i, writeOffQueues);
                mappings.add(new RecordMapping(writeOffObject, entry));
            }
        }
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper(recordBill, mappings);
        // The plugin sees the finished bill and all mappings. It is built from the stored
        // executeContext, so setExecuteContext must have been called first.
        new PluginFactory(executeContext).createWriteOffPluginProxy(typeConfig).beforeWfRecordGenerate(recordMapper);
        return recordMapper;
    }

    /**
     * 按模板补充分录的关联信息
     *
     * @param queueIndex 对象所在队列的序号
     */
    protected abstract void fillEntry(DynamicObject recordBill, DynamicObject entry, WriteOffObjectBase writeOffObject,
                                      int queueIndex, List<IWriteOffQueue> writeOffQueues);

    /**
     * 主辅关联：第一个队列为主方，其单据记在表头，辅方单据记在分录
     */
    protected final void fillMainAssist(DynamicObject recordBill, DynamicObject entry, WriteOffObjectBase writeOffObject, int queueIndex) {
        entry.set("ismianbill", queueIndex == 0);
        // When queue 0 holds several objects, each one overwrites the header billid, so the last
        // object's bill id remains.
        if (queueIndex == 0) {
            recordBill.set("billid", writeOffObject.getBillId());
        } else {
            entry.set("e_billid", writeOffObject.getBillId());
        }
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }
}
