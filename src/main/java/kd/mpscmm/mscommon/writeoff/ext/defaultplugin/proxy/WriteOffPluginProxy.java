/*
 * Passes write-off lifecycle callbacks to every accepted plugin in order, standard plugins first.
 * Most callbacks simply go to each plugin. botpParams and buildBackSql merge what each plugin
 * returns into one map. The mapper overload of beforeWfRecordGenerate turns a record mapper into
 * the bill and the object list that the plugins take.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.RecordMapping;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 主要的扩展插件的代理类
 */
public class WriteOffPluginProxy extends AbstractWFPluginProxy<IWriteOffPlugin> implements IWriteOffPlugin {

	@Deprecated
	@Override
	public void afterWfRecordStrategy(List<DynamicObject> records) {
		// Every accepted plugin still receives the record list through this deprecated callback.
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.afterWfRecordStrategy(records);
		}
	}

	@Override
	public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
		Map<String, String> botpParamMap = new HashMap<String, String>(8);
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			// Later plugins overwrite earlier ones when keys are equal; for example {mode=a} then
			// {mode=b} gives {mode=b}.
			botpParamMap.putAll(plugin.botpParams(writeOffObjects));
		}
		return botpParamMap;
	}

	@Deprecated
	@Override
	public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.generateBillDeal(list, generateBills);
		}
	}

	/**
	 * 这个有点不一样。 穿透记录单据里面的，需要在生成之前进行处理业务
	 */
	public void beforeWfRecordGenerate(WriteOffRecordMapper recordMapping) {
		DynamicObject recordBill = recordMapping.getRecordBill();
		// The bases keep the order of the mapper's record mappings.
		List<WriteOffObjectBase> objs = new ArrayList<>(16);
		for (RecordMapping recordMap : recordMapping.getRecordMappings()) {
			objs.add(recordMap.getWriteOffObject());
		}
		List<IWriteOffPlugin> plugins = getAllPlugins();
		// Every plugin receives the same bill and the same list, so a change one plugin makes is
		// visible to the plugins after it.
		for (IWriteOffPlugin plugin : plugins) {
			plugin.beforeWfRecordGenerate(recordBill, objs);
		}
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill, List<WriteOffObjectBase> objs) {
		// Called directly with a bill and an object list; the mapper overload above builds these
		// two values itself.
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.beforeWfRecordGenerate(recordBill, objs);
		}
	}

	@Deprecated
	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.beforeWfRecordGenerate(recordBill);
		}
	}

	/**
	 * 将多个相同key的在最后合并一次 SQL构建也需要进行合并处理
	 */
	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
		for (IWriteOffPlugin plugin : plugins) {
			Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
			// Plugins that return null are skipped. Each other map is folded into the single
			// result through CommonUtils.buildSqlMap, in plugin order.
			if (sqlMap == null) {
				continue;
			}
			CommonUtils.buildSqlMap(map, sqlMap);
		}
		return map;
	}

	@Override
	public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.afterWfAutoGenerate(generateBills);
		}

	}

	@Override
	public void viewWfLog(List<DynamicObject> logs) {
		List<IWriteOffPlugin> plugins = getAllPlugins();
		for (IWriteOffPlugin plugin : plugins) {
			plugin.viewWfLog(logs);
		}

	}
}
