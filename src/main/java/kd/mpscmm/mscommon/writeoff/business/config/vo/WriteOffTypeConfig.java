/*
 * Wraps a write-off type row and turns its billentry and sharerule rows into bill and share rule
 * configs once, when built. Lookups by bill entity scan those lists in row order and return the
 * first match. Template, record entity and extension parameters are read straight from the row on
 * each call.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import org.apache.commons.lang3.StringUtils;

/**
 * 核销类别配置
 */
public class WriteOffTypeConfig {

    private final DynamicObject obj;
    private final List<WriteOffBillConfig> billConfigs = new ArrayList<>(4);
    private final List<ShareRuleBillConfig> shareRuleConfigs = new ArrayList<>(4);

    private WriteOffTypeConfig(DynamicObject obj) {
        this.obj = obj;
        // Order follows the rows, which decides which config wins in the first-match lookups
        // below.
        for (DynamicObject billRow : obj.getDynamicObjectCollection("billentry")) {
            billConfigs.add(new WriteOffBillConfig(billRow));
        }
        for (DynamicObject ruleRow : obj.getDynamicObjectCollection("sharerule")) {
            shareRuleConfigs.add(new ShareRuleBillConfig(ruleRow));
        }
    }

    public static WriteOffTypeConfig build(DynamicObject obj) {
        return new WriteOffTypeConfig(obj);
    }

    public static WriteOffTypeConfig buildById(Long id) {
        // Loads the type through the cache and builds a fresh wrapper on each call, so bill and
        // rule configs are not shared between calls.
        return build(BusinessDataServiceHelper.loadSingleFromCache(id, "msmod_writeofftype"));
    }

    public DynamicObject getObj() {
        return obj;
    }

    public Long getId() {
        return obj.getLong("id");
    }

    public String getName() {
        return obj.getString("name");
    }

    /**
     * 核销记录单据标识
     */
    public String getRecordNum() {
        return obj.getString("recordnum");
    }

    /**
     * 核销记录分录标识
     */
    public String getRecordEntryType() {
        return obj.getString("recordentry");
    }

    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        return WriteoffTemplateTypeEnum.fromValue(obj.getString("templatetype"));
    }

    public Map<String, Object> getWfExtParams() {
        String params = obj.getString("wfextparams");
        // A blank value yields a new empty map; otherwise the JSON text is parsed into a fastjson
        // object, which is itself a map.
        return StringUtils.isBlank(params) ? new HashMap<>(4) : JSONObject.parseObject(params);
    }

    public List<WriteOffBillConfig> getBillConfigs() {
        return billConfigs;
    }

    /**
     * 核销单据配置，单据标识不在类别中时为空
     */
    public WriteOffBillConfig getBillConfig(String billEntity) {
        // Returns the first bill row for the entity; with duplicate rows later ones are never
        // found, and an entity not in the type gives null, which callers must handle.
        return billConfigs.stream().filter(config -> config.getBillEntity().equals(billEntity)).findFirst().orElse(null);
    }

    /**
     * 主分摊单据配置
     */
    public WriteOffBillConfig getMainShareConfig() {
        // The first row flagged ismain is the main share bill; null when none is flagged.
        return billConfigs.stream().filter(WriteOffBillConfig::isMain).findFirst().orElse(null);
    }

    /**
     * 辅方单据的分摊规则
     */
    public ShareRuleBillConfig getShareRuleConfig(String billEntity) {
        // Same first-match rule over the share rule rows; null when the bill has no rule.
        return shareRuleConfigs.stream().filter(config -> config.getBillEntity().equals(billEntity)).findFirst().orElse(null);
    }
}
