/*
 * Binds the shared reverse write-off flow to the left-right template type, so entryBackWriteOff
 * only scans write-off types of that template.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 左右（父子）模板核销记录的反核销策略
 */
public class LeftRightBackWfStrategy extends AbstractBackWfStrategy {

    @Override
    protected WriteoffTemplateTypeEnum getTemplateType() {
        return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT;
    }
}
