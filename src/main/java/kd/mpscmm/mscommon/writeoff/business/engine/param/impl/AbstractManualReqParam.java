/*
 * Base for manual write-off requests; it holds a scheme context config fixed at construction for
 * subclasses to share.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销请求参数
 */
public abstract class AbstractManualReqParam {

    private final SchemeContextConfig schemeContextConfig;

    protected AbstractManualReqParam(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }
}
