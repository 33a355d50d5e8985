/*
 * Holds the plugins that apply to one write-off type and passes calls on to them for the typed
 * proxies below. A caller first sets the shared run state through the setters, then calls
 * addPlugins, which keeps only the standard and extension plugins that pass isPluginAct. Each
 * later call to getAllPlugins pushes that state into every kept plugin before returning them.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销执行的扩展的基类
 */
public abstract class AbstractWFPluginProxy<T extends IWriteOffBasePlugin> implements IWriteOffBasePlugin {

	/**
	 * Both lists hold only plugins accepted by isPluginAct; in getAllPlugins the standard plugins
	 * always come before the extension plugins.
	 */
	private List<T> standardPlugins = new ArrayList<>(16);
	private List<T> extPlugins = new ArrayList<>(16);
	private WriteOffExecuteContext execContext;
	private WriteOffTypeConfig wftConfig;
	private SchemeContextConfig schemeContextConfig;
	/**
	 * initPlugin passes this same map object to every AbstractWriteOffExtPlugin.
	 */
	private Map<String, Object> custMap = new HashMap<>();

	public void setCustMap(Map<String, Object> custMap) {
		this.custMap = custMap;
	}

	public void setExecContext(WriteOffExecuteContext execContext) {
		this.execContext = execContext;
	}

	public void setTypeConfig(WriteOffTypeConfig typeConfig) {
		this.wftConfig = typeConfig;
	}

	public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
		this.schemeContextConfig = schemeContextConfig;
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return null;
	}

	protected final List<T> getStandardPlugins() {
		return standardPlugins;
	}

	public List<T> getExtPlugins() {
		return extPlugins;
	}

	/**
	 * A new list is built on each call, and initPlugin runs on every plugin each time, so state
	 * set after addPlugins still reaches the plugins.
	 */
	public final List<T> getAllPlugins() {
		List<T> plugins = new ArrayList<>(16);
		plugins.addAll(getStandardPlugins());
		plugins.addAll(getExtPlugins());
		for (T t : plugins) {
			initPlugin(t);
		}
		return plugins;
	}

	/**
	 * setTypeConfig must run before this because isPluginAct reads the type config's id. A plugin
	 * that fails the test is never added to the lists.
	 */
	public final void addPlugins(List<T> standardPlugins, PluginProxy<T> pluginProxy) {

		for (T standardPlugin : standardPlugins) {
			if (this.isPluginAct(standardPlugin)) {
				this.standardPlugins.add(standardPlugin);
			}
		}
		List<T> plugins = pluginProxy.getPlugins();
		for (T extPlugin : plugins) {
			if (this.isPluginAct(extPlugin)) {
				this.extPlugins.add(extPlugin);
			}
		}
	}

	protected final WriteOffTypeConfig getWriteOffTypeConfig() {
		return this.wftConfig;
	}

	public SchemeContextConfig getSchemeContextConfig() {
		return this.schemeContextConfig;
	}

	/**
	 * 判断插件是否有效
	 */
	protected boolean isPluginAct(T p) {
		if (p == null) {
			return false;
		}
		return (CommonUtils.isContain(p.getWriteOffTypeIds(), getWriteOffTypeConfig().getId()));
	}

	/**
	 * 初始化插件参数信息。这个是由代理基类实现，子类不需要关注
	 */
	protected void initPlugin(IWriteOffBasePlugin plugin) {
		// Plugins that do not extend AbstractWriteOffExtPlugin get none of this context.
		if (plugin instanceof AbstractWriteOffExtPlugin) {
			AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
			extPlugin.setCustMap(this.custMap);
			extPlugin.setExecuteContext(execContext);
			extPlugin.setWftConfig(this.wftConfig);
			extPlugin.setSchemeContextConfig(this.schemeContextConfig);
		}
	}
}
