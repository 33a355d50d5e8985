/*
 * Supplies a write-off main-field plugin that reads the entry base quantity and splits a fee
 * amount across candidate queue objects in proportion to their current write-off numbers.
 * shareAmountCal removes an already-shared quantity from the factor total before splitting.
 * queryShareRecord computes such quantities per main entry from fee share record bills. The split
 * overwrites each candidate's write-off number, so the queue objects themselves carry the result.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class BillDynamicMainFieldCal implements IWriteOffMainFieldCalPlugin {

    // 分摊核销记录单
    private static final String SHARE_FEE_RECORD = "cal_feeshare_newrecord";

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        return CommonUtils.getIdSet(1724049537695318019L, 1729865019774076929L);
    }

    @Override
    public String getPluginField() {
        return "baseqty";
    }

    @Override
    public String mainFieldEntry() {
        return "billentry";
    }

    @Override
    public List<String> calNeedFields() {
        List<String> needFields = new ArrayList<>(2);
        // The key is built the same way as in dynamicMainFieldCal, "billentry.baseqty", so the
        // field requested here is the one read back there.
        needFields.add(mainFieldEntry().concat(".").concat("baseqty"));
        return needFields;
    }

    @Override
    public BigDecimal dynamicMainFieldCal(Map<String, Object> mapValue) {
        // An empty map yields zero. A non-empty map that lacks the key returns null.
        if (!mapValue.isEmpty()) {
            String mainField = mainFieldEntry().concat(".").concat(this.getPluginField());
            return (BigDecimal) mapValue.get(mainField);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 分摊金额计算
     *
     * @param shareRuleBillConfig 单据分摊配置
     * @param candidateQueue      候选队列
     * @param allShareAmount      所有分摊金额
     * @param allSubDemosAmount   所有分摊因子
     * @param precision           分摊金额精度
     * @param hasSharedQty        已分摊数量
     * @return 本次分摊的合计金额
     */
    public BigDecimal shareAmountCal(ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue candidateQueue,
                                     BigDecimal allShareAmount, BigDecimal allSubDemosAmount, int precision,
                                     BigDecimal hasSharedQty) {
        // Only the part of the factor not yet shared is split; e.g. a total factor of 10 with 4
        // already shared leaves 6 as the denominator.
        allSubDemosAmount = allSubDemosAmount.subtract(hasSharedQty);
        // 加这个判断主要是防止出现除0异常
        if (BigDecimal.ZERO.compareTo(allSubDemosAmount) == 0) {
            throw new KDBizException(EngineLang.denmonIsZero());
        }
        // 获取候选队列中的全部对象
        List<WriteOffObjectBase> subObjects = candidateQueue.peekAll();
        BigDecimal curShareAmt = BigDecimal.ZERO;
        BigDecimal sharedAmount = BigDecimal.ZERO;
        BigDecimal curWriteOffNumber;
        // Each object takes amount times its number divided by the remaining factor, and then both
        // the remaining amount and the remaining factor shrink, so rounding residue rolls on to
        // later objects. Example: amount 100, factor 6, numbers 2 and 4, precision 2. The first
        // object gets 100*2/6 = 33.33, leaving 66.67 and 4. The second gets 66.67*4/4 = 66.67, for
        // a total of 100.00.
        for (WriteOffObjectBase subObj : subObjects) {
            curWriteOffNumber = subObj.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                curWriteOffNumber = curWriteOffNumber.abs();
            }

            curShareAmt = BigDecimal.ZERO;
            // A number above the remaining factor takes the whole remaining amount, rounded to
            // precision, rather than a share larger than what is left. An equal number reaches the
            // same result through the else branch.
            if (curWriteOffNumber.compareTo(allSubDemosAmount) > 0) {
                // 剩余金额全部分给当前对象
                curShareAmt = allShareAmount.divide(BigDecimal.ONE, precision, RoundingMode.HALF_UP);
            } else {
                // 当前金额 = 总金额 * 合计分摊比例
                curShareAmt = allShareAmount.multiply(curWriteOffNumber).divide(allSubDemosAmount, precision, RoundingMode.HALF_UP);
            }

            allShareAmount = allShareAmount.subtract(curShareAmt);
            allSubDemosAmount = allSubDemosAmount.subtract(curWriteOffNumber);
            // The share replaces the object's write-off number, so callers read the split from the
            // queue objects.
            subObj.setWriteOffNumber(curShareAmt);
            sharedAmount = sharedAmount.add(curShareAmt);
        }
        return sharedAmount;
    }

    /**
     * Returns an empty map unless the config's record bill type is the fee share record bill.
     */
    public static Map<Object, BigDecimal> queryShareRecord(List<ShareGroup> shareGroups, WriteOffTypeConfig typeConfig) {
        Map<Object, BigDecimal> hasShareQty = new HashMap<>(16);
        String recordBillType = typeConfig.getRecordNum();
        // 目前只分摊费用分摊记录
        if (SHARE_FEE_RECORD.equals(recordBillType)) {
            Set<Object> shareMainEntryId = new HashSet<>(16);
            // 主费用单据队列
            IWriteOffQueue mainShareQueue;
            // Gathers the primary keys of every main-queue object across all groups as the filter
            // values for the record query.
            for (ShareGroup shareGroup : shareGroups) {
                mainShareQueue = shareGroup.getMainQueue();
                List<WriteOffObjectBase> mainQueueObjects = mainShareQueue.peekAll();
                for (WriteOffObjectBase writeOffObjectBase : mainQueueObjects) {
                    shareMainEntryId.add(writeOffObjectBase.getPkValue());
                }
            }
            String recordEntryType = typeConfig.getRecordEntryType();
            // 通过主单据分录查询分摊记录
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(recordBillType,
                    "id,entry.billentryid,entry.numerator,entry.ismianbill",
                    new QFilter("entry.billentryid", "in", shareMainEntryId).toArray());
            Object mainShareObjId;
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(
                        recordEntryType);
                for (DynamicObject obj : dynamicObjectCollection) {
                    // Keys by the bill entry id of the record's main entry and adds the sum of
                    // that record's non-main numerators, so several records for one main entry
                    // accumulate under one key.
                    if (obj.getBoolean("ismianbill")) {
                        mainShareObjId = obj.get("billentryid");
                        BigDecimal hasSharedQty = hasShareQty.getOrDefault(mainShareObjId, BigDecimal.ZERO);
                        hasShareQty.put(mainShareObjId, hasSharedQty.add(getQty(dynamicObjectCollection)));
                    }
                }
            }
        }
        return hasShareQty;
    }

    /**
     * Sums numerator over the entries not flagged as main; an empty collection gives zero.
     */
    private static BigDecimal getQty(DynamicObjectCollection dynamicObjectCollection) {
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (!dynamicObject.getBoolean("ismianbill")) {
                BigDecimal curQty = dynamicObject.getBigDecimal("numerator");
                qty = qty.add(curQty);
            }
        }
        return qty;
    }
}
