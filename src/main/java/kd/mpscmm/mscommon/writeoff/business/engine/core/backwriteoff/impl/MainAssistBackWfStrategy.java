/*
 * Binds the shared reverse write-off flow to the main-assist template type, so entryBackWriteOff
 * only scans write-off types of that template.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * 主辅模板核销记录的反核销策略
 */
public class MainAssistBackWfStrategy extends AbstractBackWfStrategy {

    @Override
    protected WriteoffTemplateTypeEnum getTemplateType() {
        return WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST;
    }
}
