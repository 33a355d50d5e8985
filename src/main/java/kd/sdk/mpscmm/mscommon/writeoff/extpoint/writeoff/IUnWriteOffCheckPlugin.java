package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 反核销前校验插件
 */
public interface IUnWriteOffCheckPlugin extends IWriteOffBasePlugin {

    /**
     * @param records 待反核销的核销记录
     * @param isCa    是否冲销
     * @return 不允许反核销的原因，允许时为空
     */
    String checkUnWriteOff(List<DynamicObject> records, boolean isCa);
}
