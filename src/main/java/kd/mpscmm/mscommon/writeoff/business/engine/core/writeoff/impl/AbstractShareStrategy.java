/*
 * Splits write-off amounts across bills by a share rule and turns each split into a write-off
 * record. A subclass groups the candidate queues into share groups. executeShareAlgorithm then
 * divides each main-queue object's write-off number over the assist-queue objects, in proportion
 * to their numerator against a denominator. batchExecute builds one record bill per resulting
 * group, stores numerators for fee share records, runs the plugin check and adds the bill to the
 * snapshot holder. Denominator rows from other bills are queried once per run, before any group is
 * shared.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.share.CandidateQueueField;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.share.QueryDenomBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.ShareRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.ShareGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 分摊公共入口
 **/
public abstract class AbstractShareStrategy extends AbstractWriteOffStrategy{
    protected static final Log logger = LogFactory.getLog(AbstractShareStrategy.class);
    /**
     * Map keys used both in the map returned by buildQFilterAndQueryProperties and in the
     * per-entity merged query map built by queryShareDenominator.
     */
    private static final String FILTER = "qFilter";
    private static final String SELECT_PROPERTIES = "queryProperties";
    /**
     * Record entity number for which recordNumerator writes numerators; for any other record
     * number that step does nothing.
     */
    private static final String SHARE_FEE_RECORD = "cal_feeshare_newrecord";

    /**
     * 分摊核销：
     *       1.由候选队列创建分摊分组
     *       2.按分摊算法计算每个分组中辅队列对象的分摊金额（按主队列中的每一条拆分为多个分摊组）
     *       3.按每个分摊组生成核销记录
     *
     * @param schemeContextConfig 方案上下文配置
     * @param queues              核销队列分组
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queues) {

        // One entry per queue group, in the same order as the input groups.
        List<List<IWriteOffQueue>> candidateQueues = new ArrayList<>(16);
        for (WriteOffQueueGroup writeOffQueueGroup : queues) {
            candidateQueues.add(writeOffQueueGroup.getCandidateQueues());
        }
        // With no share groups there is nothing to split, so no record bill is produced.
        List<ShareGroup> createShareGroups = createShareGroups(candidateQueues);
        if (createShareGroups.isEmpty()) {
            return;
        }

        // If sharing throws, this holds only the groups finished before the failure, so records
        // are still built for those.
        List<ShareGroup> sharedGroups = executeShareAlgorithm(createShareGroups);
        for (ShareGroup shareGroup : sharedGroups) {
            WriteOffExecuteContext executeContext = this.getExecuteContext();

            // A new record strategy is made for each group because each group brings its own share
            // rule config.
            ShareRecordStrategy recordStrategy = new ShareRecordStrategy();
            recordStrategy.setExecuteContext(executeContext);
            recordStrategy.setTypeConfig(this.getTypeConfig());
            recordStrategy.setSchemeContextConfig(schemeContextConfig);
            ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();

            recordStrategy.setShareRuleBillConfig(shareRuleBillConfig);
            // recordNumerator empties the queue it receives by polling, so it gets a deep copy and
            // the group's own assist queue is left as it is.
            IWriteOffQueue assistQueue = shareGroup.getAssitQueue().deepClone();
            WriteOffRecordMapper recordBill = recordStrategy.generate(this.getTypeConfig(),shareGroup.getQueues(), null);

            recordNumerator(recordBill.getRecordBill(), shareRuleBillConfig, assistQueue);

            // Plugin check runs on each record bill before it is handed to the snapshot holder.
            WfPluginExtFactory.check(recordBill.getRecordBill(), this.getTypeConfig());

            this.getSnapShootHolder().addRecordBill(recordBill);
        }
    }

    /**
     * Each group returned must supply a share rule config, a main queue and an assist queue,
     * because executeShareAlgorithm reads all three.
     */
    protected abstract List<ShareGroup> createShareGroups(List<List<IWriteOffQueue>> candidateQueueGroups);

