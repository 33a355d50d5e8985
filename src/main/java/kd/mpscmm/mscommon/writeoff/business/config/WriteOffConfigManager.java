/*
 * Loads a write-off scheme from the cache and wraps it, accepting it only when it belongs to the
 * requested write-off type.
 */
package kd.mpscmm.mscommon.writeoff.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;

/**
 * 核销配置管理
 */
public class WriteOffConfigManager {

    /**
     * 核销类别下的核销方案
     */
    public SchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "msmod_schemeset");
        // A missing scheme and a scheme of another type both raise the same business exception
        // naming both ids.
        if (scheme == null || scheme.getLong("writeofftype") != typeId) {
            throw new KDBizException("scheme " + schemeId + " of type " + typeId + " not exist!");
        }
        return new SchemeConfig(scheme);
    }
}
