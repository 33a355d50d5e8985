/*
 * Picks and runs the write-off extension plugins that apply to a given write-off type. Built-in
 * plugins from DefaultStandardPluginFactory are combined with those registered through a
 * PluginProxy, then filtered by the write-off type ids, entry ids or class names each plugin
 * declares. The matching plugins are either returned or invoked. Checks, BOTP push parameters and
 * post-processing are handed to proxies that PluginFactory builds from the type config. Write-off
 * objects are wrapped as WriteOffObjectArgs before plugins receive them. All methods are static,
 * and the only shared state is the logger.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 执行核销策略简单插件扩展点的插件执行结果
 *
 */
public class WfPluginExtFactory {
    /**
     * Logs which plugin ran for which type or entry, and what plugins asked to load, so plugin
     * selection can be traced at runtime.
     */
    private static final Log logger = LogFactory.getLog(WfPluginExtFactory.class);


    /**
     * 根据核销配置获取简单核销策略插件
     *
     * @param typeConfig 核销类别信息
     * @return IWriteOffStrategyPlugin
     */
    public static List<IWriteOffStrategyPlugin> execute(WriteOffTypeConfig typeConfig) {
        // Built-in strategy plugins are listed first and the extension-point plugins are appended
        // after them, so built-ins come ahead of extensions in the result.
        List<IWriteOffStrategyPlugin> plugins = DefaultStandardPluginFactory.getWriteOffStartegyPlugin();
        PluginProxy<IWriteOffStrategyPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffStrategyPlugin> strategyPluginList = new ArrayList<>(16);
        for (IWriteOffStrategyPlugin plugin : plugins) {
            // A plugin is kept only when its declared write-off type ids contain this config's id;
            // if no plugin declares the id, the returned list is empty.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                strategyPluginList.add(plugin);
            }
        }