    /**
     * 核心分摊算法
     * @param shareGroups 分摊分组，其中shareRuleBillConfig是待分摊队列的规则
     * @return 核销队列分组
     */
    protected List<ShareGroup> executeShareAlgorithm(List<ShareGroup> shareGroups) {
        // Output gets one new group per main-queue object, not one per input group.
        List<ShareGroup> sharedList = new ArrayList<>(16);
        //分摊
        try {
            // Denominator rows for every group that matches against other bills are fetched in one
            // pass here and shared by all groups below.
            List<Map<String,Object>> demoMap = queryShareDenominator(shareGroups);
            // Amounts already shared, keyed by main object pk; they are read only on the
            // BillDynamicMainFieldCal branch.
            Map<Object, BigDecimal> hasShareQtyMap = BillDynamicMainFieldCal.queryShareRecord(shareGroups, this.getTypeConfig());
            for (ShareGroup shareGroup : shareGroups) {
                ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();

                //主队列在这里理论上是单个单据
                IWriteOffQueue mainShareQueue = shareGroup.getMainQueue();
                //辅队列为核销分组中的辅队列
                IWriteOffQueue assistQueue = shareGroup.getAssitQueue();

                DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
                List<WriteOffObjectBase> mainQueueObjects = mainShareQueue.peekAll();
                //主分摊字段的精度计算插件
                IWriteOffMainFieldCalPlugin mainShareFiled = this.getTypeConfig().getMainShareConfig().getWriteOffColumnConfig().getWfFieldInfo().getMainFieldCalClass();
                //辅队列分子合计
                BigDecimal allSubNumesAmount = getAllSubNumesAmount(shareRuleBillConfig, assistQueue);
                //辅队列分母合计
                BigDecimal allSubDemosAmount = this.getSubDemosAmount(shareRuleBillConfig, assistQueue, allSubNumesAmount, demoMap);
                //主队列与辅队列不是一一对应关系，这里要存在多个
                for (WriteOffObjectBase mainObject : mainQueueObjects) {
                    //主队列本次核销总金额
                    int precision = mainShareFiled.mainFieldPrecision(mainObject);
                    // The main object's write-off number is the total to be spread over the assist
                    // objects.
                    BigDecimal shareAmount = mainObject.getWriteOffNumber();
                    // Each main object gets a fresh deep copy of the assist queue, because
                    // calculateShareAmt overwrites each assist object's write-off number and would
                    // otherwise replace the shares of the previous main object.
                    IWriteOffQueue newAssistQueue = assistQueue.deepClone();
                    //分子 > 分母 需要单独拆出来处理【按比例分配时才需要处理】
                    if (allSubNumesAmount.compareTo(allSubDemosAmount) > 0) {
                        calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubNumesAmount, precision);
                    } else if (allSubNumesAmount.compareTo(allSubDemosAmount) == 0) {
                        calculateShareAmtWithTailDiff(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision);
                    } else {
                        // Numerator below denominator: only part of the amount is shared and there
                        // is no tail correction. Example: 100 with numerators 2 and 3 over
                        // denominator 10 at precision 2 gives 20 and 30, so the main object's
                        // logical write-off number becomes 50.
                        BigDecimal sharedAmount = BigDecimal.ZERO;
                        // A denominator field computed by BillDynamicMainFieldCal does its own
                        // share calculation, which also takes the quantity already shared for this
                        // main object.
                        if(denominator != null && denominator.getWfFieldInfo().getMainFieldCalClass() instanceof BillDynamicMainFieldCal) {
                            BigDecimal hasSharedQty = hasShareQtyMap.getOrDefault(mainObject.getPkValue(), BigDecimal.ZERO);

                            BillDynamicMainFieldCal mainFieldCal = (BillDynamicMainFieldCal) denominator.getWfFieldInfo().getMainFieldCalClass();
                            sharedAmount = mainFieldCal.shareAmountCal(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision, hasSharedQty);
                        } else {
                            sharedAmount = calculateShareAmt(shareRuleBillConfig, newAssistQueue, shareAmount, allSubDemosAmount, precision);
                        }
                        WriteOffObjectManager.setLogicWriteOffNumber(mainObject, sharedAmount);

                    }
                    // The new main queue holds this one main object, so each output group pairs
                    // one main object with its own shared assist copy.
                    IWriteOffQueue newMainQueue = mainShareQueue.simpleClone();

                    newMainQueue.add(mainObject);
                    ShareGroup newShareGroup = new ShareGroup(shareRuleBillConfig, newMainQueue, newAssistQueue);
                    sharedList.add(newShareGroup);

                }
            }
        } catch (Exception e) {
            // Any failure, including a zero denominator, ends sharing for all remaining groups.
            // The stack trace is logged and the error is stored on this type's log info when there
            // is one.
            logger.info("分摊失败：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // 记录日志
            WriteOffNLogInfo logInfo = this.getExecuteContext().getWriteOffLogByTypeId(this.getTypeConfig().getId());
            if (logInfo != null) {
                logInfo.setErrorMessage(e);
            }
        }

        return sharedList;
    }

