/*
 * Wraps a QFilter in a QWFFilter whose condition info is left unset.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;

/**
 * 匹配过滤条件工厂
 */
public class FilterFactory {

    public static QWFFilter createQFilter(QFilter qFilter) {
        return new QWFFilter(qFilter);
    }
}
