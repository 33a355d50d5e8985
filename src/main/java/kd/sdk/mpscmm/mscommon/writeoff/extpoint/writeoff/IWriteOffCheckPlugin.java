/*
 * Extension point that validates a write-off record bill, with two boolean checks on the same
 * record.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销记录校验插件
 */
public interface IWriteOffCheckPlugin extends IWriteOffBasePlugin {

    boolean check(DynamicObject recordBill);

    boolean checkWithoutException(DynamicObject recordBill);
}
