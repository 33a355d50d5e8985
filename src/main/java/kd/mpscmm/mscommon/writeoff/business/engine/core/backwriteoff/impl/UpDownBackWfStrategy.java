/*
 * Binds the shared reverse write-off flow to the up-down template type, so entryBackWriteOff only
 * scans write-off types of that template.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 上下游模板核销记录的反核销策略
 */
public class UpDownBackWfStrategy extends AbstractBackWfStrategy {

    @Override
    protected WriteoffTemplateTypeEnum getTemplateType() {
        return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
    }
}
