/*
 * Base contract for write-off extension plugins: which write-off types a plugin serves, and which
 * fields per bill it needs preloaded.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 核销扩展插件基础接口
 */
public interface IWriteOffBasePlugin {

    /**
     * 插件适用的核销类别id，为空时适用于所有核销类别
     */
    Set<Long> getWriteOffTypeIds();

    /**
     * 需要预加载的字段，以单据标识为key
     */
    default Map<String, Set<String>> preparePropKey() {
        // The default preloads nothing and returns a new empty map on each call.
        return new HashMap<>(16);
    }
}
