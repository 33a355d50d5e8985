/*
 * Reverses write-off records for one template type: each record is queued into a
 * BackWfKdtxParamHolder together with its generated bills flagged for deletion, and the holder
 * then runs the collected work in doKdtx. State lives in fields set through the setters, so
 * backWriteOff needs holder, typeConfig and seq set first; entryBackWriteOff sets them itself for
 * each write-off type that has matching records. The flow bill type and ids keep the bill that
 * triggered the reversal out of the deletions.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.IBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 反核销策略：把核销记录交给执行参数收集，记录中标记删除的自动生成单据一并删除（触发反核销的单据本身除外）
 */
public abstract class AbstractBackWfStrategy implements IBackWfStrategy {

    private static final Log logger = LogFactory.getLog(AbstractBackWfStrategy.class);

    /**
     * Type and ids of the bill that triggered the reversal; a generated bill matching both is
     * never queued for deletion.
     */
    private String flowBillType;
    private List<Long> flowBillIds;
    private String seq;
    private BackWfKdtxParamHolder holder;
    private WriteOffTypeConfig typeConfig;
    /**
     * Only changes the log wording between the offset label and the reverse write-off label.
     */
    private boolean isCa;

    /**
     * 策略处理的核销记录模板
     */
    protected abstract WriteoffTemplateTypeEnum getTemplateType();

    @Override
    public void backWriteOff(DynamicObject record) {
        logger.info((isCa ? "冲销" : "反核销") + "核销记录：" + record.getString("wfnumber") + "，反核销序号：" + seq);
        holder.addRecord(typeConfig, record);
        // A null list is treated as empty, so records without generated bills are still queued.
        List<BackWriteOffDetail.AutoGeneration> autoList = WriteOffRecordHelper.getWfInfo(record).getAutoList();
        for (BackWriteOffDetail.AutoGeneration auto : autoList == null ? Collections.<BackWriteOffDetail.AutoGeneration>emptyList() : autoList) {
            // With flowBillIds null no bill counts as the flow bill, so every flagged bill is
            // deleted. Example: flow type X with ids [5]; a flagged X bill 5 is kept, while
            // flagged X bill 6 and Y bill 5 are deleted.
            boolean isFlowBill = auto.getBillType().equals(flowBillType) && flowBillIds != null && flowBillIds.contains(auto.getBillId());
            if (auto.isDelete() && !isFlowBill) {
                holder.addDeleteBill(auto.getBillType(), auto.getBillId());
            }
        }
    }

    /**
     * 反核销本模板各核销类别中自动生成了该单据的核销记录
     */
    @Override
    public void entryBackWriteOff(DynamicObject bill, Map<String, List<DynamicObject>> billBackMap) {
        Object billId = bill.getPkValue();
        // Only write-off types whose template type matches the subclass are scanned.
        QFilter typeFilter = new QFilter("templatetype", "=", getTemplateType().getValue());
        for (DynamicObject type : BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", typeFilter.toArray()).values()) {
            WriteOffTypeConfig config = WriteOffTypeConfig.build(type);
            // Types without a record entity have no records to search.
            if (StringUtils.isBlank(config.getRecordNum())) {
                continue;
            }
            List<DynamicObject> records = new ArrayList<>(8);
            QFilter recordFilter = new QFilter("writeofftypeid", "=", config.getId());
            // All records of this type are loaded and then filtered in memory by whether any
            // generated bill carries the triggering bill's id.
            for (DynamicObject record : BusinessDataServiceHelper.loadFromCache(config.getRecordNum(), recordFilter.toArray()).values()) {
                List<BackWriteOffDetail.AutoGeneration> autoList = WriteOffRecordHelper.getWfInfo(record).getAutoList();
                if (autoList != null && autoList.stream().anyMatch(auto -> billId.equals(auto.getBillId()))) {
                    records.add(record);
                }
            }
            if (records.isEmpty()) {
                continue;
            }
            // Each type gets a fresh holder, config and sequence, so the records and deletions of
            // one type run in their own doKdtx call.
            setHolder(new BackWfKdtxParamHolder());
            setTypeConfig(config);
            setSeq(WriteSeqHelper.getSeq());
            setFlowBillType(bill.getDataEntityType().getName());
            setFlowBillIds(Collections.singletonList((Long) billId));
            records.forEach(this::backWriteOff);
            holder.doKdtx();
            // Reversed records are returned to the caller per record entity, appended to any list
            // already in the map.
            MapUtils.mapGetListValue(billBackMap, config.getRecordNum()).addAll(records);
        }
    }

    public void setFlowBillType(String flowBillType) {
        this.flowBillType = flowBillType;
    }

    public void setFlowBillIds(List<Long> flowBillIds) {
        this.flowBillIds = flowBillIds;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setHolder(BackWfKdtxParamHolder holder) {
        this.holder = holder;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public void setCa(boolean ca) {
        isCa = ca;
    }
}
