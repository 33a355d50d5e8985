/*
 * Registry of write-off extension points. Each string constant names one point, and each proxy
 * method builds a PluginProxy for that point's interface under its key. The strategy, KDTX and
 * main-field points also have a built-in list that is kept apart from the proxy. The prepare-key
 * point returns its plugin list directly instead of a proxy. Some methods take a context object
 * that is passed on to PluginProxy.create, while others use the overload without one, so a caller
 * must use the matching method rather than supply a context where none is accepted.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.BillDynamicMainFieldCal;
import kd.mpscmm.mscommon.writeoff.ext.scmc.feeshare.FeeShareWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;

/**
 * 标准插件与扩展点：内置插件列表，以及每个扩展点的插件代理
 */
public class DefaultStandardPluginFactory {

    /**
     * Each constant is the point key that its matching method passes to PluginProxy.create.
     */
    public static final String WRITEOFF_STRATEGY = "WRITEOFF_STRATEGY";
    public static final String WRITEOFF_PREPARE_KEY = "WRITEOFF_PREPARE_KEY";
    public static final String WRITEOFF_CHECK = "WRITEOFF_CHECK";
    public static final String WRITEOFF_FILTER = "WRITEOFF_FILTER";
    public static final String WRITEOFF_MATCH = "WRITEOFF_MATCH";
    public static final String WRITEOFF_PLUGIN = "WRITEOFF_PLUGIN";
    public static final String WRITEOFF_KDTX = "WRITEOFF_KDTX";
    public static final String WRITEOFF_END_WRITEBACK = "WRITEOFF_END_WRITEBACK";
    public static final String WRITEOFF_MAIN_FIELD = "WRITEOFF_MAIN_FIELD";
    public static final String UNWRITEOFF_CHECK = "UNWRITEOFF_CHECK";
    public static final String FEESHARE_DEMONBILL_MATCH = "FEESHARE_DEMONBILL_MATCH";

    /**
     * 内置核销策略插件，每次新建
     */
    public static List<IWriteOffStrategyPlugin> getWriteOffStartegyPlugin() {
        // A fresh list is built on every call, so a caller that adds or removes entries never
        // affects later calls.
        List<IWriteOffStrategyPlugin> plugins = new ArrayList<>(4);
        plugins.add(new FeeShareWriteOffStrategy());
        return plugins;
    }

    /**
     * Created without a context object, unlike the check, filter, match, write-off and
     * end-writeback proxies.
     */
    public static PluginProxy<IWriteOffStrategyPlugin> getWriteOffStartegyPluginProxy() {
        return PluginProxy.create(IWriteOffStrategyPlugin.class, WRITEOFF_STRATEGY);
    }

    /**
     * Returns the plugins typed by the base interface, which exposes only getWriteOffTypeIds and
     * preparePropKey.
     */
    public static List<IWriteOffBasePlugin> getPrepareKeyPlugins(Object context) {
        return PluginProxy.create(context, IWriteOffBasePlugin.class, WRITEOFF_PREPARE_KEY).getPlugins();
    }

    public static PluginProxy<IWriteOffCheckPlugin> getWriteOffCheckPluginProxy(Object context) {
        return PluginProxy.create(context, IWriteOffCheckPlugin.class, WRITEOFF_CHECK);
    }

    public static PluginProxy<IFilterPlugin> getFilterPluginProxy(Object context) {
        return PluginProxy.create(context, IFilterPlugin.class, WRITEOFF_FILTER);
    }

    public static PluginProxy<IMatchPlugin> getMatchPluginProxy(Object context) {
        return PluginProxy.create(context, IMatchPlugin.class, WRITEOFF_MATCH);
    }

    public static PluginProxy<IWriteOffPlugin> getWriteOffPluginProxy(Object context) {
        return PluginProxy.create(context, IWriteOffPlugin.class, WRITEOFF_PLUGIN);
    }

    /**
     * 内置核销服务插件：无
     */
    public static List<IKdtxWfPlugin> getKDTXWfPlugin() {
        // There are no built-in KDTX plugins, but each call still returns a new mutable list.
        return new ArrayList<>(4);
    }

    public static PluginProxy<IKdtxWfPlugin> getKDTXWfPluginProxy() {
        return PluginProxy.create(IKdtxWfPlugin.class, WRITEOFF_KDTX);
    }

    public static PluginProxy<IWfEndWriteBackPlugin> getWfEndWriteBackPluginProxy(Object context) {
        return PluginProxy.create(context, IWfEndWriteBackPlugin.class, WRITEOFF_END_WRITEBACK);
    }

    /**
     * 内置主字段插件，每次新建
     */
    public static List<IWriteOffMainFieldCalPlugin> getWfMainFiledPlugin() {
        // A new instance on each call, like the strategy list.
        List<IWriteOffMainFieldCalPlugin> plugins = new ArrayList<>(4);
        plugins.add(new BillDynamicMainFieldCal());
        return plugins;
    }

    /**
     * IWriteOffMainFieldCalPlugin does not extend IWriteOffBasePlugin; its plugins declare where
     * they apply through getWfTypeBillEntryId instead.
     */
    public static PluginProxy<IWriteOffMainFieldCalPlugin> getWfMainFieldPluginProxy() {
        return PluginProxy.create(IWriteOffMainFieldCalPlugin.class, WRITEOFF_MAIN_FIELD);
    }

    /**
     * Takes no context argument, so none can be supplied for the unwrite-off check point.
     */
    public static PluginProxy<IUnWriteOffCheckPlugin> getUnWriteOffCheckPluginProxy() {
        return PluginProxy.create(IUnWriteOffCheckPlugin.class, UNWRITEOFF_CHECK);
    }
}
