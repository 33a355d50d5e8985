/*
 * Runs every accepted check plugin on a record bill, standard plugins first, and combines their
 * answers with AND.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 校验插件代理类
 */
public class CheckPluginProxy extends AbstractWFPluginProxy<IWriteOffCheckPlugin> implements IWriteOffCheckPlugin {

	@Override
	public boolean check(DynamicObject recordBill) {
		List<IWriteOffCheckPlugin> allPlugins = this.getAllPlugins();
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			// The first plugin that returns false aborts the run with KDBizException, and the
			// plugins after it are not run. When all plugins pass, or there are none, the result
			// is true.
			if (!plugin.check(recordBill)) {
				throw new KDBizException(EngineLang.writeOffValidateFail());
			}
		}
		return true;
	}

	@Override
	public boolean checkWithoutException(DynamicObject recordBill) {
		List<IWriteOffCheckPlugin> allPlugins = this.getAllPlugins();
		for (IWriteOffCheckPlugin plugin : allPlugins) {
			// Same order as check, but the first false is returned instead of thrown.
			if (!plugin.checkWithoutException(recordBill)) {
				return false;
			}
		}
		return true;
	}
}
