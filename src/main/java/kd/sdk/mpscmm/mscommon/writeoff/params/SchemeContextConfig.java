/*
 * Scheme id plus whether quantities or amounts must match exactly. Both are fixed at construction
 * and read by strategy plugins through pickWriteOffObjects.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 核销方案上下文配置
 */
public class SchemeContextConfig {

    private final Long schemeId;
    /**
     * 数量/金额是否必须相等
     */
    private final boolean onlyEquals;

    public SchemeContextConfig(Long schemeId, boolean onlyEquals) {
        this.schemeId = schemeId;
        this.onlyEquals = onlyEquals;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public boolean isOnlyEquals() {
        return onlyEquals;
    }
}
