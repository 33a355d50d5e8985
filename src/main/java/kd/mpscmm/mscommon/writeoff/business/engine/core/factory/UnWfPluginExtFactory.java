/*
 * Runs the registered reverse write-off check plugins that apply to a write-off type, passing on
 * the records and the offset flag, and stops the reversal with a KDBizException carrying the first
 * non-blank message a plugin returns.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IUnWriteOffCheckPlugin;
import org.apache.commons.lang3.StringUtils;

/**
 * 反核销扩展插件
 */
public class UnWfPluginExtFactory {

    private static final Log logger = LogFactory.getLog(UnWfPluginExtFactory.class);

    /**
     * 反核销前校验：核销类别的反核销校验插件不允许时抛出其原因
     *
     * @param records    待反核销的核销记录
     * @param typeConfig 核销类别
     * @param isCa       是否冲销
     */
    public void batchCheck(List<DynamicObject> records, WriteOffTypeConfig typeConfig, boolean isCa) {
        for (IUnWriteOffCheckPlugin plugin : DefaultStandardPluginFactory.getUnWriteOffCheckPluginProxy().getPlugins()) {
            // Plugins whose write-off type ids do not include this type's id are skipped.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行反核销校验插件：" + plugin.getClass().getSimpleName());
                String message = plugin.checkUnWriteOff(records, isCa);
                // Plugins run in the order the proxy returns them; the first refusal throws, so
                // later plugins are not called.
                if (StringUtils.isNotBlank(message)) {
                    throw new KDBizException(message);
                }
            }
        }
    }
}
