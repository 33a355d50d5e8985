/*
 * Lets filter plugins drop write-off objects from a batch. The engine objects are turned into
 * argument objects, and each plugin edits that one argument list in turn. The engine list is then
 * cut down to the primary keys left in the argument list.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 筛选插件代理类
 */
public class FilterPluginProxy extends AbstractWFPluginProxy<IFilterPlugin> implements IFilterPlugin {

	private final static Log logger = LogFactory.getLog(FilterPluginProxy.class);

	public void filterObjCondition(List<WriteOffObject> writeOffObjects) {
		// 适配扩展点，使用之前的来做进一步的处理
		List<WriteOffObjectArgs> writeOffObjectArgs = WfPluginExtFactory.batchWriteObjectChangeArgs(writeOffObjects);

		// All plugins share one list, so each plugin sees what earlier plugins removed.
		filterCondition(writeOffObjectArgs);

		// Syncing runs only when the count has changed. For example, 5 objects filtered down to 3
		// arguments removes the 2 objects whose keys are gone.
		if (writeOffObjectArgs.size() != writeOffObjects.size()) {
			removeWriteOffObject(writeOffObjects, writeOffObjectArgs);
		}
	}

	/**
	 * 批量对单据主体进行过滤
	 */
	@Override
	public void filterCondition(List<WriteOffObjectArgs> writeOffObjects) {
		List<IFilterPlugin> allPlugins = this.getAllPlugins();
		for (IFilterPlugin plugin : allPlugins) {
			plugin.filterCondition(writeOffObjects);
		}
	}

	/**
	 * 在过滤掉了某些数据的情况下，在原始的主体单据中，移除对应的单据
	 */
	public static void removeWriteOffObject(List<WriteOffObject> writeOffObjects,
			List<WriteOffObjectArgs> writeOffObjectArgs) {
		// An empty argument list means every object was filtered out, so the engine list is
		// cleared without comparing keys.
		if (writeOffObjectArgs.isEmpty()) {
			writeOffObjects.clear();
			logger.info("核销扩展点插件已经过滤掉所有数据");
			return;
		}
		Set<Object> filterWriteOffObjectId = new HashSet<>(writeOffObjectArgs.size());
		// 保留在规则里面的单据ID
		for (WriteOffObjectArgs writeOffObjectArg : writeOffObjectArgs) {
			Object pk = writeOffObjectArg.getWriteOffObjectBase().getPkValue();
			// An argument without a primary key cannot be matched and adds nothing to the kept
			// set.
			if (pk == null) {
				continue;
			}
			filterWriteOffObjectId.add(pk);
		}

		Set<Object> writeOffObjectId = new HashSet<>(writeOffObjects.size());
		// 移除核销数据范围里面没有被包含的单据。
		for (Iterator<WriteOffObject> it = writeOffObjects.iterator(); it.hasNext();) {
			WriteOffObject curWriteOffObject = it.next();
			Object curObjectId = curWriteOffObject.getWriteOffObjectBase().getPkValue();
			// An object without a primary key is never removed, because there is no key to look
			// up.
			if (curObjectId == null) {
				continue;
			}
			writeOffObjectId.add(curObjectId);
			if (!filterWriteOffObjectId.contains(curObjectId)) {
				it.remove();
			}
		}
	}
}
