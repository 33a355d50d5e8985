/*
 * Records one bill entry whose written-back total exceeds its amount, for reporting.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;

/**
 * 核销反写超额的单据分录
 */
public class WriteOffOverCheckResult {

    private final String billType;
    private final Object billEntryId;
    private final BigDecimal amount;
    private final BigDecimal writtenTotal;

    public WriteOffOverCheckResult(String billType, Object billEntryId, BigDecimal amount, BigDecimal writtenTotal) {
        this.billType = billType;
        this.billEntryId = billEntryId;
        this.amount = amount;
        this.writtenTotal = writtenTotal;
    }

    @Override
    public String toString() {
        // Prints the type, the entry id and the comparison, for example im_a[1001]: 12 > 10 for a
        // total of 12 against an amount of 10.
        return billType + "[" + billEntryId + "]: " + writtenTotal + " > " + amount;
    }
}
