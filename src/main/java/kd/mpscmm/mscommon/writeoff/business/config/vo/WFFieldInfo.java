/*
 * Describes how one write-off value is obtained from a configuration row and computes it through a
 * main-field calculation plugin. The value method picks the plugin: B and C load one through
 * WfPluginExtFactory, anything else uses a bill field calculator over the field key and precision.
 * calValue asks the plugin which fields it needs, fetches them through the caller's lookup and
 * lets the plugin compute the result.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.BillFieldWFMainFieldCal;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销字段信息：取值字段、行id字段与取值方式
 */
public class WFFieldInfo {

    /** 取值方式：单据字段 */
    private static final String VALUE_BILL_FIELD = "A";
    /** 取值方式：动态字段 */
    private static final String VALUE_DYNAMIC_FIELD = "B";
    /** 取值方式：插件 */
    private static final String VALUE_PLUGIN = "C";

    private final DynamicObject obj;
    private final String valueMethod;
    private final String writeOffFieldKey;
    private final String wfCalcFieldIdName;
    private final int precision;
    /**
     * Left null until getMainFieldCalClass first runs, then reused for every later call on this
     * instance.
     */
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    public WFFieldInfo(DynamicObject obj, String valueMethod, String writeOffFieldKey, String wfCalcFieldIdName, int precision) {
        this.obj = obj;
        this.valueMethod = valueMethod;
        this.writeOffFieldKey = writeOffFieldKey;
        this.wfCalcFieldIdName = wfCalcFieldIdName;
        this.precision = precision;
    }

    public String getWriteOffFieldKey() {
        return writeOffFieldKey;
    }

    public String getWfCalcFieldIdName() {
        return wfCalcFieldIdName;
    }

    /**
     * 主字段取值插件，首次使用时按取值方式获取
     */
    public IWriteOffMainFieldCalPlugin getMainFieldCalClass() {
        if (mainFieldCalClass == null) {
            if (VALUE_DYNAMIC_FIELD.equals(valueMethod)) {
                // The dynamic-field lookup passes the row's id alongside its plugin field.
                mainFieldCalClass = WfPluginExtFactory.getWfMainFiledPlugin(obj.getString("pluginfield"), obj.getLong("id"));
            } else if (VALUE_PLUGIN.equals(valueMethod)) {
                mainFieldCalClass = WfPluginExtFactory.getWfMainFiledPlugin(obj.getString("pluginname"));
            } else {
                // Covers A and also a null or unknown method, matching isBillField.
                mainFieldCalClass = new BillFieldWFMainFieldCal(writeOffFieldKey, precision);
            }
        }
        return mainFieldCalClass;
    }

    /**
     * 由取值插件需要的字段计算主字段
     */
    public BigDecimal calValue(Function<String, Object> values) {
        // Only the declared fields are fetched, so a plugin needing qty and price triggers exactly
        // two lookups, and each value is passed on as the function returns it.
        Map<String, Object> needValues = new HashMap<>(8);
        for (String field : getMainFieldCalClass().calNeedFields()) {
            needValues.put(field, values.apply(field));
        }
        return getMainFieldCalClass().dynamicMainFieldCal(needValues);
    }

    public boolean isBillField() {
        return !VALUE_DYNAMIC_FIELD.equals(valueMethod) && !VALUE_PLUGIN.equals(valueMethod);
    }
}
