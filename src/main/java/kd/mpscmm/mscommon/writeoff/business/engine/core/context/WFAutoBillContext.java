/*
 * Collects the bill generators added during a write-off and groups their bills by bill type for
 * saving; mergeAutoBill returns a map whose bill types keep the order they were first seen in.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;

/**
 * 核销中自动生成的单据
 */
public class WFAutoBillContext {

    private final List<GeneratorBillWf> generateBills = new ArrayList<>(8);

    public void addGenerateBill(GeneratorBillWf generateBill) {
        generateBills.add(generateBill);
    }

    public List<GeneratorBillWf> getGenerateBills() {
        return generateBills;
    }

    /**
     * 按单据标识合并待保存的自动生成单据
     */
    public Map<String, List<DynamicObject>> mergeAutoBill() {
        Map<String, List<DynamicObject>> billMap = new LinkedHashMap<>(8);
        for (GeneratorBillWf generateBill : generateBills) {
            // Generators with the same bill type add to one list, e.g. two generators of type X
            // with 2 and 3 bills give X mapped to 5 bills.
            MapUtils.mapGetListValue(billMap, generateBill.getBillType()).addAll(generateBill.getBills());
        }
        return billMap;
    }
}
