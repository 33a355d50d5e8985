/*
 * Bills of one type generated during write-off. Both fields are final, and the list is stored as
 * given, not copied.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销自动生成的单据
 */
public class GeneratorBillWf {

    private final String billType;
    private final List<DynamicObject> bills;

    public GeneratorBillWf(String billType, List<DynamicObject> bills) {
        this.billType = billType;
        this.bills = bills;
    }

    public String getBillType() {
        return billType;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }
}
