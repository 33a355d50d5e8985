package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 一批反核销的执行参数：各反核销策略收集撤销回写SQL、待删除的自动生成单据与核销记录，全部收集后统一执行
 */
public class BackWfKdtxParamHolder {

    private static final Log logger = LogFactory.getLog(BackWfKdtxParamHolder.class);

    /**
     * Starts as a default instance and can be swapped through setUnWfPluginExtFactory.
     */
    private UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
    /**
     * 核销类别id -> 核销类别
     */
    private final Map<Long, WriteOffTypeConfig> wfTypes = new LinkedHashMap<>(4);
    /**
     * 核销类别id -> 反核销的核销记录
     */
    private final Map<Long, Map<Object, DynamicObject>> records = new LinkedHashMap<>(4);
    /**
     * 数据库路由 -> 撤销回写SQL -> 参数
     */
    private final Map<String, Map<String, List<Object[]>>> sqlMap = new LinkedHashMap<>(8);
    /**
     * 单据标识 -> 待删除的自动生成单据id
     */
    private final Map<String, Set<Object>> deleteBills = new LinkedHashMap<>(8);

    public UnWfPluginExtFactory getUnWfPluginExtFactory() {
        return unWfPluginExtFactory;
    }

    public void setUnWfPluginExtFactory(UnWfPluginExtFactory unWfPluginExtFactory) {
        this.unWfPluginExtFactory = unWfPluginExtFactory;
    }

    public void addWfType(WriteOffTypeConfig typeConfig) {
        // Keeps the first config seen for a type id; later configs with the same id are ignored.
        wfTypes.putIfAbsent(typeConfig.getId(), typeConfig);
    }

    /**
     * 反核销一条核销记录：撤销其分录的回写，一条记录只收集一次
     */
    public void addRecord(WriteOffTypeConfig typeConfig, DynamicObject record) {
        // Registering the type first ensures doCaKdtx and endWriteBack find a config for every
        // type id in records.
        addWfType(typeConfig);
        Map<Object, DynamicObject> typeRecords = records.computeIfAbsent(typeConfig.getId(), id -> new LinkedHashMap<>(16));
        // putIfAbsent returns null only for a new primary key, so undo SQL is queued once per
        // record: adding record 5 twice keeps the first object and queues its SQL once.
        if (typeRecords.putIfAbsent(record.getPkValue(), record) == null) {
            WFRecordManager.addWriteBackSql(sqlMap, typeConfig, record, WFRecordManager.UNDO_WRITE_BACK_SQL);
        }
    }

    public void addDeleteBill(String billType, Object billId) {
        deleteBills.computeIfAbsent(billType, key -> new HashSet<>(8)).add(billId);
    }

    /**
     * 反核销：撤销回写，删除自动生成单据与核销记录，执行回写结束插件
     */
    public void doKdtx() {
        // Undo write-back and auto-bill deletes go first, then each record is deleted by id with
        // one delete call per record, and the end plugins run last with the records still held in
        // memory.
        writeBack();
        for (Map<Object, DynamicObject> typeRecords : records.values()) {
            for (DynamicObject record : typeRecords.values()) {
                DeleteServiceHelper.delete(record.getDataEntityType().getName(), new QFilter("id", "=", record.getPkValue()).toArray());
            }
        }
        endWriteBack();
    }

    /**
     * 冲销：撤销回写并删除自动生成单据，核销记录保留，另存一张核销数量取反的冲销记录，关联到冲销单据
     *
     * @param paramMap caBillType 冲销单据标识；caBillIdMapping 冲销单据id -> 原单据id
     */
    @SuppressWarnings("unchecked")
    public void doCaKdtx(Map<String, Object> paramMap) {
        writeBack();
        // paramMap must hold caBillType as a String and caBillIdMapping as a map of Long to Long;
        // other types fail with ClassCastException, and a missing mapping fails when entries are
        // redirected.
        String caBillType = (String) paramMap.get("caBillType");
        Map<Long, Long> caBillIdMapping = (Map<Long, Long>) paramMap.get("caBillIdMapping");
        List<DynamicObject> caRecords = new ArrayList<>(16);
        for (Map.Entry<Long, Map<Object, DynamicObject>> typeRecords : records.entrySet()) {
            // The entry collection name comes from the type config, which addRecord registered for
            // every type key.
            String entryType = wfTypes.get(typeRecords.getKey()).getRecordEntryType();
            for (DynamicObject record : typeRecords.getValue().values()) {
                // Each counter record is a new object of the same entity, copying the header
                // except its id and entry collections.
                DynamicObject caRecord = BusinessDataServiceHelper.newDynamicObject(record.getDataEntityType().getName());
                copyValues(record, caRecord);
                DynamicObjectCollection caEntries = caRecord.getDynamicObjectCollection(entryType);
                for (DynamicObject entry : record.getDynamicObjectCollection(entryType)) {
                    DynamicObject caEntry = caEntries.addNew();
                    copyValues(entry, caEntry);
                    // The quantity is negated, so an entry that wrote off 6 gives a counter entry
                    // of -6 and the pair nets to zero.
                    caEntry.set("wfqty", entry.getBigDecimal("wfqty").negate());
                    // Scans every mapping: an entry whose billid equals an original id is pointed
                    // at the counter bill id and type; if several counter ids map to one original,
                    // the last in map order wins, and unmatched entries keep their original bill.
                    for (Map.Entry<Long, Long> mapping : caBillIdMapping.entrySet()) {
                        if (mapping.getValue().equals(entry.getLong("billid"))) {
                            caEntry.set("billid", mapping.getKey());
                            caEntry.set("billtype", caBillType);
                        }
                    }
                }
                caRecords.add(caRecord);
            }
        }
        // All counter records are saved in one call after the loop, before the end plugins run.
        SaveServiceHelper.save(caRecords.toArray(new DynamicObject[0]));
        logger.info("冲销核销记录：" + caRecords.size());
        endWriteBack();
    }

    private void writeBack() {
        // For each route, every distinct SQL runs as one batch with all parameter rows collected
        // for it.
        for (Map.Entry<String, Map<String, List<Object[]>>> route : sqlMap.entrySet()) {
            for (Map.Entry<String, List<Object[]>> sql : route.getValue().entrySet()) {
                DB.executeBatch(new DBRoute(route.getKey()), sql.getKey(), sql.getValue());
            }
        }
        for (Map.Entry<String, Set<Object>> bills : deleteBills.entrySet()) {
            DeleteServiceHelper.delete(bills.getKey(), new QFilter("id", "in", bills.getValue()).toArray());
        }
    }

    private void endWriteBack() {
        // Calls the plugin once per route and type pair, so two routes and three types give six
        // calls; with no SQL collected no plugin runs at all.
        for (String routeKey : sqlMap.keySet()) {
            for (Map.Entry<Long, Map<Object, DynamicObject>> typeRecords : records.entrySet()) {
                WfPluginExtFactory.endWriteBack(routeKey, new ArrayList<>(typeRecords.getValue().values()),
                        typeRecords.getKey(), wfTypes.get(typeRecords.getKey()).getWfExtParams());
            }
        }
    }

    /**
     * 复制id与分录以外的值
     */
    private static void copyValues(DynamicObject source, DynamicObject target) {
        // Copies every property except id and collection-valued ones, so entries must be copied
        // separately, as doCaKdtx does.
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            Object value = source.get(property.getName());
            if (!"id".equals(property.getName()) && !(value instanceof DynamicObjectCollection)) {
                target.set(property.getName(), value);
            }
        }
    }
}