    /**
     * Denominator source depends on the rule. With no denominator config, the numerator sum is
     * used, which leads to a full share with tail correction. Otherwise the value comes from a
     * plugin, from fields on the assist objects when the bill alias is the same, or from matching
     * the assist objects against the pre-queried rows in demoMap.
     */
    private BigDecimal getSubDemosAmount(ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue candidateQueue,
                                         BigDecimal allSubNumesAmount, List<Map<String, Object>> demoMap) {
        BigDecimal allSubDemosAmount = BigDecimal.ZERO;
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        if (denominator == null) {
            allSubDemosAmount = allSubNumesAmount;
        } else if (denominator.isPluginMatch()){
            allSubDemosAmount = WfPluginExtFactory.getShareDenominator(denominator.getObj(), candidateQueue.peekAll(), this.getTypeConfig());
        } else if (shareRuleBillConfig.onSameBillAlias()) {
            CandidateQueueField candidateQueueField = new CandidateQueueField(denominator);
            allSubDemosAmount = candidateQueueField.getDenominator(denominator.getObj(), candidateQueue.peekAll());
        } else {
            QueryDenomBillMatcher billMatcher = new QueryDenomBillMatcher(shareRuleBillConfig);
            allSubDemosAmount = billMatcher.getDenominatorByMatchExpression(candidateQueue.peekAll(), demoMap);
        }
        return allSubDemosAmount;
    }

    /**
     * 获取分摊分子金额总和（辅队列）
     *
     * @param shareRuleBillConfig 分摊规则
     * @param candidateQueue      辅队列
     * @return 分子金额
     */
    private BigDecimal getAllSubNumesAmount(ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue candidateQueue) {
        // Adds each assist object's current write-off number; with an absolute numerator, the
        // magnitudes are added instead. Example: -5 and 3 sum to -2, or to 8 when absolute.
        BigDecimal allSubNumesAmount = BigDecimal.ZERO;
        List<WriteOffObjectBase> subObjects = candidateQueue.peekAll();
        for (WriteOffObjectBase subObj : subObjects) {
            BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
            if (shareRuleBillConfig.getNumerator().isAbsolute()) {
                curWriteOffNumber = curWriteOffNumber.abs();
            }
            allSubNumesAmount = allSubNumesAmount.add(curWriteOffNumber);
        }
        return allSubNumesAmount;
    }

