/*
 * Pairs a write-off type id, fixed at construction, with a mutable map of extension parameters
 * that stays null until setWfExtParams is called.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

/**
 * 调用扩展点时的上下文：核销类别与其扩展参数
 */
public class DefaultWfPlugin {

    private final Long typeId;
    private Map<String, Object> wfExtParams;

    public DefaultWfPlugin(Long typeId) {
        this.typeId = typeId;
    }

    public Long getTypeId() {
        return typeId;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }
}
