/*
 * Computes a fee-share denominator by matching denominator-bill rows against source write-off
 * objects. resolveMatchField turns the match conditions into the fields to select, query filters
 * from the source values plus the denominator's own filters, and one formula per source object via
 * buildTargetExpresion. getDenominator runs the query itself. buildQFilterAndQueryProperties hands
 * back the fields and one combined filter, and getDenominatorByMatchExpression matches rows
 * already supplied as maps. Both matching paths key amounts by the row's calc id and sum them,
 * taking absolute values when the config asks.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.share;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WFFieldInfo;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.DenominatorConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.sharerule.ShareRuleBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl.BillFieldWFMainFieldCal;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.feeshare.IDenominatorGetPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class QueryDenomBillMatcher implements IDenominatorGetPlugin {

    private static final Log logger = LogFactory.getLog(QueryDenomBillMatcher.class);

    private ShareRuleBillConfig shareRuleBillConfig;

    public QueryDenomBillMatcher(ShareRuleBillConfig shareRuleConfig) {
        this.shareRuleBillConfig = shareRuleConfig;
    }

    @Override
    public BigDecimal getDenominator(DynamicObject shareRuleEntry, List<WriteOffObjectBase> writeOffObjects) {
        List<MatchConditionConfig> matchConditionConfigs = shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        WFFieldInfo denomField = denominator.getWfFieldInfo();

        // Throws if no source object yields an expression; the results are read back by key with
        // unchecked casts.
        Map<String, Object> resolveMap = resolveMatchField(matchConditionConfigs, writeOffObjects, denominator);
        Set<String> targetfields = (Set<String>) resolveMap.get("targetFields");
        List<QFilter> demosBillFilters = (List<QFilter>) resolveMap.get("billFilter");
        List<BOSExpression> bosExpressions = (List<BOSExpression>)resolveMap.get("expression");

        Map<Long, BigDecimal> matchedField = new HashMap<>(16);
        // The DataSet is closed by try-with-resources even when a formula or calculator throws.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryDemosBillInfo",
                denominator.getBillEntity(), String.join(",", targetfields)
                , demosBillFilters.toArray(new QFilter[demosBillFilters.size()]),null)) {
            for (Row row : queryDataSet) {
                // Copies the selected fields into a map so formulas can read them by field name.
                Map<String, Object> targetValue = new HashMap<>(16);
                for (String targetField : targetfields) {
                    targetValue.put(targetField, row.get(targetField));
                }
                // A row matched by several source objects' formulas is stored once, since the map
                // is keyed by its calc id and a repeat put writes the same amount.
                for (BOSExpression expr : bosExpressions) {
                    Boolean isMatch = (Boolean) FormulaEngine.execExcelFormula(expr.getExpr(), targetValue);
                    if (isMatch) {
                        Long rowValue = row.getLong(denomField.getWfCalcFieldIdName());
                        IWriteOffMainFieldCalPlugin mainFieldCalClass = denomField.getMainFieldCalClass();
                        BigDecimal demonValue = null;
                        // With the plain bill-field calculator the amount is read straight from
                        // the write-off field; any other calculator derives it from the whole row.
                        if (mainFieldCalClass instanceof BillFieldWFMainFieldCal) {
                            demonValue = row.getBigDecimal(denomField.getWriteOffFieldKey());
                        } else {
                            demonValue = denomField.getMainFieldCalClass().wfManualmainFieldCal(row);
                        }
                        matchedField.put(rowValue,demonValue);
                    }
                }
            }
        }
        // No matched row is an error: query and formulas are logged at debug level, then a
        // business exception names the share rule.
        if (matchedField.isEmpty()) {

            logger.debug("核销平台-分摊：匹配第三方单据失败，查询信息：" +
                    denominator.getBillEntity() + "SelectField" + targetfields + " Fitler:" + demosBillFilters);
            logger.debug("核销平台-分摊：匹配第三方单据失败，匹配条件：" + bosExpressions.toString());

            throw new KDBizException(EngineLang.demonBillMatchFail(shareRuleBillConfig));
        }
        logger.debug("核销平台-分摊：获取匹配到第三方单据信息：" + matchedField.toString());

        // Sums the amounts; 100 and -30 give 70, or 130 when isAbsolute is set.
        BigDecimal allDemons = BigDecimal.ZERO;
        for (BigDecimal demon : matchedField.values()) {
            if (denominator.isAbsolute()){
                demon = demon.abs();
            }
            allDemons = allDemons.add(demon);
        }
        return allDemons;
    }

    /**
     * @param matchConditionConfigs important field matching rules configuration
     * @param srcValues             ImportantFieldValue
     * @return Matching expressions
     */
    private BOSExpression buildTargetExpresion(List<MatchConditionConfig> matchConditionConfigs, Map<String, Object> srcValues) {
        // Builds one "target comparison literal" condition per config, joined with " and "; a
        // base-data value with id 5 on target org and "A1" on target billno give "org = 5 and
        // billno = 'A1'" when both comparisons are "=".
        StringBuilder expressionStr = new StringBuilder();

        for (MatchConditionConfig config : matchConditionConfigs) {
            //Dealing with special values
            Object value = srcValues.get(config.getSrcBillFieldKey());
            // An empty value without emptyEqual returns null, which makes callers skip that source
            // object; with emptyEqual, base-data fields compare against 0 and other empties are
            // printed as they are.
            if (config.checkEmptyValue(value)) {
                if (!config.getEmptyEqual()) {
                    return null;
                }
                if (config.getSrcPropType() instanceof BasedataProp) {
                    value = 0l;
                } 
            }
            // Dates become a to_date call with second precision, strings are wrapped in single
            // quotes, and base-data objects are replaced by their id.
            if (value instanceof Date) {
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
                value = String.format("to_date('%s','yyyy-MM-dd HH:mm:ss')", date);
            } else if (value instanceof String) {
                value = String.format("'%s'", value);
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            }

            String singleExpr = String.format("%s %s %s", config.getTargetBillFieldKey(), config.getComparison(), value);

            // Adds the separator only once a condition is already present.
            if (expressionStr.length() > 1) {
                expressionStr.append(" and ");
            }
            expressionStr.append(singleExpr);

        }
        return new BOSExpression(expressionStr.toString());
    }

    private List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable numesBillTable) {
        // Source-side filters come from MatcherUtil over the matched source values; the
        // denominator's fixed filters are appended to that list.
        List<QFilter> demosBillFilters = MatcherUtil.buildQueryFilter(matchConditionConfigs, numesBillTable);
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        demosBillFilters.addAll(denominator.getFilters());
        return demosBillFilters;
    }

    @Override
    public Set<Long> getShareDemonEntryIds() {
        return null;
    }

    /**
     * Query Condition Field Collection
     *
     * @param matchConditionConfigs    Condition Field Collection
     * @param writeOffObjects Type Writeoffobject
     * @param denominator     denominator configuration
     */
    private Map<String, Object> resolveMatchField(List<MatchConditionConfig> matchConditionConfigs,
                                                  List<WriteOffObjectBase> writeOffObjects,
                                                  DenominatorConfig denominator) {
        // Fills three entries: targetFields as a set, so repeated keys collapse; expression, one
        // formula per usable source object; and billFilter.
        Map<String, Object> resolveMap = new HashMap<>(16);
        List<String> srcFields = new ArrayList<>(16);
        Set<String> targetFields = new HashSet<>(16);
        WFFieldInfo denomField = denominator.getWfFieldInfo();
        for (MatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            srcFields.add(matchColumnConfig.getSrcBillFieldKey());
            targetFields.add(matchColumnConfig.getTargetBillFieldKey());
        }

        DynamicObject dynamicObject = denominator.getObj();
        // When valuemethod is "A" the write-off amount field is selected too; the calc id field
        // and the calculator's declared fields are always selected.
        if ("A".equals(dynamicObject.getString("valuemethod"))) {
            targetFields.add(denomField.getWriteOffFieldKey());
        }

        targetFields.add(denomField.getWfCalcFieldIdName());
        targetFields.addAll(denomField.getMainFieldCalClass().calNeedFields());
        resolveMap.put("targetFields", targetFields);
        DataTable numesBillTable = DataTable.create(srcFields.toArray(new String[srcFields.size()]));
        List<BOSExpression> targetExpression = new ArrayList<>(16);
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            Map<String, Object> values = new HashMap<>(16);
            for (String srcField : srcFields) {
                values.put(srcField, writeOffObject.getValue(srcField));
            }
            BOSExpression expression = buildTargetExpresion(matchConditionConfigs, values);
            // Only objects that produced an expression enter the table, so objects skipped for
            // empty values add nothing to the filters either.
            if (expression != null) {
                targetExpression.add(expression);
                // The pk is cast to Long, so source objects must carry Long keys.
                numesBillTable.addData((Long) writeOffObject.getPkValue(), values);
            }
        }

        // No usable source object is raised as a business exception before any filter is built.
        if (targetExpression.isEmpty()) {
            throw new KDBizException(EngineLang.demonBillNoDataToMatch(shareRuleBillConfig));
        }
        resolveMap.put("expression", targetExpression);
        List<QFilter> qFilterList = buildQueryFilter(matchConditionConfigs, numesBillTable);
        resolveMap.put("billFilter", qFilterList);
        return resolveMap;
    }

    /***
     * 构建查询所需的过滤条件和字段
     * @return 查询字段(queryProperties)与过滤条件(qFilter)
     */
    public Map<String, Object> buildQFilterAndQueryProperties(List<WriteOffObjectBase> writeOffObjects) {
        // Runs the same resolution as getDenominator, including its exception, but returns only
        // the fields and filters.
        Map<String, Object> result = new HashMap<>(16);
        List<MatchConditionConfig> matchConditionConfigs = shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        Map<String, Object> resolveMap = resolveMatchField(matchConditionConfigs, writeOffObjects, denominator);
        Set<String> targetFields = (Set<String>) resolveMap.get("targetFields");
        List<QFilter> qFilterList = (List<QFilter>) resolveMap.get("billFilter");
        QFilter qFilter = null;
        // ANDs the filters into one QFilter, which stays null if the list is empty.
        for (QFilter filter : qFilterList) {
            if (qFilter == null) {
                qFilter = filter;
            } else {
                qFilter = qFilter.and(filter);
            }
        }

        result.put("queryProperties", targetFields);
        result.put("qFilter", qFilter);
        return result;
    }

    /**
     * 根据明细匹配表达式获取分母
     * @param writeOffObjects 源单据
     * @param targetValues 分母单据数据
     * @return 分母合计
     */
    public BigDecimal getDenominatorByMatchExpression(List<WriteOffObjectBase> writeOffObjects, List<Map<String,Object>> targetValues) {
        // Mirrors getDenominator over supplied maps: each needs the formula fields, the calc id as
        // a Long and, for the bill-field calculator, the amount as a BigDecimal.
        List<MatchConditionConfig> matchConditionConfigs = shareRuleBillConfig.getDenomMatchConfigs().getMatchConditionConfigs();
        DenominatorConfig denominator = shareRuleBillConfig.getDenominator();
        WFFieldInfo denomField = denominator.getWfFieldInfo();

        List<String> srcfields = new ArrayList<>(16);
        for (MatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            srcfields.add(matchColumnConfig.getSrcBillFieldKey());
        }
        Map<Long, BigDecimal> matchedField = new HashMap<>(16);

        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            Map<String, Object> values = new HashMap<>(16);
            for (String srcField : srcfields) {
                values.put(srcField, writeOffObject.getValue(srcField));
            }
            // Source objects whose expression is null are skipped; each other one is tested
            // against every supplied row.
            BOSExpression expression = buildTargetExpresion(matchConditionConfigs, values);
            if (expression != null) {
                for (Map<String, Object> targetValue : targetValues) {
                    Boolean isMatch = (Boolean) FormulaEngine.execExcelFormula(expression.getExpr(), targetValue);
                    if (isMatch) {
                        Long rowValue = (Long) targetValue.get(denomField.getWfCalcFieldIdName());
                        IWriteOffMainFieldCalPlugin mainFieldCalClass = denomField.getMainFieldCalClass();
                        BigDecimal demonValue = null;
                        if (mainFieldCalClass instanceof BillFieldWFMainFieldCal) {
                            demonValue = (BigDecimal) targetValue.get(denomField.getWriteOffFieldKey());
                        } else {
                            // Other calculators work from the map through dynamicMainFieldCal.
                            demonValue = mainFieldCalClass.dynamicMainFieldCal(targetValue);
                        }
                        matchedField.put(rowValue,demonValue);
                    }
                }
            }

        }
        // Unlike getDenominator, having no match is not an error here and yields zero.
        BigDecimal allDemons = BigDecimal.ZERO;
        for (BigDecimal demon : matchedField.values()) {
            if (denominator.isAbsolute()){
                demon = demon.abs();
            }
            allDemons = allDemons.add(demon);
        }
        return allDemons;
    }

}