    /**
     * 使用辅队列分摊【分摊金额按比例进行分摊】
     *   辅队列中的每条分录的分子，按比例分摊，计算出分摊金额
     *
     * @param shareRuleBillConfig 分摊规则
     * @param candidateQueue      辅队列
     * @param allShareAmount      主队列中的金额
     * @param allSubDemosAmount   分母合计
     * @param precision           精度
     * @return 已分摊金额合计
     */
    private BigDecimal calculateShareAmt(ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue candidateQueue, BigDecimal allShareAmount,
                                         BigDecimal allSubDemosAmount, int precision) {
        // A zero denominator raises a KDBizException, which executeShareAlgorithm catches. This
        // includes the case where both the numerator and denominator sums are zero.
        if (BigDecimal.ZERO.compareTo(allSubDemosAmount) == 0) {
            throw new KDBizException(EngineLang.denmonIsZero());
        }
        List<WriteOffObjectBase> subObjects = candidateQueue.peekAll();
        BigDecimal sharedAmount = BigDecimal.ZERO;
        for (WriteOffObjectBase subObj : subObjects) {
            BigDecimal curWriteOffNumber = subObj.getCurWriteOffNumber();
            if(shareRuleBillConfig.getNumerator().isAbsolute()) {
                curWriteOffNumber = curWriteOffNumber.abs();
            }
            // Multiplies before dividing so only the final division is rounded, HALF_UP to the
            // plugin's precision. Example: 100 × 2 / 3 at precision 2 gives 66.67. The result
            // replaces the object's write-off number.
            BigDecimal curShareAmt = allShareAmount.multiply(curWriteOffNumber).divide(allSubDemosAmount, precision, RoundingMode.HALF_UP);
            subObj.setWriteOffNumber(curShareAmt);
            sharedAmount = sharedAmount.add(curShareAmt);
        }
        return sharedAmount;
    }

    /**
     * 本次核销金额和分摊金额存在误差时，补差（差异放到分摊金额绝对值最大的行）
     *
     * @param shareRuleBillConfig 分摊规则
     * @param candidateQueue      辅队列
     * @param allShareAmount      主队列中的金额
     * @param allSubDemosAmount   分母合计
     * @param precision           精度
     */
    private void calculateShareAmtWithTailDiff(ShareRuleBillConfig shareRuleBillConfig,
                                               IWriteOffQueue candidateQueue, BigDecimal allShareAmount, BigDecimal allSubDemosAmount,
                                               int precision) {
        BigDecimal calculateShareAmt = calculateShareAmt(shareRuleBillConfig, candidateQueue, allShareAmount, allSubDemosAmount, precision);
        // Difference left by rounding; it can be negative when rounding up overshoots the total.
        BigDecimal diffAmount = allShareAmount.subtract(calculateShareAmt);
        if (BigDecimal.ZERO.compareTo(diffAmount) != 0) {
            handleDiff(candidateQueue, diffAmount);
        }
    }

    /**
     * 将差额补到分摊金额绝对值最大的那行
     *
     * @param candidateQueue 分摊队列（辅队列）
     * @param diffAmt        差额（主队列金额-辅队列已分配金额）
     */
    private void handleDiff(IWriteOffQueue candidateQueue, BigDecimal diffAmt) {
        // Picks the object whose write-off number has the largest magnitude. Because later objects
        // must be strictly larger to replace it, the earliest of equal rows wins. An empty queue
        // leaves nothing changed.
        BigDecimal maxAmt = BigDecimal.ZERO;
        WriteOffObjectBase maxObj = null;
        List<WriteOffObjectBase> allObj = candidateQueue.peekAll();
        for (WriteOffObjectBase writeObject : allObj) {
            BigDecimal objShareAmt = writeObject.getWriteOffNumber();
            // 按绝对值比较大小
            if (maxObj == null || objShareAmt.abs().compareTo(maxAmt) > 0) {
                maxAmt = objShareAmt.abs();
                maxObj = writeObject;
            }
        }
        if(maxObj != null && diffAmt.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal amtWithDiff = maxObj.getWriteOffNumber().add(diffAmt);
            maxObj.setWriteOffNumber(amtWithDiff);
        }
    }