        return strategyPluginList;

    }

    /**
     * 获取核销组必录字段，并调用插件预加载字段
     *
     * @param typeConfigs
     * @return Map<String, Set<String>>
     */
    public static Map<String, Set<String>> getPrePareFieldMap(List<WriteOffTypeConfig> typeConfigs) {
        // Plugins come from seven sources: prepare-key, check, filter, match and write-off (all
        // requested with a null context), plus the strategy and KDTX extension proxies. Each of
        // them may declare fields to preload.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        plugins.addAll(DefaultStandardPluginFactory.getPrepareKeyPlugins(null));
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getFilterPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getMatchPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffPluginProxy(null).getPlugins());

        //工作流中简单策略扩展点，额外获取
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy().getPlugins());
        //工作流中预置参数扩展点
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());
        // Type ids go into a set, so duplicate configs collapse and each plugin is tested once
        // against all the requested types.
        Set<Long> typeIds = new HashSet<>(16);
        for (WriteOffTypeConfig config : typeConfigs) {
            typeIds.add(config.getId());
        }
        Map<String, Set<String>> propareFieldMap = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : plugins) {
            // Only plugins that CommonUtils.isContain accepts for the collected type ids
            // contribute fields; the others are skipped without calling preparePropKey.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeIds)) {
                Map<String, Set<String>> preparePropKey = plugin.preparePropKey();
                logger.info(String.format("执行核销扩展点字段加载插件【%s】，加载字段信息【%s】", plugin.getClass().getSimpleName(), preparePropKey));
                // Each contributing plugin's field map is merged into the shared result through
                // MapUtils.addSet; the log line above records each plugin's own request before the
                // merge.
                MapUtils.addSet(propareFieldMap, preparePropKey);
            }
        }
        return propareFieldMap;
    }

    /**
     * 获取核销组必录字段
     *
     * @param typeConfig 核销类别信息
     * @return Map<String, Set<String>>
     */
    public static Map<String, Set<String>> getPrePareFieldMap(WriteOffTypeConfig typeConfig) {
        // Wraps the single config in a one-element list and reuses the list version, so both
        // overloads apply the same plugin selection.
        return getPrePareFieldMap(Collections.singletonList(typeConfig));
    }

    /**
     * 执行核销扩展点核销服务检查插件
     *
     * @param record
     * @return boolean
     */
    public static boolean check(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Uses a PluginFactory built with a null argument; callers that already hold a factory
        // should call the overload below.
        return WfPluginExtFactory.check(new PluginFactory(null), record, typeConfig);
    }

    /**
     * The result is whatever the CheckPluginProxy built for this type config returns for the
     * record.
     */
    public static boolean check(PluginFactory factory, DynamicObject record, WriteOffTypeConfig typeConfig) {
        CheckPluginProxy proxy = factory.createCheckPluignProxy(typeConfig);
        return proxy.check(record);
    }

    /**
     * 执行核销扩展点核销服务检查插件  不中断方法 所有方法都执行
     *
     * @param record
     * @return boolean
     */
    @Deprecated
    public static boolean checkWithoutException(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // A DefaultWfPlugin that carries the type id and the type's extension parameters is passed
        // to the proxy as the call context.
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffCheckPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(wfPlugin);
        // Plugins bound to other write-off types return true, so they can never fail the check; a
        // matching plugin yields false only when its checkWithoutException rejects the record.
        List<Boolean> booleans = pluginProxy.callAfter((IWriteOffCheckPlugin p) -> {
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点checkWithoutException插件：" + p.getClass().getSimpleName());
                if (!p.checkWithoutException(record)) {
                    return false;
                }
            }
            return true;
        });
        // The overall result is true only when no collected value is false. For example, [true,
        // false, true] gives false, and an empty list gives true.
        boolean present = booleans.stream().filter(item -> !item).findAny().isPresent();
        return !present;
    }


    /**
     * 执行核销扩展点核销服务检查插件，不中断执行
     *
     * @param factory
     * @param record
     * @param typeConfig 核销类别信息
     * @return boolean
     */
    public static boolean checkWithoutException(PluginFactory factory, DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Delegates to the check proxy's non-interrupting check, which is built from the supplied
        // factory rather than a new one.
        return factory.createCheckPluignProxy(typeConfig).checkWithoutException(record);
    }

    /**
     * 结束回写扩展点-回写prama中入参
     *
     * @param DBRouteKey
     * @param records
     * @param typeId
     */
    public static void endWriteBack(final String DBRouteKey, List<DynamicObject> records, Long typeId, Map<String, Object> wfExtParams) {
        // The context plugin carries the type id and extension parameters, so the write-back
        // plugins can read the parameters passed in here.
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeId);
        wfPlugin.setWfExtParams(wfExtParams);
        PluginProxy<IWfEndWriteBackPlugin> pluginProxy = DefaultStandardPluginFactory.getWfEndWriteBackPluginProxy(wfPlugin);
        pluginProxy.callAfter(p -> {
            // Only plugins that declare this type id write back; the lambda returns null because
            // the collected results are not used.
            if (CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)) {
                logger.info("执行核销扩展点endWriteBack插件：" + p.getClass().getSimpleName());
                p.endWriteBack(DBRouteKey, records);
            }
            return null;
        });
    }


    /**
     * 获取核销扩展点主字段插件
     *
     * @param pluginField
     * @param wfTypeBillEntryId 核销类别分录ID
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginField, final Long wfTypeBillEntryId) {
        logger.info("getWfMainFiledPlugin获取主字段插件，类别单据:" + wfTypeBillEntryId);
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // An entry matches only when the plugin's entry-id collection is non-null and contains
            // the requested entry id; the field key must also be equal. pluginField must not be
            // null, because equals is called on it.
            boolean isWfBill = plugin.getWfTypeBillEntryId() != null
                    && plugin.getWfTypeBillEntryId().contains(wfTypeBillEntryId);

            if (isWfBill) {
                if (pluginField.equals(plugin.getPluginField())) {
                    mainPluginList.add(plugin);
                }
            }
        }
        // Exactly one matching plugin is required. Zero matches and two or more matches both raise
        // KDBizException, with the field key filled into %1$s and the entry id into %2$s.
        if (mainPluginList.size() != 1) {
            logger.info("动态字段已加载的插件信息:" + plugins);
            logger.info("核销单据分录id为:" + wfTypeBillEntryId);
            String erroInfo = ResManager.loadKDString("核销单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]", "WriteOffColumnConfig_1", "mpscmm-mscommon-writeoff", new Object[0]);
            throw new KDBizException(String.format(erroInfo, pluginField, wfTypeBillEntryId));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取核销扩展点主字段插件
     *
     * @param pluginName
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginName) {
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // Matching here uses the plugin's fully qualified class name, not an entry id or field
            // key.
            if (pluginName.equals(plugin.getClass().getName())) {
                mainPluginList.add(plugin);
            }
        }
        // Same exactly-one rule as the entry-based lookup: no match, or several plugins of the
        // same class, raises KDBizException.
        if (mainPluginList.size() != 1) {
            logger.info("核销单据插件名称为:" + pluginName);
            throw new KDBizException(
                    ResManager.loadKDString("核销单据取值方式为插件时，需要配置一个主字段插件。", "WriteOffColumnConfig_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return mainPluginList.get(0);
    }


    /**
     * 获取核销扩展点核销服务预置参数插件
     * @param typeId
     * @param wfExtParams
     * @return List<IKdtxWfPlugin>
     */
    public static List<IKdtxWfPlugin> kdtxWfPlugin(Long typeId, final Map<String, Object> wfExtParams) {
        // Built-in KDTX plugins come first and extension plugins are appended; only those that
        // declare the type id are returned.
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        PluginProxy<IKdtxWfPlugin> pluginProxy = DefaultStandardPluginFactory.getKDTXWfPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxWfPlugin> pluginList = new ArrayList<>(16);
        for (IKdtxWfPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                pluginList.add(plugin);
            }
        }

        return pluginList;
    }

    /**
     * @param demonEntry     分母单据
     * @param writeOffObject 回写单据
     * @param typeConfig     核销类型配置
     * @return BigDecimal
     */
    public static BigDecimal getShareDenominator(DynamicObject demonEntry, List<WriteOffObjectBase> writeOffObject,
                                                 WriteOffTypeConfig typeConfig) {
        // Denominator plugins are taken only from the FEESHARE_DEMONBILL_MATCH extension point; no
        // built-in list is added.
        PluginProxy<IDenominatorGetPlugin> pluginProxy = PluginProxy.create(IDenominatorGetPlugin.class, "FEESHARE_DEMONBILL_MATCH");
        List<IDenominatorGetPlugin> plugins = pluginProxy.getPlugins();
        for (IDenominatorGetPlugin matchPlugin : plugins) {
            // A plugin is consulted only if its share denominator entry ids contain this entry's
            // id. The first non-null denominator is returned, and a null lets the next matching
            // plugin try.
            if (CommonUtils.isContain(matchPlugin.getShareDemonEntryIds(), demonEntry.getLong("id"))) {
                logger.info("执行核销扩展点matchPlugin插件：" + matchPlugin.getClass().getSimpleName());
                BigDecimal plugDenom = matchPlugin.getDenominator(demonEntry, writeOffObject);
                if (plugDenom != null) {
                    return plugDenom;
                }
            }
        }
        // Reached when no plugin matches or every matching plugin returns null; the message is
        // built from the entry's parent object.
        throw new KDBizException(EngineLang.plsConfigMatchPlugin((DynamicObject) demonEntry.getParent()));
    }

    /**
     * 获取botp 下推数据接口
     *
     * @param writeOffObjects
     * @param typeConfig
     * @return Map<String, String>
     */
    public static Map<String, String> botpParams(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig) {
        // Each base object is wrapped as WriteOffObjectArgs, and the write-off plugin proxy for
        // this type then produces the BOTP push parameter map.
        return new PluginFactory(null).createWriteOffPluginProxy(typeConfig)
                .botpParams(batchWriteBaseChangeArgs(writeOffObjects));
    }

    /**
     * 工作流核销记录下推前置处理
     *
     * @param records
     * @param typeId
     * @param wfMode
     * @param wfExtParams
     */
    public static void afterWfRecordStrategy(List<DynamicObject> records, Long typeId, String wfMode, final Map<String, Object> wfExtParams) {
        // The type config is rebuilt from its id, and wfMode is passed when the proxy is created,
        // so the proxy used depends on the workflow mode.
        new PluginFactory(null).createWriteOffPluginProxy(WriteOffTypeConfig.buildById(typeId), wfMode)
                .afterWfRecordStrategy(records);
    }


    /**
     * 工作流自动单据生成成功后置处理
     *
     * @param generateBills
     * @param typeConfig
     */
    public static void afterWfAutoGenerate(List<DynamicObject> generateBills, WriteOffTypeConfig typeConfig) {
        // Passes the successfully generated bills to the write-off plugin proxy of this type for
        // post-processing.
        new PluginFactory(null).createWriteOffPluginProxy(typeConfig).afterWfAutoGenerate(generateBills);
    }


    /**
     * 插件调用参数对接
     *
     * @param writeOffObject
     * @return WriteOffObjectArgs
     */
    public static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject) {
        // Only the object's WriteOffObjectBase is wrapped, so plugins see nothing else held by
        // WriteOffObject.
        return new WriteOffObjectArgs(writeOffObject.getWriteOffObjectBase());
    }

    /**
     * 插件调用参数对接
     *
     * @param writeOffObjects
     * @return WriteOffObjectArgs
     */
    public static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<WriteOffObject> writeOffObjects) {
        // Produces one args per input object in the same order; an empty input list gives an empty
        // result.
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (WriteOffObject writeOffObject : writeOffObjects) {
            WriteOffObjectArgs args = writeObjectChangeArgs(writeOffObject);
            list.add(args);
        }
        return list;

    }

    /**
     * 插件调用参数对接
     *
     * @param writeOffObjects
     * @return WriteOffObjectArgs
     */
    public static List<WriteOffObjectArgs> batchWriteBaseChangeArgs(List<WriteOffObjectBase> writeOffObjects) {
        // Same conversion as the WriteOffObject batch, but it wraps bases directly; input order is
        // kept and an empty input gives an empty list.
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (WriteOffObjectBase base : writeOffObjects) {
            WriteOffObjectArgs args = new WriteOffObjectArgs(base);
            list.add(args);
        }
        return list;

    }

}
