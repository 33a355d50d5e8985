/*
 * Reads write-off records and related settings through the cached data service. loadWfRecord
 * queries records bill by bill under the type's template rule. getWfTemplateTypeByChildEntity
 * finds the template of the type that owns a record entity. getWfInfo parses a record's JSON
 * header info.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 核销记录查询
 */
public class WriteOffRecordHelper {

    /**
     * 核销类别中关联各单据的核销记录，以单据id为key。主辅模板按表头主单据与分录辅单据关联，其他模板按分录单据关联
     */
    public static Map<Long, List<DynamicObject>> loadWfRecord(WriteOffTypeConfig typeConfig, DynamicObject[] bills) {
        Map<Long, List<DynamicObject>> recordMap = new HashMap<>(16);
        // The template decides how records link to a bill. Main-assist keeps the main bill in
        // header billid and assist bills in entry e_billid, matching fillMainAssist.
        boolean mainAssist = WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == typeConfig.getWfRecordTemplateEnum();
        // Runs one query per bill. A bill without records gets no key in the map, not an empty
        // list.
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            QFilter filter = mainAssist ? new QFilter("billid", "=", billId).or("entry.e_billid", "=", billId)
                    : new QFilter("entry.billid", "=", billId);
            QFilter typeFilter = new QFilter("writeofftypeid", "=", typeConfig.getId()).and(filter);
            for (DynamicObject record : BusinessDataServiceHelper.loadFromCache(typeConfig.getRecordNum(), typeFilter.toArray()).values()) {
                // A record linked to several of the given bills is added under each of those bill
                // ids.
                MapUtils.mapGetListValue(recordMap, billId).add(record);
            }
        }
        return recordMap;
    }

    /**
     * 核销记录单据所属核销类别的模板，没有该核销类别时为空
     */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String recordEntity) {
        for (DynamicObject type : BusinessDataServiceHelper.loadFromCache("msmod_writeofftype",
                new QFilter("recordnum", "=", recordEntity).toArray()).values()) {
            // Returns the first matching type's template; an unknown code gives null through
            // fromValue.
            return WriteoffTemplateTypeEnum.fromValue(type.getString("templatetype"));
        }
        return null;
    }

    /**
     * 解析表头核销信息，没有时为空信息
     */
    public static BackWriteOffDetail getWfInfo(DynamicObject record) {
        String wfInfo = record.getString("headwfinfo_tag");
        // Blank or null text gives a new empty detail instead of null.
        return StringUtils.isBlank(wfInfo) ? new BackWriteOffDetail() : JSON.parseObject(wfInfo, BackWriteOffDetail.class);
    }
}
