/*
 * Caches the target rows fetched for hint matching, grouped into buckets by a composite key built
 * from their hint-field values, and later picks the rows that fit a set of source write-off
 * objects. addMatchData or addBotpMatchData must run first. It builds the buckets, keeps the
 * hint-field configs used to key source objects, and records the query filters as condition info.
 * The getMatchedBill overloads turn source values or BOTP-linked entry ids into keys, and getDatas
 * keeps each bucketed row whose formula evaluates true.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * hint缓存数据
 *
 */
public class HintData {

    /**
     * The logger is registered under HintDataMatcher's name, not this class.
     */
    public static final Log log = LogFactory.getLog(HintDataMatcher.class);

    /**
     * Localized target bill name set by addDataInfo, used in the error raised when a formula
     * variable cannot be read.
     */
    private String matchBillAlias;
    /**
     * 是否已加载过hint单据数据
     */
    private  Boolean loadSnapShoot = false;
    /**
     * 命中hint单据
     */
    private Map<String, List<DynamicObject>> matchDatas = new HashMap<>(16);

    /**
     * Configs that produced the bucket keys; getMatchedBill walks them in the same order so source
     * keys line up with target keys.
     */
    private List<MatchConditionConfig> hintFieldConfigs = new ArrayList<>(16);

    /**
     * 命中path信息
     */
    private String tackInfo = null;

    /**
     * Maps a source write-off object pk to its linked target entry ids; stays null until
     * addBotpMatchData runs.
     */
    private Map<Long, Set<Long>> botpLinkInfo = null;

    /**
     * Replaced by a one-entry list on each add call.
     */
    private List<WriteOffMatchConditionInfo> conditionInfos = new ArrayList<>(16);


    /**
     * True once getHintDataIds has been called, even if it found no rows.
     */
    public boolean isAlreadyGetIds(){
        return loadSnapShoot;
    }
    /**
     * 查询时候给sql缓存
     *
     * @return 命中hint单据Id
     */
    public Set<Object> getHintDataIds() {
        Set<Object> ids = new HashSet<>(16);
        for (List<DynamicObject> datas : matchDatas.values()) {
            for (DynamicObject data : datas) {
                ids.add(data.get("id"));
            }
        }
        // Marks the ids as handed out, which isAlreadyGetIds then reports.
        loadSnapShoot = true;
        return ids;
    }

