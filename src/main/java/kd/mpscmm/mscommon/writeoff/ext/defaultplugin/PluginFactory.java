/*
 * Builds typed plugin proxies for one write-off execution. Every create method starts a new proxy,
 * stamps it through init with the factory's execution context and the given type config, then adds
 * plugins for its extension point. Only the context is shared; the type config comes with each
 * call, so one factory serves many types. The wfMode overload adds a custom parameter map on top
 * of the plain write-off proxy.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.AbstractWFPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.FilterPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;

/**
 * 按核销类别创建插件代理
 */
public class PluginFactory {

    /**
     * Shared by every proxy this factory creates; it is set once in the constructor.
     */
    private final WriteOffExecuteContext executeContext;

    public PluginFactory(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public CheckPluginProxy createCheckPluignProxy(WriteOffTypeConfig typeConfig) {
        CheckPluginProxy proxy = init(new CheckPluginProxy(), typeConfig);
        // Passes a new empty list and a PluginProxy created with a null context; each create
        // method follows the same pattern.
        proxy.addPlugins(new ArrayList<>(), DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null));
        return proxy;
    }

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig) {
        WriteOffPluginProxy proxy = init(new WriteOffPluginProxy(), typeConfig);
        proxy.addPlugins(new ArrayList<>(), DefaultStandardPluginFactory.getWriteOffPluginProxy(null));
        return proxy;
    }

    /**
     * @param wfMode 核销模式，放入插件的自定义参数
     */
    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig, String wfMode) {
        // For example, wfMode "M" gives custMap {wfMode=M}. A null wfMode is still stored under
        // the key, because HashMap accepts null values.
        Map<String, Object> custMap = new HashMap<>(4);
        custMap.put("wfMode", wfMode);
        // Reuses the plain overload so the context, type config and plugins are set the same way
        // before custMap is attached.
        WriteOffPluginProxy proxy = createWriteOffPluginProxy(typeConfig);
        proxy.setCustMap(custMap);
        return proxy;
    }

    public FilterPluginProxy createFilterPluginProxy(WriteOffTypeConfig typeConfig) {
        FilterPluginProxy proxy = init(new FilterPluginProxy(), typeConfig);
        proxy.addPlugins(new ArrayList<>(), DefaultStandardPluginFactory.getFilterPluginProxy(null));
        return proxy;
    }

    public MatchPluginProxy createMatchPluginProxy(WriteOffTypeConfig typeConfig, MatchRuleConfig matchRuleConfig) {
        MatchPluginProxy proxy = init(new MatchPluginProxy(), typeConfig);
        // Only the match proxy receives a rule config; every other create method passes the type
        // config alone.
        proxy.setMatchRuleConfig(matchRuleConfig);
        proxy.addPlugins(new ArrayList<>(), DefaultStandardPluginFactory.getMatchPluginProxy(null));
        return proxy;
    }

    /**
     * Generic so that each create method keeps its concrete proxy type without a cast; it returns
     * the same instance it was given.
     */
    private <P extends AbstractWFPluginProxy<?>> P init(P proxy, WriteOffTypeConfig typeConfig) {
        proxy.setExecContext(executeContext);
        proxy.setTypeConfig(typeConfig);
        return proxy;
    }
}
