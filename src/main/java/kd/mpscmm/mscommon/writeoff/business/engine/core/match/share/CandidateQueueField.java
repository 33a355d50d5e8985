/*
 * Supplies the share denominator as the sum of a configured field over the given write-off
 * objects, and the id of the denominator configuration object as the entry id set.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.share;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 分母在辅方单据自身：合计辅方对象的分母字段
 */
public class CandidateQueueField implements IDenominatorGetPlugin {

    private final DenominatorConfig denominator;

    public CandidateQueueField(DenominatorConfig denominator) {
        this.denominator = denominator;
    }

    @Override
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObjects) {
        BigDecimal allDemons = BigDecimal.ZERO;
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            BigDecimal demon = denominator.getWfFieldInfo().calValue(writeOffObject::getValue);
            // Objects whose computed value is null are left out instead of counting as zero.
            if (demon == null) {
                continue;
            }
            // With absolute set, values 5 and -3 add to 8; otherwise to 2. An empty list gives
            // zero.
            allDemons = allDemons.add(denominator.isAbsolute() ? demon.abs() : demon);
        }
        return allDemons;
    }

    @Override
    public Set<Long> getShareDemonEntryIds() {
        return CommonUtils.getIdSet(denominator.getObj().getLong("id"));
    }
}
