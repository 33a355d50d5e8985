/*
 * Extension point that filters write-off objects by mutating the given list in place; nothing is
 * returned.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销对象筛选插件，从列表中移除不参与核销的对象
 */
public interface IFilterPlugin extends IWriteOffBasePlugin {

    void filterCondition(List<WriteOffObjectArgs> writeOffObjects);
}
