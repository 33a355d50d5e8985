/*
 * Manual write-off request made from a list of selected bills, with the scheme context config
 * passed to the base class; the list is stored as given.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 按选中单据手工核销的请求
 */
public class ManualWriteOffReqParam extends AbstractManualReqParam {

    private final List<DynamicObject> bills;

    public ManualWriteOffReqParam(SchemeContextConfig schemeContextConfig, List<DynamicObject> bills) {
        super(schemeContextConfig);
        this.bills = bills;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }
}
