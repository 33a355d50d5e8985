/*
 * Queue of write-off objects. add and poll change its contents, while peekAll reads them without
 * removing any. The two clones copy either the objects and the configuration, or the configuration
 * alone.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.List;

/**
 * 核销对象队列
 */
public interface IWriteOffQueue {

    /**
     * 队列中全部对象，不出队
     */
    List<WriteOffObjectBase> peekAll();

    void add(WriteOffObjectBase writeOffObject);

    WriteOffObjectBase poll();

    boolean isEmpty();

    /**
     * 复制队列及其中的对象
     */
    IWriteOffQueue deepClone();

    /**
     * 复制队列的配置，不含对象
     */
    IWriteOffQueue simpleClone();
}
