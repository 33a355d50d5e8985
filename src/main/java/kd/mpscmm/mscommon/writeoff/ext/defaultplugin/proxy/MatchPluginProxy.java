/*
 * Passes match-rule extension calls to the plugins accepted for both the write-off type and the
 * current match rule. The plugins' results are merged: match results are joined into one list,
 * QFilters are wrapped as engine filters labelled with the plugin class, group filters are
 * attached to their WriteOffMatchGroup, and comparisons are combined with AND. setMatchRuleConfig
 * must be called before addPlugins because the acceptance test reads it.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 匹配插件代理类
 */
public class MatchPluginProxy extends AbstractWFPluginProxy<IMatchPlugin> implements IMatchPlugin {
	public static final Log log = LogFactory.getLog(MatchPluginProxy.class);

	private MatchRuleConfig matchRuleConfig = null;

	public void setMatchRuleConfig(MatchRuleConfig matchRuleConfig) {
		this.matchRuleConfig = matchRuleConfig;
	}

	
	/**
	 * 是否有效。 首先是作为插件自身的属性有效，以及作为规则的id也是有效
	 */
	@Override
	protected boolean isPluginAct(IMatchPlugin p) {
		// The rule id is cast to Long, so getObjId must return a Long or null, or the cast throws.
		// A plugin is accepted only when both the type check and the rule-id check succeed.
		return super.isPluginAct(p) && CommonUtils.isContain(p.getMachRuleIds(), (Long) matchRuleConfig.getObjId());
	}

	/**
	 * 这个只允许单个插件实现。多个插件实现。取执行的最后一个
	 */
	@Override
	public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
		List<IMatchPlugin> allPlugins = this.getAllPlugins();
		if (allPlugins.isEmpty()) {
			return "trackNone";
		}
		// Only the last plugin in getAllPlugins order decides the relation, and extension plugins
		// come after standard ones. With no plugins the result is trackNone.
		IMatchPlugin lastPlugin = allPlugins.get(allPlugins.size() - 1);
		return lastPlugin.botpTrackRelation(srcConfigObj, tgtConfigObj);
	}

	/**
	 * 对于这个扩展点匹配规则，有很多的数据过程的转换
	 */
	public List<MatchPluginResult> matchCondition(WriteOffObject writeOffObject) {
		// Turns the engine object into the argument form the plugins take, then merges the results
		// as the overload below does.
		return this.matchCondition(WfPluginExtFactory.writeObjectChangeArgs(writeOffObject));
	}

	@Override
	public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
		List<IMatchPlugin> allPlugins = this.getAllPlugins();
		if (allPlugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<MatchPluginResult> list = new ArrayList<>(4);
		for (IMatchPlugin plugin : allPlugins) {
			List<MatchPluginResult> matchCondition = plugin.matchCondition(writeOffObject);
			// A plugin may return null to add nothing; the results of all other plugins are
			// appended in plugin order.
			if (matchCondition == null) {
				continue;
			}

			list.addAll(matchCondition);
		}
		return list;
	}

	public List<IWFFilter> getMatchFilters(Object value, String curEntity, String findEntity) {
		List<IMatchPlugin> plugins = this.getAllPlugins();
		if (plugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<IWFFilter> filters = new ArrayList<IWFFilter>();
		for (IMatchPlugin p : plugins) {
			QFilter qf = p.getMatchFilter(value, curEntity, findEntity);
			// A plugin that returns null adds no filter. Each non-null QFilter becomes one
			// QWFFilter whose info names the plugin class and the filter text.
			if (qf == null) {
				continue;
			}
			QWFFilter createQFilter = FilterFactory.createQFilter(qf);
			createQFilter
					.setInfo(new WriteOffMatchConditionInfo(NounLang.extFilter(p.getClass()), null, String.valueOf(qf)));
			filters.add(createQFilter);
		}
		return filters;
	}

	public void batchSetGroupMatchFilter(String srcAlias, List<WriteOffMatchGroup> groups) {
		List<IMatchPlugin> plugins = this.getAllPlugins();
		if (plugins.isEmpty()) {
			return;
		}
		Map<Integer, WriteOffMatchGroup> keyToGroup = new HashMap<>(groups.size());
		List<WriteOffGroupArgs> groupArgs = new ArrayList<>(groups.size());
		// Each group gets its position as a unique key, so the matching group can be found again
		// after the plugins fill filters into the args. For example, with groups A and B, A gets 0
		// and B gets 1.
		int i = 0;
		for (WriteOffMatchGroup writeOffMatchGroup : groups) {
			List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
			List<WriteOffObjectBase> bases = new ArrayList<>(writeOffObjects.size());
			for (WriteOffObject writeOffObject : writeOffObjects) {
				bases.add(writeOffObject.getWriteOffObjectBase());
			}
			// The plugins see only the object bases and the match keys, not the engine objects.
			WriteOffGroupArgs args = new WriteOffGroupArgs(i, bases, writeOffMatchGroup.getMatchKeys());
			groupArgs.add(args);
			keyToGroup.put(i, writeOffMatchGroup);
			i += 1;
		}
		for (IMatchPlugin plugin : plugins) {
			plugin.batchSetMatchFilter(srcAlias, groupArgs);
			// Filters are read from every group right after each plugin runs. Each QFilter is
			// added under its map key, labelled with that plugin's class, and the args are
			// emptied for the next plugin.
			for (WriteOffGroupArgs args : groupArgs) {
				Map<String, List<QFilter>> filters = args.getFilters();
				if (filters == null || filters.isEmpty()) {
					continue;
				}
				WriteOffMatchGroup writeOffMatchGroup = keyToGroup.get(args.getUniquekey());
				for (Map.Entry<String, List<QFilter>> entrySet : filters.entrySet()) {
					List<QFilter> qFilters = entrySet.getValue();
					for (QFilter qf : qFilters) {
						QWFFilter createQFilter = FilterFactory.createQFilter(qf);
						createQFilter.setInfo(
								new WriteOffMatchConditionInfo(NounLang.extFilter(plugin.getClass()), null, String.valueOf(qf)));
						writeOffMatchGroup.addPluginFilter(entrySet.getKey(), createQFilter);
					}
				}
				filters.clear();
			}
		}
	}

	@Override
	@Deprecated
	public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfObjs) {
		List<IMatchPlugin> plugins = this.getAllPlugins();
		// Passes the same args list to each plugin in turn but collects no filters;
		// batchSetGroupMatchFilter is the method that attaches them to groups.
		for (IMatchPlugin plugin : plugins) {
			plugin.batchSetMatchFilter(srcAlias, mainWfObjs);
		}
	}

	@Deprecated
	@Override
	public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
		// Builds the same wrapped filters as getMatchFilters and folds them into one QFilter
		// through IWFFilter.toSingleQFilter. Returns null when no plugin supplied a filter.
		List<IWFFilter> matchFilters = this.getMatchFilters(value, targetEntity, targetEntryId);
		if (matchFilters.isEmpty()) {
			return null;
		}
		return IWFFilter.toSingleQFilter(matchFilters);
	}

	@Override
	public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
		Boolean result = Boolean.TRUE;
		List<IMatchPlugin> allPlugins = this.getAllPlugins();
		for (IMatchPlugin plugin : allPlugins) {
			// The && short-circuits, so after the first false the remaining plugins are not
			// called. For example, results true then false leave a third plugin uncalled and
			// return false. With no plugins, TRUE is returned.
			result = result && plugin.matchCompare(response, srcValue);
		}
		return result;
	}
}
