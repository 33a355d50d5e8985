/*
 * Localized nouns used by the write-off engine, each loaded under the same project with a
 * NounLang_n key.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核销引擎名词
 */
public class NounLang {

    private static final String PROJECT = "mpscmm-mscommon-writeoff";

    public static String botpLink() {
        return ResManager.loadKDString("BOTP关联关系", "NounLang_0", PROJECT);
    }

    public static String hintQuery() {
        return ResManager.loadKDString("HINT查询", "NounLang_1", PROJECT);
    }

    /**
     * Uses the simple class name, so plugins with the same name in different packages print the
     * same.
     */
    public static String extFilter(Class<?> pluginClass) {
        return ResManager.loadKDString("扩展插件【{0}】过滤条件", "NounLang_2", PROJECT, pluginClass.getSimpleName());
    }
}
