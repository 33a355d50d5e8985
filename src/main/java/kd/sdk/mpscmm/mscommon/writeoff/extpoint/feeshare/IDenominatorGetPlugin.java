package kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 费用分摊分母取值插件
 */
public interface IDenominatorGetPlugin {

    /**
     * @param shareRuleEntry  分摊规则分录
     * @param writeOffObjects 辅方核销对象
     * @return 分母，为空时由下一个插件取值
     */
    BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObjects);

    /**
     * 适用的分摊规则分录id
     */
    Set<Long> getShareDemonEntryIds();
}
