/*
 * Builds a table of the source objects' hint field values, turns it into query filters with
 * MatcherUtil, loads the target bills that pass those filters and hands them with the filters to a
 * new HintData. The same source field keys serve both as the table columns and as the fields
 * selected from the target entity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.HintData;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;

/**
 * hint匹配：按源单的hint字段取值查询目标单据，放入hint缓存
 */
public class HintDataMatcher {

    public HintData match(WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintConfigs, List<WriteOffObject> srcObjects) {
        String[] srcFields = hintConfigs.stream().map(MatchConditionConfig::getSrcBillFieldKey).toArray(String[]::new);
        DataTable srcTable = DataTable.create(srcFields);
        for (WriteOffObject srcObject : srcObjects) {
            Map<String, Object> values = new HashMap<>(8);
            for (String srcField : srcFields) {
                values.put(srcField, srcObject.getValue(srcField));
            }
            // Rows are keyed by each source object's write-off primary key.
            srcTable.addData(srcObject.getWriteOffObjectPk(), values);
        }
        List<QFilter> filters = MatcherUtil.buildQueryFilter(hintConfigs, srcTable);
        String selectFields = String.join(",", Arrays.asList(srcFields));
        HintData hintData = new HintData();
        // The select list is the source field keys joined by commas, so the target entity is
        // queried for those same field keys.
        hintData.addMatchData(Arrays.asList(BusinessDataServiceHelper.load(tgtBillConf.getBillEntity(), selectFields,
                filters.toArray(new QFilter[0]))), filters, tgtBillConf, hintConfigs);
        return hintData;
    }
}
