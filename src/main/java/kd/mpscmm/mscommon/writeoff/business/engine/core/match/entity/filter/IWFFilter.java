/*
 * A match filter pairing a QFilter with its match condition info, plus a helper that ANDs a list
 * of them.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 核销匹配过滤条件
 */
public interface IWFFilter {

    QFilter getQFilter();

    WriteOffMatchConditionInfo getInfo();

    /**
     * 以且合并为一个QFilter，不改动原过滤条件
     */
    static QFilter toSingleQFilter(List<IWFFilter> filters) {
        // Starts from an always-true condition, so an empty list yields a filter that matches all
        // rows.
        QFilter result = new QFilter("1", "=", 1);
        for (IWFFilter filter : filters) {
            result.and(filter.getQFilter());
        }
        return result;
    }
}