    @Override
    public final boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // 该方法分摊方案中已经编写具体的核心分摊代码，这里不使用。
        return false;
    }

    /**
     * Final, so no share subclass can take over object picking; sharing is driven by batchExecute
     * instead.
     */
    @Override
    public final List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        // 该方法分摊方案中已经编写具体的核心分摊代码，这里不使用。
        return null;
    }

    /**
     * Skips groups whose denominator is absent, plugin-based or read from the same bill. For the
     * rest it merges filters with or and unions select properties per denominator bill entity, so
     * each entity is queried once. Every row becomes a map from selected field to value, and the
     * rows of all entities are collected into one flat list.
     */
    private List<Map<String, Object>> queryShareDenominator(List<ShareGroup> shareGroups) {
        Map<String, Map<String, Object>> queryMap = new HashMap<>(16);
        for (ShareGroup shareGroup : shareGroups) {
            ShareRuleBillConfig shareRuleBillConfig = shareGroup.getShareRuleBillConfig();
            DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
            if (denominator == null || denominator.isPluginMatch() || shareRuleBillConfig.onSameBillAlias()) {
                continue;
            }
            IWriteOffQueue assistQueue = shareGroup.getAssitQueue();
            String billEntityNum = denominator.getBillEntity();
            QueryDenomBillMatcher queryDenomBillMatcher = new QueryDenomBillMatcher(shareRuleBillConfig);
            Map<String, Object> selectProAndFilterMap = queryDenomBillMatcher.buildQFilterAndQueryProperties(assistQueue.peekAll());
            QFilter qFilter = (QFilter) selectProAndFilterMap.get(FILTER);
            Set<String> selectProperties = (Set<String>) selectProAndFilterMap.get(SELECT_PROPERTIES);
            Map<String, Object> queryObj = queryMap.get(billEntityNum);
            if (queryObj == null) {
                Map<String, Object> qFilterAndSelectPropertiesMap = new HashMap<>(16);
                qFilterAndSelectPropertiesMap.put(FILTER, qFilter);
                qFilterAndSelectPropertiesMap.put(SELECT_PROPERTIES, selectProperties);
                queryMap.put(billEntityNum, qFilterAndSelectPropertiesMap);
            } else {
                ((QFilter) queryObj.get(FILTER)).or(qFilter);
                ((Set<String>) queryObj.get(SELECT_PROPERTIES)).addAll(selectProperties);
            }
        }
        List<Map<String, Object>> targetValueList = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : queryMap.entrySet()) {
            String billNumber = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Set<String> selectProperties = (Set<String>) value.get(SELECT_PROPERTIES);
            QFilter qFilters = (QFilter) value.get(FILTER);
            // One query per denominator bill entity, using the merged filter and no ordering.
            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo", billNumber, String.join(",", selectProperties), new QFilter[]{qFilters}, null)) {
                for (Row row : queryDataSet) {
                    Map<String, Object> targetValueMap = new HashMap<>(16);
                    for (String targetField : selectProperties) {
                        targetValueMap.put(targetField, row.get(targetField));
                    }
                    targetValueList.add(targetValueMap);
                }
            }
        }
        return targetValueList;
    }

    /**
     * 【仅针对费用分享单生成记录时，记录分摊分子】
     *
     */
    private void recordNumerator(DynamicObject recordBill, ShareRuleBillConfig shareRuleBillConfig, IWriteOffQueue assistQueue) {
        WriteOffTypeConfig typeConfig = this.getTypeConfig();
        String recordNum = typeConfig.getRecordNum();
        if(SHARE_FEE_RECORD.equals(recordNum)){
            String recordEntryType = typeConfig.getRecordEntryType();
            String fieldKey = shareRuleBillConfig.getNumerator().getWfFieldInfo().getWriteOffFieldKey();
            Map<Long, BigDecimal> map = new HashMap<>(16);
            while(!assistQueue.isEmpty()){
                WriteOffObjectBase writeOffObjectBase = assistQueue.poll();
                map.put((Long)writeOffObjectBase.getPkValue(), (BigDecimal)writeOffObjectBase.getValue(fieldKey));
            }
            for (DynamicObject dynamicObject : recordBill.getDynamicObjectCollection(recordEntryType)) {
                BigDecimal qty = map.get(dynamicObject.getLong("billentryid"));
                if(qty != null){
                    dynamicObject.set("numerator", qty);
                }
            }
        }
    }
}