    /**
     * 根据源单的分录，从botp关联关系中获取下游单据的分录id
     * @param objs 源单据
     * @return id
     */
    public Set<Long> getLinkInfo(List<WriteOffObject> objs){
        // Null means no link map is stored, while an empty set means none of the given objects has
        // links.
        if(botpLinkInfo == null){
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        for(WriteOffObject obj : objs){
            Set<Long> set = botpLinkInfo.get(obj.getWriteOffObjectPk());
            if(set != null){
                ids.addAll(set);
            }
        }
        return ids;
    }

    public List<WriteOffMatchConditionInfo> getConditionInfos() {
        return conditionInfos;
    }

    /**
     *
     * @param mainFieldEntryId 主体字段分录名
     * @param bosExpression 规则
     * @param linkInfo 下游id
     * @return 命中数据
     */
    public List<DynamicObject> getMatchedBill(String mainFieldEntryId, String bosExpression,Set<Long> linkInfo) {
        BOSExpression expression = new BOSExpression(bosExpression);
        Set<String> hintKeys = new HashSet<>(16);
        // Each linked entry id becomes a key such as "1001@" for id 1001, so it hits a bucket only
        // when buckets were keyed by one hint field whose target value prints as that id.
        for(Long linkEntryId : linkInfo){
            hintKeys.add(linkEntryId + "@");
        }
        return getDatas(expression, hintKeys);
    }

    /**
     * 获得匹配到的HINT单据信息
     *
     * @param mainFieldEntryId 主体分录
     * @param bosExpression    hint规则
     * @param list             源单据
     * @return HINT单据
     */
    public List<DynamicObject> getMatchedBill(String mainFieldEntryId, String bosExpression, List<WriteOffObject> list) {
        BOSExpression expression = new BOSExpression(bosExpression);
        if (hintFieldConfigs == null) {
            log.error("核销平台hint匹配无hint字段");
            return Collections.emptyList();
        }
        Set<String> hintKeys = new HashSet<>(16);
        for (WriteOffObject objs : list) {
            StringBuilder str = new StringBuilder();
            // Builds the key as addDataInfo does, but from each field's source key, so equal
            // values on both sides give equal strings. For example, "C01" plus an empty value on
            // an emptyEqual field gives "C01@empty@"; without emptyEqual a null prints as "null".
            for (MatchConditionConfig hintField : hintFieldConfigs) {
                Object value = objs.getValue(hintField.getSrcValueKey());
                if (hintField.getEmptyEqual() && hintField.checkEmptyValue(value)) {
                    str.append("empty");
                } else {
                    str.append(value);
                }
                str.append("@");
            }
            // Objects with identical keys share one entry, so each bucket is scanned once.
            hintKeys.add(str.toString());
        }

        return getDatas(expression, hintKeys);
    }

    /**
     * Looks up each key's bucket, skipping keys with none, fills the formula's variables from each
     * row, and keeps rows whose formula yields true.
     */
    private List<DynamicObject> getDatas(BOSExpression expression, Set<String> hintKeys) {
        List<DynamicObject> result = new ArrayList<>(16);
        //拼出来key，做map，减少循环
        for (String hintkey : hintKeys) {
            List<DynamicObject> datas = this.matchDatas.get(hintkey);
            if (datas != null) {
                for (DynamicObject data : datas) {
                    Set<String> vars = expression.getVars();
                    Map<String, Object> dataMaps = new HashMap<>(16);
                    for (String var : vars) {
                        Object value;
                        try {
                            // A failure reading a field is logged and rethrown as a business
                            // exception naming the bill alias and variable.
                            value = data.get(var);
                        } catch (Exception e) {
                            log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                            throw new KDBizException(EngineLang.getHintBillFieldFail(matchBillAlias, var));
                        }
                        // A null value passes only if the row type declares the property;
                        // otherwise matching stops with a "not exist" error.
                        if (value == null) {
                            DynamicProperty property = data.getDataEntityType().getProperty(var);
                            if (property == null) {
                                throw new KDBizException(var + " not exist!");
                            }
                        }
                        dataMaps.put(var, value);
                    }
                    Boolean isMatch = (Boolean) FormulaEngine.execExcelFormula(expression.getExpr(), dataMaps);
                    if (isMatch) {
                        result.add(data);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 添加使用botp查询的hint单据信息
     *
     * @param hintQueryResults   单据信息
     * @param hintQueryFilters   查询条件
     * @param srcToTgtList       botp关联关系
     * @param trackInfo          PATH字符串
     * @param tgtBillConf        目标单据配置
     * @param hintFields         HINT字段配置
     */
    public void addBotpMatchData(List<DynamicObject> hintQueryResults, List<QFilter> hintQueryFilters, Map<Long, Set<Long>> srcToTgtList, String trackInfo, WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintFields) {
        // Buckets the rows first, then stores the link map and path text returned by getLinkInfo
        // and getTackInfo.
        addDataInfo(hintQueryResults, tgtBillConf, hintFields);
        this.botpLinkInfo = srcToTgtList;
        this.tackInfo = trackInfo;
        this.conditionInfos = Collections.singletonList(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", String.valueOf(hintQueryFilters)));
    }

    /**
     * 添加使用hint查询的hint单据信息
     *
     * @param hintQueryResults   单据信息
     * @param hintQueryFilters   查询条件
     * @param tgtBillConf        目标单据配置
     * @param hintConfigs        HINT字段配置
     */
    public void addMatchData(List<DynamicObject> hintQueryResults, List<QFilter> hintQueryFilters, WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintConfigs) {
        // Leaves botpLinkInfo and tackInfo untouched.
        addDataInfo(hintQueryResults, tgtBillConf, hintConfigs);
        this.conditionInfos = Collections.singletonList(new WriteOffMatchConditionInfo(NounLang.hintQuery(), "=", String.valueOf(hintQueryFilters)));
    }

    /**
     * 添加单据信息
     *
     * @param hintQueryResults hint单据
     * @param tgtBillConf      hint单据配置
     * @param hintConfigs      HINT字段配置
     */
    private void addDataInfo(List<DynamicObject> hintQueryResults, WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintConfigs) {
        DynamicObject wfbillalias = tgtBillConf.getObj().getDynamicObject("wfbillalias");
        ILocaleString billName = wfbillalias.getLocaleString("wfbill.name");
        this.matchBillAlias = billName.getLocaleValue();
        Map<String, List<DynamicObject>> datasKey = new HashMap<>(16);
        for (DynamicObject queryResult : hintQueryResults) {
            StringBuilder str = new StringBuilder();
            // Key is each field's target value followed by "@", with "empty" for empty values when
            // emptyEqual is set; values 5 and "X" give "5@X@".
            for (MatchConditionConfig field : hintConfigs) {
                Object value = queryResult.get(field.getTgtValueKey());
                if (field.getEmptyEqual() && field.checkEmptyValue(value)) {
                    str.append("empty");
                } else {
                    str.append(value);
                }
                str.append("@");
            }
            // Rows with equal hint values land in the same list returned by MapUtils for that key.
            MapUtils.mapGetListValue(datasKey, str.toString()).add(queryResult);
        }
        // Replaces buckets and configs from any earlier call instead of merging.
        this.matchDatas = datasKey;
        this.hintFieldConfigs = hintConfigs;
    }

    /**
     * 是否无匹配数据
     */
    public boolean isNoMatchData() {
        // True before any add call or when the query returned no rows.
        return this.matchDatas.isEmpty();
    }

    public String getTackInfo() {
        return tackInfo;
    }
}
