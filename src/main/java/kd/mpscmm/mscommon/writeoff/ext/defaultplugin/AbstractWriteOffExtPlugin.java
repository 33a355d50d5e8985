/*
 * Holds the context for one write-off run that an extension plugin reads through its getters:
 * custom parameters, the execution context, the write-off type config and the scheme context. All
 * four stay null until their setter is called, and each keeps the last value set, so an instance
 * reused across runs carries the previous run's context until it is overwritten.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 扩展插件基类，插件代理在调用前设置本次核销的上下文
 */
public abstract class AbstractWriteOffExtPlugin implements IWriteOffBasePlugin {

    /**
     * Free-form parameters keyed by name, stored as given and not copied.
     */
    private Map<String, Object> custMap;
    private WriteOffExecuteContext executeContext;
    private WriteOffTypeConfig wftConfig;
    private SchemeContextConfig schemeContextConfig;

    public Map<String, Object> getCustMap() {
        return custMap;
    }

    public void setCustMap(Map<String, Object> custMap) {
        this.custMap = custMap;
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public WriteOffTypeConfig getWftConfig() {
        return wftConfig;
    }

    public void setWftConfig(WriteOffTypeConfig wftConfig) {
        this.wftConfig = wftConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }
}
