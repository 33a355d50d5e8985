/*
 * Records per-entry write-off quantities as snapshot rows and uses them to check over-write-off
 * for one write-off type. saveWfSnapShoot builds one snapshot from each entry of the records held
 * by the WFRecordManager and saves them; checkPass sums every stored snapshot of each touched bill
 * entry against that entry's current write-off number. The status, delete and id-map methods act
 * on the same in-memory snapshot list, so saveWfSnapShoot has to run before them, since they see
 * only the snapshots it filled.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * 核销快照：每条核销记录分录写入单据分录的数量，用于超额校验
 */
public class WFSnapshotContext {

    private static final String SNAPSHOT = "msmod_wfsnapshot";
    private static final String BILL_ENTRY = "billentry";
    /** 已保存 */
    private static final String STATUS_SAVED = "A";
    /** 已回写 */
    private static final String STATUS_WRITTEN = "B";

    private final WriteOffTypeConfig typeConfig;
    private final WFRecordManager recordManager;
    /**
     * Filled only by saveWfSnapShoot and kept for the later status update, deletion and id map.
     */
    private final List<DynamicObject> snapshots = new ArrayList<>(16);

    public WFSnapshotContext(WriteOffTypeConfig typeConfig, WFRecordManager recordManager) {
        this.typeConfig = typeConfig;
        this.recordManager = recordManager;
    }

    public void saveWfSnapShoot() {
        for (DynamicObject record : recordManager.getRecordObjs()) {
            for (DynamicObject entry : record.getDynamicObjectCollection(typeConfig.getRecordEntryType())) {
                DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(SNAPSHOT);
                snapshot.set("billtype", entry.getString("billtype"));
                snapshot.set("billentryid", entry.getLong("billentryid"));
                snapshot.set("wfqty", entry.getBigDecimal("wfqty"));
                snapshot.set("status", STATUS_SAVED);
                snapshots.add(snapshot);
            }
        }
        SaveServiceHelper.save(snapshots.toArray(new DynamicObject[0]));
    }

    /**
     * 单据分录全部快照的核销数量合计超过其核销字段时，返回该分录的校验结果
     */
    public List<WriteOffOverCheckResult> checkPass() {
        // Deduplicates by bill type and entry id so each entry is queried once, keeping the first
        // snapshot seen for it.
        Map<String, DynamicObject> touched = new LinkedHashMap<>(16);
        for (DynamicObject snapshot : snapshots) {
            touched.putIfAbsent(snapshot.getString("billtype") + "_" + snapshot.getLong("billentryid"), snapshot);
        }
        List<WriteOffOverCheckResult> results = new ArrayList<>(4);
        for (DynamicObject snapshot : touched.values()) {
            String billType = snapshot.getString("billtype");
            Long entryId = snapshot.getLong("billentryid");
            BigDecimal total = BigDecimal.ZERO;
            QFilter filter = new QFilter("billtype", "=", billType).and("billentryid", "=", entryId);
            // The sum covers all stored snapshots for the entry, not only this context's, so
            // quantities from other write-offs still in the table count too.
            for (DynamicObject written : BusinessDataServiceHelper.loadFromCache(SNAPSHOT, filter.toArray()).values()) {
                total = total.add(written.getBigDecimal("wfqty"));
            }
            WriteOffBillConfig billConfig = typeConfig.getBillConfig(billType);
            for (DynamicObject bill : BusinessDataServiceHelper.loadFromCache(billType, new QFilter(BILL_ENTRY + ".id", "=", entryId).toArray()).values()) {
                for (DynamicObject entry : bill.getDynamicObjectCollection(BILL_ENTRY)) {
                    // The bill query returns whole bills, so entries other than the one being
                    // checked are skipped.
                    if (entry.getLong("id") != entryId) {
                        continue;
                    }
                    BigDecimal amount = new WriteOffObject(billConfig, entry).getWriteOffObjectBase().getCurWriteOffNumber();
                    // Compared by absolute value so negative quantities are checked the same way;
                    // e.g. a total of -12 against an amount of 10 fails, while 10 against 10
                    // passes.
                    if (total.abs().compareTo(amount.abs()) > 0) {
                        results.add(new WriteOffOverCheckResult(billType, entryId, amount, total));
                    }
                }
            }
        }
        return results;
    }

    public void deleteSnapShoots() {
        // Deletes by the primary keys of this context's snapshots only; snapshot rows written by
        // other contexts stay.
        List<Object> ids = new ArrayList<>(snapshots.size());
        snapshots.forEach(snapshot -> ids.add(snapshot.getPkValue()));
        DeleteServiceHelper.delete(SNAPSHOT, new QFilter("id", "in", ids).toArray());
    }

    public void updateSnapShootStatus() {
        for (DynamicObject snapshot : snapshots) {
            snapshot.set("status", STATUS_WRITTEN);
        }
        SaveServiceHelper.save(snapshots.toArray(new DynamicObject[0]));
    }

    /**
     * 快照id，以单据分录id为key
     */
    public Map<Long, Object> getSnapShootIdMap() {
        // Keyed by entry id alone, so when two snapshots share an entry id the later one's id is
        // kept.
        Map<Long, Object> idMap = new HashMap<>(16);
        for (DynamicObject snapshot : snapshots) {
            idMap.put(snapshot.getLong("billentryid"), snapshot.getPkValue());
        }
        return idMap;
    }
}
