/*
 * Undoes write-off records by picking one of three strategy classes (left-right, up-down,
 * main-assist) from the record template type and passing each record to that strategy's
 * backWriteOff. The public execute method routes on the operation key. No key means the user
 * picked the records by hand. A charge-against key reverses records for a charge-against bill. The
 * fixed entry key goes straight to the left-right strategy. Any other key looks up the write-off
 * types whose schemes bind that operation to the bill entity, then loads and reverses their
 * records. On the manual, charge-against and bill-operation paths, all strategies share one
 * sequence string from WriteSeqHelper and one BackWfKdtxParamHolder per batch, passed in through
 * setBackWfStrategyParam; the holder's doKdtx or doCaKdtx runs only after every record of the
 * batch has been given to a strategy.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.IBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.AbstractBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.LeftRightBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.MainAssistBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.UpDownBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 反核销引擎
 * 主要用于触发核销记录反核销的操作
 */
public class ReverseWriteOffEngine {

    private static final Log logger = LogFactory.getLog(ReverseWriteOffEngine.class);

    /**
     * Operation key that execute routes to entryBackWriteOff instead of treating it as a bill
     * operation configured in a write-off scheme.
     */
    private static final String ENTRY_BACK_WF = "entryBackWf";

    /**
     * 执行反核销，主要通过操作来识别反核销策略
     * @param dataEntities
     * @param operationKey
     * @param paramMap
     */
    public static void execute(DynamicObject[] dataEntities, String operationKey, Map<String, Object> paramMap) {
        // The null key is tested first, so the equals calls below never see null; any key that is
        // neither constant goes to the scheme-driven path in startBackWriteOff.
        if (operationKey == null) {
            //手动反核销记录
            startHandBackWriteOff(dataEntities);
        } else if ("chargeAgainstRecordKey".equals(operationKey)) {
            // 核销记录冲销接口
            startCaWfRecord(dataEntities, paramMap);
        } else if (ENTRY_BACK_WF.equals(operationKey)) {
            // 自动生成单据取消限制入口反核销
            entryBackWriteOff(dataEntities);
        } else {
            // 单据反核销
            startBackWriteOff(dataEntities, operationKey);
        }
    }

    /**
     * 自动生成单据取消限制入口反核销
     * @param dataEntities
     */
    private static void entryBackWriteOff(DynamicObject[] dataEntities) {
        // The map starts empty and is only handed to the strategy, which receives nothing else
        // from this engine: no sequence, holder or type config.
        Map<String, List<DynamicObject>> billBackMap = new HashMap<>(16);
        // 父子对反核销策略
        IBackWfStrategy leftRight = new LeftRightBackWfStrategy();
        // Only the first entity of the array is passed on, so the caller must place the bill to
        // process at index 0.
        leftRight.entryBackWriteOff(dataEntities[0], billBackMap);
    }

