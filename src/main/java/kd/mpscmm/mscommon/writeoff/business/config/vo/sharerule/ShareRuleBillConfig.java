/*
 * Wraps one share rule row for a secondary bill and hands out numerator, denominator and
 * denominator match views, each built on this same row on every call.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import org.apache.commons.lang3.StringUtils;

/**
 * 辅方单据的分摊规则
 */
public class ShareRuleBillConfig {

    /** 分母在同一单据 */
    private static final String DENOM_SAME_BILL = "A";

    private final DynamicObject obj;

    public ShareRuleBillConfig(DynamicObject obj) {
        this.obj = obj;
    }

    public String getBillEntity() {
        return obj.getString("wfbillalias.wfbill.number");
    }

    public String getBillName() {
        return obj.getString("wfbillalias.wfbill.name");
    }

    public NumeratorConfig getNumerator() {
        return new NumeratorConfig(obj);
    }

    /**
     * 分母类型为空时无分母
     */
    public DenominatorConfig getDenominator() {
        // A blank denomtype means the rule has no denominator and null is returned; any other
        // value, including A, yields a config.
        return StringUtils.isBlank(obj.getString("denomtype")) ? null : new DenominatorConfig(obj);
    }

    public boolean onSameBillAlias() {
        return DENOM_SAME_BILL.equals(obj.getString("denomtype"));
    }

    /**
     * 辅方单据与分母单据的匹配规则
     */
    public MatchRuleConfig getDenomMatchConfigs() {
        // Match conditions come from this row's matchcondition rows, with this bill as source and
        // denomentity as target.
        return new MatchRuleConfig(obj, getBillEntity(), obj.getString("denomentity"));
    }
}
