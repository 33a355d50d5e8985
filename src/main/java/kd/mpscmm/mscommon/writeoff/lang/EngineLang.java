/*
 * Builds localized write-off engine messages through ResManager.loadKDString. Each message has its
 * own EngineLang_n key, all under one project name, with placeholders filled from the type, share
 * rule config or the arguments.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;

/**
 * 核销引擎提示信息
 */
public class EngineLang {

    /**
     * Every message is looked up by this project name together with its EngineLang_n key.
     */
    private static final String PROJECT = "mpscmm-mscommon-writeoff";

    public static String plsConfigMatchPlugin(DynamicObject wfType) {
        // Reads the type's name property to fill {0}, so wfType must not be null.
        return ResManager.loadKDString("核销类别【{0}】的分摊分母取值方式为插件，请配置分母取值插件。", "EngineLang_0", PROJECT, wfType.getString("name"));
    }

    public static String demonBillMatchFail(ShareRuleBillConfig config) {
        return ResManager.loadKDString("单据【{0}】的分摊规则未匹配到分母单据。", "EngineLang_1", PROJECT, config.getBillName());
    }

    public static String demonBillNoDataToMatch(ShareRuleBillConfig config) {
        return ResManager.loadKDString("单据【{0}】的分摊规则没有可用于匹配分母单据的数据。", "EngineLang_2", PROJECT, config.getBillName());
    }

    public static String denmonIsZero() {
        return ResManager.loadKDString("分摊分母为0，无法分摊。", "EngineLang_3", PROJECT);
    }

    public static String writeOffValidateFail() {
        return ResManager.loadKDString("核销记录校验不通过。", "EngineLang_4", PROJECT);
    }

    /**
     * Two placeholders: billAlias fills {0} and field fills {1}.
     */
    public static String getHintBillFieldFail(String billAlias, String field) {
        return ResManager.loadKDString("获取单据【{0}】的字段【{1}】的值失败。", "EngineLang_5", PROJECT, billAlias, field);
    }
}