    /**
     * 业务操作触发反核销
     * @param dataEntities
     * @param operationKey
     */
    private static void startBackWriteOff(DynamicObject[] dataEntities, String operationKey) {
        // The start time feeds the elapsed-time log written after each write-off type, so each log
        // line also counts the time spent on earlier types.
        long start = System.currentTimeMillis();
        // One sequence is taken for the whole call and shared by every strategy across all
        // write-off types and bills.
        String seq = WriteSeqHelper.getSeq();
        // The first entity's type names the bill for the whole array, and it is used both to find
        // the write-off types and as the flow bill type of every strategy.
        IDataEntityType entityType = dataEntities[0].getDataEntityType();
        String billType = entityType.getName();
        // 获取需要反核销的类别，下面倒序遍历
        List<WriteOffTypeConfig> typeConfigs = getGetWfTypes(entityType, operationKey);
        //添加都是高级模式或简单模式校验
        Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(dataEntities);
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        // Types are walked from last to first in the list built by getGetWfTypes.
        for (int i = typeConfigs.size() - 1; i >= 0; i--) {
            WriteOffTypeConfig typeConfig = typeConfigs.get(i);
            // For a type that belongs to a write-off plan, when the collected organization set
            // holds no 0, the type is skipped unless isWriteOffPlan accepts the first entity's
            // organization; a 0 in the set bypasses the check.
            if (WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId()) && !orgIdSet.contains(0L) ) {
                //校验是不是处于本次上下游方案中
                Long orgId = dataEntities[0].getDynamicObject("org").getLong("id");
                boolean isWfPlan = WriteOffServerHelper.isWriteOffPlan(orgIdSet,orgId);
                if(!isWfPlan){
                    continue;
                }
            }
            String recordBillType = typeConfig.getRecordNum();
            // 没有对应的核销记录单据不需要反核销
            if (!StringUtils.isBlank(recordBillType)){
                // 获取该类型的核销记录,以被核销单据 id 为key
                Map<Long, List<DynamicObject>> wfRecordMap = WriteOffRecordHelper.loadWfRecord(typeConfig, dataEntities);
                // A fresh holder per type collects the work of every strategy for that type, while
                // the plugin factory is shared across all types of the call.
                BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
                holder.setUnWfPluginExtFactory(unWfPluginExtFactory);
                // All records of the type are merged so that a record linked to several bills is
                // checked once, and the check runs before any strategy of this type runs.
                List<DynamicObject> allWfRecordList = mergeWfRecord(wfRecordMap);
                unWfPluginExtFactory.batchCheck(allWfRecordList, typeConfig, false);
                for (DynamicObject entity : dataEntities) {
                    Long billId = (Long) entity.getPkValue();
                    // A bill with no record of this type gets an empty list and is skipped.
                    List<DynamicObject> recordList = wfRecordMap.getOrDefault(billId, Collections.emptyList());
                    if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == typeConfig.getWfRecordTemplateEnum()) {
                        List<DynamicObject> list = wfRecordSort(recordList, false);
                        for (DynamicObject record : list) {
                            // A new strategy instance is made per record and is told which bill
                            // triggered the reversal through a one-element id list.
                            AbstractBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                            leftRight.setFlowBillType(billType);
                            leftRight.setFlowBillIds(Collections.singletonList(billId));
                            setBackWfStrategyParam(typeConfig, seq, holder, leftRight);
                            leftRight.backWriteOff(record);
                        }
                    } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == typeConfig.getWfRecordTemplateEnum()) {
                        // Up-down ordering matches on entry bill numbers only, not on associated
                        // bill numbers.
                        List<DynamicObject> list = wfRecordSort(recordList, true);
                        for (DynamicObject record : list) {
                            AbstractBackWfStrategy upDown = new UpDownBackWfStrategy();
                            upDown.setFlowBillType(billType);
                            upDown.setFlowBillIds(Collections.singletonList(billId));
                            setBackWfStrategyParam(typeConfig, seq, holder, upDown);
                            upDown.backWriteOff(record);
                        }
                    } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum()) {
                        // Main-assist records are reversed in load order with no sorting.
                        for (DynamicObject record : recordList) {
                            AbstractBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                            mainAssist.setFlowBillType(billType);
                            mainAssist.setFlowBillIds(Collections.singletonList(billId));
                            setBackWfStrategyParam(typeConfig, seq, holder, mainAssist);
                            mainAssist.backWriteOff(record);
                        }
                    }
                }
                long end = System.currentTimeMillis();
                logger.info("startBackWriteOff反核销执行的时间:" + (end - start) + "ms");
                // Runs after every bill of this type has been handed to strategies, so the batched
                // work for one type is applied before the next type is looked at.
                holder.doKdtx();
            }
        }
    }

    /**
     * 合并核销记录
     * @param wfRecordMap
     * @return
     */
    private static List<DynamicObject> mergeWfRecord(Map<Long, List<DynamicObject>> wfRecordMap) {
        // Records are keyed by primary key and putIfAbsent keeps the first one seen. For example,
        // if bills 10 and 11 both list record 500, the result holds 500 once. The output order
        // follows the HashMap, not the input.
        Map<Long, DynamicObject> newWfRecordMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : wfRecordMap.entrySet()) {
            List<DynamicObject> wfRecordList = entry.getValue();
            for (DynamicObject wfRecord : wfRecordList) {
                newWfRecordMap.putIfAbsent((Long) wfRecord.getPkValue(), wfRecord);
            }
        }
        return new ArrayList<>(newWfRecordMap.values());
    }

    /**
     * 获取反核销的类型
     * @param entityType
     * @param operationKey
     * @return
     */
    private static List<WriteOffTypeConfig> getGetWfTypes(IDataEntityType entityType, String operationKey) {
        // 核销类型
        List<WriteOffTypeConfig> list = new ArrayList<>(16);
        // 只有核销方案中关联单据里拥有对应的操作才参与反核销
        List<Long> wfTypeList = getWfTypeList(operationKey, entityType.getName());
        // An empty id list returns early, which also avoids building an "in" filter with no
        // values.
        if (wfTypeList.isEmpty()) {
            logger.info("核销类别为空");
            return Collections.emptyList();
        }
        QFilter typeFilter = new QFilter("id", "in", wfTypeList);
        // The result is a map keyed by id, so a type id that appears twice in the list yields one
        // config.
        Map<Object, DynamicObject> writeOffObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", typeFilter.toArray());
        for (DynamicObject wfType : writeOffObjs.values()) {
            list.add(WriteOffTypeConfig.build(wfType));
        }
        return list;
    }

    /**
     * 获取包含该操作的反核销类型id集合
     * @param operationKey
     * @param reqbillEntity
     * @return
     */
    private static List<Long> getWfTypeList(String operationKey, String reqbillEntity) {
        // The filter selects schemes that have any bill entry for this entity. Each entry is then
        // checked in memory, because the filter matches the scheme as a whole and not a single
        // entry.
        QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity);
        Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache("msmod_schemeset", billFilter.toArray());
        List<Long> wfTypeIdList = new ArrayList<>(8);
        for (DynamicObject schemeObj : schemeSetObjs.values()) {
            // 核销方案是否包含该反核销操作
            boolean isContainOp = false;
            DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
            for (DynamicObject schemeBill : schemeBills) {
                String op = schemeBill.getString("rewriteoffop");
                DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
                String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
                // The operation field is a comma-separated list matched token by token without
                // trimming. For example, "audit,unaudit" gives {audit, unaudit}: key "unaudit"
                // matches, but "unaud" does not, and neither does a token stored as " unaudit".
                String[] ops = op.split(",");
                Set<String> opSet = new HashSet<>(Arrays.asList(ops));
                // The entity number and the operation must match on the same entry; one matching
                // entry is enough to mark the scheme.
                if (reqbillEntity.equals(billEntity) && opSet.contains(operationKey)) {
                    isContainOp = true;
                }
            }
            // 包含该反核销操作才添加对应的核销类型
            if (isContainOp) {
                // Each matching scheme adds its type id once, but two schemes with the same type
                // add the same id twice.
                Long wfTypeId = (Long) schemeObj.getDynamicObject("writeofftype").getPkValue();
                wfTypeIdList.add(wfTypeId);
            }
        }
        return wfTypeIdList;
    }

    /**
     * 获取核销记录关联单据表头关联过来的记录信息
     * @param conf
     * @param recordBillType
     * @param billId
     * @param dataEntityType
     * @return
     */
    private static List<DynamicObject> getMainAssRecordMap(WriteOffTypeConfig conf, String recordBillType, Long billId, MainEntityType dataEntityType) {
        // Keys come from two queries, one on header billid and one on entry e_billid, both limited
        // to the config's type id. The set means a record matched both ways is loaded only once.
        Set<Object> ids = new HashSet<>(16);
        QFilter qFilter = new QFilter("billid","=",billId);
        QFilter qFilterType = new QFilter("writeofftypeid","=",conf.getId());
        QFilter qFilterEntryId = new QFilter("entry.e_billid","=",billId);
        List<Object> idsById = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.and(qFilterType).toArray(),null,-1);
        List<Object> idsByEntryId = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilterEntryId.and(qFilterType).toArray(),null,-1);
        ids.addAll(idsById);
        ids.addAll(idsByEntryId);
        if(CollectionUtils.isNotEmpty(ids)){
            // Records are queried by the recordBillType name but loaded with the caller's entity
            // type, so the two must describe the same entity.
            DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
            return Arrays.asList(bills);
        }else {
            return Collections.emptyList();
        }
    }

    public static void getDynamicObject(List<DynamicObject> objects,String sortId,String autoBillNo,String ...entryBillNo){
        DynamicObject dysObj = BusinessDataServiceHelper.newDynamicObject("msmod_updownwfrecordt_inh");
        String wfInfo = "{\"autoList\":[{\"billId\":1118072973727679488,\"billNo\":\"" + autoBillNo + "\",\"billType\":\"im_transinbill\",\"delete\":true,\"filterString\":\"\"}]}";
        dysObj.set("headwfinfo_tag",wfInfo);
        dysObj.set("wfnumber",sortId);
        DynamicObjectCollection entry = dysObj.getDynamicObjectCollection("entry");
        for(String billNo:entryBillNo){
            DynamicObject object = entry.addNew();
            object.set("billno",billNo);
        }
        objects.add(dysObj);
    }

    /**
     * 核销记录排序
     * @param records
     * @param isUpDownWf 是否上下游
     * @return
     */
    private static List<DynamicObject> wfRecordSort(List<DynamicObject> records,Boolean isUpDownWf){
        //所有的核销记录
        List<DynamicObject> list = new ArrayList<>(records);
        //排好序的核销记录
        List<DynamicObject> recordSortList = new ArrayList<>(8);
        //手动生成的核销记录
        List<DynamicObject> empty = new ArrayList<>(8);
        while (CollectionUtils.isNotEmpty(list)){
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(list.get(0));
            List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
            if(CollectionUtils.isEmpty(autoList)){
                //手动创建的第一层核销
                empty.add(list.get(0));
                list.remove(list.get(0));
                continue;
            }
            List<DynamicObject> singleRecordlist = new ArrayList<>(8);
            Set<String> autoBillNoList = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillNo).collect(Collectors.toSet());
            singleRecordlist.add(list.get(0));
            list.remove(list.get(0));
            getSort(list,autoBillNoList,singleRecordlist,isUpDownWf);
            Collections.reverse(singleRecordlist);
            recordSortList.addAll(singleRecordlist);
        }
        //最后的数据结构是手动生成的第一层核销在前，自动生成的核销在后
        recordSortList.addAll(0,empty);
        return recordSortList;
    }

    /**
     * 获取子单据层级核销记录
     * @param recordList
     * @param autoBillNoList
     * @param list
     * @param isUpDownWf
     */
    private static void getSort(List<DynamicObject> recordList,Set<String> autoBillNoList,List<DynamicObject> list,Boolean isUpDownWf){
        Iterator<DynamicObject> iterator = recordList.iterator();
        while (iterator.hasNext()){
            DynamicObject object = iterator.next();
            DynamicObjectCollection entryListNew = object.getDynamicObjectCollection("entry");
            List<String> entryBillNo = new ArrayList<>(12);
            // Up-down records are linked by entry bill number alone; otherwise both the entry bill
            // number and the associated bill number of each entry count.
            if(isUpDownWf){
                entryBillNo = entryListNew.stream()
                        .map(n -> n.getString("billno"))
                        .collect(Collectors.toList());
            }else {
                for (DynamicObject entry : entryListNew) {
                    String billNo = entry.getString("billno");
                    String assBillNo = entry.getString("assbillno");
                    entryBillNo.add(billNo);
                    entryBillNo.add(assBillNo);
                }
            }
            //分录单号引用了自动生成单据的记录归入当前层级链
            boolean contain = entryBillNo.stream().anyMatch(item -> autoBillNoList.contains(item));
            if(contain){
                list.add(object);
                iterator.remove();
                BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(object);
                List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
                if(CollectionUtils.isNotEmpty(autoList)){
                    Set<String> autoBillNoListNew = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillNo).collect(Collectors.toSet());
                    getSort(recordList,autoBillNoListNew,list,isUpDownWf);
                    iterator = recordList.iterator();
                }
            }
        }
    }

    /**
     * 手动触发反核销
     * @param dataEntities
     */
    private static void startHandBackWriteOff(DynamicObject[] dataEntities) {
        // One sequence covers every record selected in this manual batch.
        String seq = WriteSeqHelper.getSeq();
        // The template type comes from the entity name of the first record. An unknown template,
        // or a first record with no write-off type, ends the call with nothing reversed.
        String name = dataEntities[0].getDataEntityType().getName();
        // 反核销方式，可以是单条也可以是批量,因此需要通过表达获取出核销模板类型
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(name);
        if (wfTemplateType == null){
            return;
        }
        DynamicObject wfTypeOb = dataEntities[0].getDynamicObject("writeofftypeid");
        if (wfTypeOb == null) {
            return;
        }
        // Mutable copy of the selection, used for the batch check and for the nearest-first check
        // below.
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(dataEntities));
        BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
        // The write-off type of the first record is applied to every selected record, and the
        // holder supplies its own plugin factory for the batch check.
        WriteOffTypeConfig wfType = getWfType(dataEntities[0]);
        holder.getUnWfPluginExtFactory().batchCheck(records, wfType,false);
        if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
            // 父子表反核销，反核销对象是选中的核销记录清单
            checkRecord(records, false);
            // 反核销列表展示顺序排序
            List<DynamicObject> recordList = wfRecordSort(records,false);
            for (DynamicObject entry : recordList) {
                IBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, leftRight);
                leftRight.backWriteOff(entry);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
            checkRecord(records, true);
            // 上下游反核销，传入的是核销记录清单，排序后依次反核销
            List<DynamicObject> recordList = wfRecordSort(new ArrayList<>(Arrays.asList(dataEntities)),true);
            for (DynamicObject entry : recordList) {
                UpDownBackWfStrategy upDown = new UpDownBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, upDown);
                upDown.backWriteOff(entry);
            }
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
            // 主辅核销反核销，通过前端选中的核销记录反核销，此处无需排序
            List<DynamicObject> recordList = new ArrayList<>(Arrays.asList(dataEntities));
            if(CollectionUtils.isEmpty(recordList)){
                return;
            }
            // Records sharing wfseq and verifyseq with a selected one are added, so the whole
            // matched group is reversed together even when only part of it was selected.
            Map<Object, DynamicObject> resultMap = getSeqRecords(recordList, wfTemplateType);
            recordList.addAll(resultMap.values());
            for (DynamicObject entry : recordList) {
                IBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                setBackWfStrategyParam(wfType, seq, holder, mainAssist);
                mainAssist.backWriteOff(entry);
            }
        }
        // The batched work of all strategies is applied once, after every record has been
        // processed.
        holder.doKdtx();
    }

    /**
     * 设置反核销策略参数
     * @param wfType
     * @param seq
     * @param holder
     * @param strategy
     */
    private static void setBackWfStrategyParam(WriteOffTypeConfig wfType, String seq, BackWfKdtxParamHolder holder, IBackWfStrategy strategy) {
        // Only AbstractBackWfStrategy subclasses receive the sequence, holder and config. The type
        // is registered on the holder in every case, once per call, so the holder is handed the
        // same type once per record.
        if (strategy instanceof AbstractBackWfStrategy) {
            AbstractBackWfStrategy abstractBackWfStrategy = (AbstractBackWfStrategy) strategy;
            // 设置反核销序号
            abstractBackWfStrategy.setSeq(seq);
            abstractBackWfStrategy.setHolder(holder);
            abstractBackWfStrategy.setTypeConfig(wfType);
        }
        holder.addWfType(wfType);
    }

    /**
     * Reverses records for a charge-against operation. The bill type and the bill id mapping come
     * from paramMap under caBillType and caBillIdMapping, every strategy is flagged as
     * charge-against, and the holder is finished with doCaKdtx(paramMap) instead of doKdtx.
     */
    private static void startCaWfRecord(DynamicObject[] dataEntities, Map<String, Object> paramMap) {
        String seq = WriteSeqHelper.getSeq();
        String name = dataEntities[0].getDataEntityType().getName();
        // 反核销方式，可以是单条也可以是批量,因此需要通过表达获取出核销模板类型
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(name);
        BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder();
        List<DynamicObject> recordList = new ArrayList<>(Arrays.asList(dataEntities));
        if(CollectionUtils.isEmpty(recordList)){
            return;
        }
        WriteOffTypeConfig wfType = getWfType(dataEntities[0]);
        // The batch check runs with its flag set to true here, while the other paths pass false.
        holder.getUnWfPluginExtFactory().batchCheck(recordList, wfType,true);
        // For main-assist records, records sharing the same sequences are added; for any other
        // template, getSeqRecords returns an empty map and nothing is added.
        Map<Object, DynamicObject> resultMap = getSeqRecords(recordList, wfTemplateType);
        recordList.addAll(resultMap.values());
        for(DynamicObject record : recordList){
            String caBillType = (String) paramMap.get("caBillType");
            // Only the mapping's keys, the ids on the charge-against side, are passed as flow bill
            // ids; a missing mapping gives null ids.
            Map<Long,Long> caBillIdMapping = (Map<Long, Long>) paramMap.get("caBillIdMapping");
            // A template type matching none of the three branches reverses nothing, but doCaKdtx
            // still runs after the loop.
            if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
                AbstractBackWfStrategy mainAssist = new MainAssistBackWfStrategy();
                mainAssist.setCa(true);
                mainAssist.setFlowBillType(caBillType);
                mainAssist.setFlowBillIds(caBillIdMapping==null?null:new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, mainAssist);
                mainAssist.backWriteOff(record);
            } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
                AbstractBackWfStrategy upDown = new UpDownBackWfStrategy();
                upDown.setFlowBillType(caBillType);
                upDown.setCa(true);
                upDown.setFlowBillIds(caBillIdMapping==null?null:new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, upDown);
                upDown.backWriteOff(record);
            } else if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType) {
                AbstractBackWfStrategy leftRight = new LeftRightBackWfStrategy();
                leftRight.setFlowBillType(caBillType);
                leftRight.setCa(true);
                leftRight.setFlowBillIds(caBillIdMapping==null?null:new ArrayList<>(caBillIdMapping.keySet()));
                setBackWfStrategyParam(wfType, seq, holder, leftRight);
                leftRight.backWriteOff(record);
            }
        }
        holder.doCaKdtx(paramMap);
    }

    /**
     * 获取主辅核销中与所选记录同序号的其他核销记录
     * @param recordList
     * @param wfTemplateType
     */
    private static Map<Object, DynamicObject> getSeqRecords(List<DynamicObject> recordList, WriteoffTemplateTypeEnum wfTemplateType) {
        // Only main-assist records are grouped by sequence; other templates need no extra records.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != wfTemplateType) {
            return new HashMap<>(1);
        }
        // Ids of the given records are excluded from the query, so only additional records are
        // returned.
        Set<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String billType = recordList.get(0).getDataEntityType().getName();
        //获取记录集合中的sequence
        Set<String> params = new HashSet<>(8);
        // Each record's pair is joined with "&&" into a set key. For example, two records both
        // with wfseq "S1" and verifyseq 3 give the single key "S1&&3", and so one filter clause.
        for(DynamicObject record : recordList){
            String wfSeq = record.getString("wfseq");
            String verifySeq = record.getString("verifyseq");
            String key = wfSeq + "&&" + verifySeq;
            params.add(key);
        }
        // Placeholder that is replaced by the first pair's filter; later pairs are OR-ed onto it,
        // giving (wfseq=a AND verifyseq=b) OR (wfseq=c AND verifyseq=d) and so on.
        QFilter qFilterResult = new QFilter("1","=",1);
        int i = 0;
        for(String param : params){
            String[] split = param.split("&&");
            QFilter qFilter = new QFilter("wfseq","=",split[0]);
            // verifyseq is compared as a Long, so the text after "&&" must parse as a number.
            qFilter.and("verifyseq","=",Long.valueOf(split[1]));
            if(i == 0){
                qFilterResult = qFilter;
            }else {
                qFilterResult.or(qFilter);
            }
            i++;
        }
        QFilter qFilterTwo = new QFilter("id","not in",ids);
        qFilterTwo.and(qFilterResult);
        // The query runs on the same entity as the given records, through the cache-backed loader.
        return BusinessDataServiceHelper.loadFromCache(billType, qFilterTwo.toArray());
    }

    /**
     * 获取核销类型
     * @param wfRecord 核销记录
     * @return 核销配置项
     */
    private static WriteOffTypeConfig getWfType(DynamicObject wfRecord) {
        // Reads the type reference from the record and builds the config from the cached write-off
        // type object with that primary key.
        DynamicObject wfTypeOb = wfRecord.getDynamicObject("writeofftypeid");
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(wfTypeOb.getPkValue(), "msmod_writeofftype");
        return WriteOffTypeConfig.build(writeOffObj);
    }

    /**
     * 核销记录反核销就近原则校验，自动生成的单据被其他核销记录使用时不允许反核销
     * @param records
     * @param isUpDownRecord
     */
    private static void checkRecord(List<DynamicObject> records,Boolean isUpDownRecord) {
        // Ids of all records being reversed together; references coming from these records are
        // allowed.
        Set<Object> recordIds = records.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        for(DynamicObject record : records) {
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
            List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
            if (autoList == null) {
                continue;
            }
            // Ids of the bills this record generated automatically.
            List<Long> collect = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillId).collect(Collectors.toList());
            // Finds records of the same entity whose entries use any of those bills as the main
            // bill or, for non up-down records, as the associated bill.
            QFilter qFilter = new QFilter("entry.billId", "in", collect);
            if(!isUpDownRecord){
                qFilter.or("entry.assbillid", "in", collect);
            }
            String entityName = record.getDataEntityType().getName();
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(entityName, qFilter.toArray(), null, -1);
            Set<Object> useBills = new HashSet<>(objects);
            // Any referencing record outside the selection raises a business error. The error
            // names this record's number and lists every referencing id, and it stops the whole
            // manual reversal before any strategy runs.
            if (!recordIds.containsAll(objects)) {
                // 当前记录编号
                String wfNumber = record.getString("wfnumber");
                // 如果反核销的集合中不完全包含
                throw new KDBizException(String.format(ResManager.loadKDString("核销记录(%1$s)的自动生成单据被核销记录（%2$s）所引用，请先处理引用的核销记录。", "ReverseWriteOffEngine_0", "mpscmm-mscommon-writeoff", new Object[0]), wfNumber, JSONObject.toJSONString(useBills)));
            }
        }
    }

    /**
     * 反核销前统一校验
     * @param dataEntities
     * @param operationKey
     */
    public static void batchCheck(DynamicObject[] dataEntities,String operationKey){
        // Uses the same type selection as startBackWriteOff, including the reverse walk and the
        // plan organization check, but only runs the plugin batch check on the merged records;
        // nothing is reversed and no holder is created.
        IDataEntityType entityType = dataEntities[0].getDataEntityType();
        List<WriteOffTypeConfig> typeConfigs = getGetWfTypes(entityType, operationKey);
        //添加都是高级模式或简单模式校验
        Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(dataEntities);
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        for (int i = typeConfigs.size() - 1; i >= 0; i--) {
            WriteOffTypeConfig typeConfig = typeConfigs.get(i);
            if (WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId()) && !orgIdSet.contains(0L) ) {
                //校验是不是处于本次上下游方案中
                Long orgId = dataEntities[0].getDynamicObject("org").getLong("id");
                boolean isWfPlan = WriteOffServerHelper.isWriteOffPlan(orgIdSet,orgId);
                if(!isWfPlan){
                    continue;
                }
            }
            String recordBillType = typeConfig.getRecordNum();
            // 没有对应的核销记录单据不需要反核销
            if (!StringUtils.isBlank(recordBillType)){
                // 获取该类型的核销记录,以被核销单据 id 为key
                Map<Long, List<DynamicObject>> wfRecordMap = WriteOffRecordHelper.loadWfRecord(typeConfig, dataEntities);
                List<DynamicObject> allWfRecordList = mergeWfRecord(wfRecordMap);
                // The flag is false here, as on the bill-operation path, and one factory is shared
                // by all types.
                unWfPluginExtFactory.batchCheck(allWfRecordList,typeConfig,false);
            }
        }
    }
}
