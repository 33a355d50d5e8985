/*
 * Returns a new sequence number as the decimal text of a generated long id.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.id.ID;

/**
 * 核销序号
 */
public class WriteSeqHelper {

    public static String getSeq() {
        return String.valueOf(ID.genLongId());
    }
}
