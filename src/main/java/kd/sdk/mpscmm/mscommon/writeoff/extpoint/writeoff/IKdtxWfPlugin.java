/*
 * Extension point that receives the saved write-off records together with a list of parameter
 * maps.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;

/**
 * 核销服务预置参数插件，核销记录保存后调用
 */
public interface IKdtxWfPlugin extends IWriteOffBasePlugin {

    void kdtxWriteOff(List<DynamicObject> records, List<Map<String, Object>> recordParams);
}
