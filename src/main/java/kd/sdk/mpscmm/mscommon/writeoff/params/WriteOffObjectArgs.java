/*
 * Wraps a single write-off object for filter and match plugins and exposes it unchanged through
 * one getter.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 插件使用的核销对象参数
 */
public class WriteOffObjectArgs {

    private final WriteOffObjectBase writeOffObjectBase;

    public WriteOffObjectArgs(WriteOffObjectBase writeOffObjectBase) {
        this.writeOffObjectBase = writeOffObjectBase;
    }

    public WriteOffObjectBase getWriteOffObjectBase() {
        return writeOffObjectBase;
    }
}
