/*
 * Field key and value pair that IMatchPlugin.matchCondition returns and matchCompare receives to
 * test against a source value.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件给出的匹配条件：字段与取值
 */
public class MatchPluginResult {

    private final String fieldKey;
    private final Object value;

    public MatchPluginResult(String fieldKey, Object value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }
}
