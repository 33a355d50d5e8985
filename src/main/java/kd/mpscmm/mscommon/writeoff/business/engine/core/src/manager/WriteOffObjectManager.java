/*
 * Sets a write-off object's current write-off number; generate later copies that number into a
 * record entry's wfqty.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager;

import java.math.BigDecimal;

import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象管理
 */
public class WriteOffObjectManager {

    /**
     * 设置核销对象本次逻辑核销数量，如分摊时主方只分摊出部分金额
     */
    public static void setLogicWriteOffNumber(WriteOffObjectBase writeOffObject, BigDecimal number) {
        writeOffObject.setWriteOffNumber(number);
    }
}
