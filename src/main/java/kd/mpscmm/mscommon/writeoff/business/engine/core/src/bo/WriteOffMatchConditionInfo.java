/*
 * Holds one match condition as name, operator and value, and renders it as text for the write-off
 * log.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * 匹配条件说明，用于核销日志
 */
public class WriteOffMatchConditionInfo {

    private final String name;
    private final String compare;
    private final String value;

    public WriteOffMatchConditionInfo(String name, String compare, String value) {
        this.name = name;
        this.compare = compare;
        this.value = value;
    }

    @Override
    public String toString() {
        // A null compare leaves one space between name and value: ("amount", null, "5") gives
        // "amount 5", and ("amount", ">", "5") gives "amount > 5".
        return name + (compare == null ? " " : " " + compare + " ") + value;
    }
}
