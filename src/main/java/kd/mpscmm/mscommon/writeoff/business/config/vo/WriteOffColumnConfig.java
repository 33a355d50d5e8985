/*
 * Holds the field info of one write-off bill's write-off column, built once by WriteOffBillConfig.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

/**
 * 核销单据的核销字段配置
 */
public class WriteOffColumnConfig {

    private final WFFieldInfo wfFieldInfo;

    public WriteOffColumnConfig(WFFieldInfo wfFieldInfo) {
        this.wfFieldInfo = wfFieldInfo;
    }

    public WFFieldInfo getWfFieldInfo() {
        return wfFieldInfo;
    }
}
