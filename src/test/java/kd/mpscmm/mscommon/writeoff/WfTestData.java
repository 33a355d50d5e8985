package kd.mpscmm.mscommon.writeoff;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * Seeds the stand-in store for the tests, and clears what it seeded.
 */
public final class WfTestData {

    private static final Set<String> ENTITIES = new HashSet<>(Set.of("msmod_wfsnapshot"));

    public static void reset() {
        ENTITIES.forEach(entity -> BusinessDataServiceHelper.table(entity).clear());
        DB.getBatches().clear();
    }

    /** An object of the entity with the given property name / value pairs. */
    public static DynamicObject obj(String entity, Object... props) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        ENTITIES.add(obj.getDataEntityType().getName());
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject alias(String bill) {
        return save(obj("msmod_wfbillalias", "number", bill, "wfbill", obj("bos_entityobject", "id", bill, "number", bill, "name", bill)));
    }

    /** A write-off type with one bill row per entity: amount field qty, written back to t_bill.fwbqty. */
    public static DynamicObject type(String template, String recordNum, String... bills) {
        ENTITIES.add(recordNum);
        DynamicObject type = obj("msmod_writeofftype", "number", "T" + template, "name", "type " + template,
                "recordnum", recordNum, "recordentry", "entry", "templatetype", template);
        for (String bill : bills) {
            DynamicObject row = type.getDynamicObjectCollection("billentry").addNew();
            row.set("wfbillalias", alias(bill));
            row.set("wffield", "qty");
            row.set("valuemethod", "A");
            row.set("precision", 2);
            row.set("wbtable", "t_" + bill);
            row.set("wbfield", "fwbqty");
        }
        return save(type);
    }

    /** A bill with one entry per amount. */
    public static DynamicObject bill(String entity, DynamicObject org, int... qtys) {
        DynamicObject bill = obj(entity, "billno", entity + "-" + System.nanoTime(), "org", org);
        for (int qty : qtys) {
            DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
            entry.set("qty", BigDecimal.valueOf(qty));
            entry.set("fwbqty", BigDecimal.ZERO);
        }
        return save(bill);
    }

    /** A queue of the bill's entries, as the engine builds it for the type. */
    public static WriteOffQueue queue(WriteOffTypeConfig config, DynamicObject bill) {
        WriteOffQueue queue = new WriteOffQueue(config.getBillConfig(bill.getDataEntityType().getName()));
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            queue.add(new WriteOffObject(queue.getBillConfig(), entry).getWriteOffObjectBase());
        }
        return queue;
    }

    /** headwfinfo_tag naming the bills as generated and to be deleted. */
    public static String auto(DynamicObject... bills) {
        return "{\"autoList\":[" + Arrays.stream(bills).map(bill -> "{\"billId\":" + bill.getPkValue()
                + ",\"billNo\":\"" + bill.getString("billno") + "\",\"billType\":\"" + bill.getDataEntityType().getName()
                + "\",\"delete\":true}").collect(Collectors.joining(",")) + "]}";
    }

    /** A record of the type; rows are (bill, write-off amount) pairs on the bill's first entry. */
    public static DynamicObject record(DynamicObject type, String wfInfo, Object... rows) {
        DynamicObject record = obj(type.getString("recordnum"), "wfnumber", "WF-" + System.nanoTime(),
                "writeofftypeid", type, "headwfinfo_tag", wfInfo);
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject bill = (DynamicObject) rows[i];
            DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
            entry.set("billid", bill.getPkValue());
            entry.set("billentryid", bill.getDynamicObjectCollection("billentry").get(0).getPkValue());
            entry.set("billno", bill.getString("billno"));
            entry.set("billtype", bill.getDataEntityType().getName());
            entry.set("wfqty", new BigDecimal(rows[i + 1].toString()));
        }
        return save(record);
    }

    /** The write-off amounts of the kept batches of one route, in order. */
    public static List<String> batchQtys(String routeKey) {
        return DB.getBatches().stream().filter(batch -> batch.routeKey().equals(routeKey))
                .flatMap(batch -> batch.params().stream()).map(param -> param[0].toString()).collect(Collectors.toList());
    }

    public static Set<Object> ids(String entity) {
        return new HashSet<>(BusinessDataServiceHelper.table(entity).keySet());
    }
}
