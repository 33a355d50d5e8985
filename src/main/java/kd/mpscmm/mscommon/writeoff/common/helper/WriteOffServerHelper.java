/*
 * Answers questions about write-off plans from the cached plan entity: which write-off types
 * appear in any plan, and which org ids have plans matching a set of bills.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核销计划服务
 */
public class WriteOffServerHelper {

    private static final String WRITE_OFF_PLAN = "msmod_writeoffplan";

    /**
     * 所有核销计划中的核销类别id
     */
    public static Set<Long> getAllWFPlanType() {
        Set<Long> typeIds = new HashSet<>(16);
        // The "1 = 1" filter selects every plan. Type ids from all plan entries are merged, so a
        // type found in two plans appears once.
        for (DynamicObject plan : loadPlans(new QFilter("1", "=", 1)).values()) {
            for (DynamicObject entry : plan.getDynamicObjectCollection("entry")) {
                typeIds.add(entry.getLong("writeofftype"));
            }
        }
        return typeIds;
    }

    /**
     * 覆盖单据组织的核销计划的组织id，无组织的计划记为0
     */
    public static Set<Object> getWFPlanOrgSet(DynamicObject[] bills) {
        Set<Long> billOrgIds = new HashSet<>(8);
        for (DynamicObject bill : bills) {
            billOrgIds.add(bill.getLong("org"));
        }
        Set<Object> orgIds = new HashSet<>(8);
        // Plans whose org is null are loaded alongside those for the bills' orgs.
        QFilter filter = new QFilter("org", "in", billOrgIds).or("org", "=", null);
        for (DynamicObject plan : loadPlans(filter).values()) {
            orgIds.add(plan.getLong("org"));
        }
        return orgIds;
    }

    public static boolean isWriteOffPlan(Set<Object> orgIds, Long orgId) {
        // orgIds holds the Long values from getLong, so the lookup matches only a Long with an
        // equal value.
        return orgIds.contains(orgId);
    }

    private static Map<Object, DynamicObject> loadPlans(QFilter filter) {
        return BusinessDataServiceHelper.loadFromCache(WRITE_OFF_PLAN, filter.toArray());
    }
}
