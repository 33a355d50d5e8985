/*
 * Holds a fixed QFilter and a settable condition info; getInfo returns null until setInfo is
 * called.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 由QFilter构成的匹配过滤条件
 */
public class QWFFilter implements IWFFilter {

    /**
     * Returned as is, so changes made through getQFilter affect this filter.
     */
    private final QFilter qFilter;
    private WriteOffMatchConditionInfo info;

    public QWFFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public QFilter getQFilter() {
        return qFilter;
    }

    @Override
    public WriteOffMatchConditionInfo getInfo() {
        return info;
    }

    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }
}
