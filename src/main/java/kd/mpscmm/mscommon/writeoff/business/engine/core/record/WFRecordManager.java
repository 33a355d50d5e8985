/*
 * Collects the record bills that one write-off type produced in a run, and derives from them the
 * sequence numbers, write-back SQL batches and plugin parameters. Mappers are kept in the order
 * they were added, and that order sets verifyseq numbering and the order of SQL and plugin
 * parameters. Each SQL template is filled with the bill config's table and field, and every batch
 * row binds a quantity and an entry id.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 一个核销类别本次产生的核销记录
 */
public class WFRecordManager {

    /**
     * The three %s slots take table, field and field again, so the quantity is added to the
     * current field value of the row whose fentryid matches.
     */
    public static final String WRITE_BACK_SQL = "UPDATE %s SET %s = %s + ? WHERE fentryid = ?";
    /**
     * 反核销时撤销回写
     */
    public static final String UNDO_WRITE_BACK_SQL = "UPDATE %s SET %s = %s - ? WHERE fentryid = ?";

    private final WriteOffTypeConfig typeConfig;
    /**
     * Filled by addRecord; getRecordMappers hands out this same list, not a copy.
     */
    private final List<WriteOffRecordMapper> recordMappers = new ArrayList<>(16);

    public WFRecordManager(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    public void addRecord(WriteOffRecordMapper recordMapper) {
        recordMappers.add(recordMapper);
    }

    public boolean isEmpty() {
        return recordMappers.isEmpty();
    }

    public List<WriteOffRecordMapper> getRecordMappers() {
        return recordMappers;
    }

    public List<DynamicObject> getRecordObjs() {
        List<DynamicObject> records = new ArrayList<>(recordMappers.size());
        for (WriteOffRecordMapper recordMapper : recordMappers) {
            records.add(recordMapper.getRecordBill());
        }
        return records;
    }

    /**
     * 记录本次核销序号（按类别取自序号表，没有时新建）与核销组序号
     */
    public void updateRecordsRelation(WriteOffTypeConfig typeConfig, Map<Long, String> seqMap) {
        // All record bills of one type in a run share one wfseq. The first call for a type id
        // creates the seq and stores it in seqMap, and later calls reuse it.
        String seq = seqMap.computeIfAbsent(typeConfig.getId(), typeId -> WriteSeqHelper.getSeq());
        // verifyseq restarts at 1 on each call, so three records get 1, 2 and 3 in the order they
        // were added.
        long verifySeq = 1L;
        for (DynamicObject record : getRecordObjs()) {
            record.set("wfseq", seq);
            record.set("verifyseq", verifySeq++);
        }
    }

    /**
     * 本次核销记录的回写SQL
     */
    public Map<String, Map<String, List<Object[]>>> getGenerateWriteBackSql() {
        Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(8);
        for (DynamicObject record : getRecordObjs()) {
            addWriteBackSql(sqlMap, typeConfig, record, WRITE_BACK_SQL);
        }
        return sqlMap;
    }

    /**
     * 核销记录分录回写到单据分录的SQL：单据标识 -> SQL -> [核销数量, 分录id]
     */
    public static void addWriteBackSql(Map<String, Map<String, List<Object[]>>> sqlMap, WriteOffTypeConfig typeConfig,
                                       DynamicObject record, String sqlFormat) {
        // Each record entry gives one parameter row. The entry's billtype picks the bill config,
        // so entries of different bill types can go to different tables.
        for (DynamicObject entry : record.getDynamicObjectCollection(typeConfig.getRecordEntryType())) {
            String billType = entry.getString("billtype");
            WriteOffBillConfig billConfig = typeConfig.getBillConfig(billType);
            // With table t_a and field fqty this gives "UPDATE t_a SET fqty = fqty + ? WHERE
            // fentryid = ?".
            String sql = String.format(sqlFormat, billConfig.getWbTable(), billConfig.getWbField(), billConfig.getWbField());
            // Rows are grouped by billtype, then by the finished SQL text, so entries sharing a
            // table and field form one batch. Parameter order is quantity then entry id, matching
            // the two placeholders.
            MapUtils.mapGetListValue(sqlMap.computeIfAbsent(billType, key -> new HashMap<>(4)), sql)
                    .add(new Object[]{entry.getBigDecimal("wfqty"), entry.getLong("billentryid")});
        }
    }

    /**
     * 核销服务插件的记录参数
     */
    public List<Map<String, Object>> getRecordKdtxParams(boolean isManualWriteOff) {
        // Builds one map per record bill, not per entry; the manual flag is the same on every map.
        List<Map<String, Object>> params = new ArrayList<>(recordMappers.size());
        for (DynamicObject record : getRecordObjs()) {
            Map<String, Object> param = new HashMap<>(8);
            param.put("recordId", record.getPkValue());
            param.put("wfnumber", record.getString("wfnumber"));
            param.put("typeId", typeConfig.getId());
            param.put("manual", isManualWriteOff);
            params.add(param);
        }
        return params;
    }
}
