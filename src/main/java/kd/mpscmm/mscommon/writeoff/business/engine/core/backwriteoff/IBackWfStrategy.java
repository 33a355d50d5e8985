package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销策略
 */
public interface IBackWfStrategy {

    /**
     * 反核销一条核销记录
     */
    void backWriteOff(DynamicObject record);

    /**
     * 反核销引用了该自动生成单据的核销记录
     *
     * @param bill        自动生成的单据
     * @param billBackMap 核销记录单据标识 -> 已反核销的核销记录
     */
    void entryBackWriteOff(DynamicObject bill, Map<String, List<DynamicObject>> billBackMap);
}
