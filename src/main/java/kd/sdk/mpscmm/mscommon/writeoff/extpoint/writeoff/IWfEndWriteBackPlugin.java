/*
 * Extension point called with a route key and the write-off records when write-back ends.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 回写结束插件
 */
public interface IWfEndWriteBackPlugin extends IWriteOffBasePlugin {

    void endWriteBack(String routeKey, List<DynamicObject> records);
}
