/*
 * First-in, first-out queue of write-off objects for one bill config, with snapshot and cloning
 * operations for the strategies.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 一个核销单据的核销对象队列
 */
public class WriteOffQueue implements IWriteOffQueue {

    private final WriteOffBillConfig billConfig;
    private final LinkedList<WriteOffObjectBase> objects = new LinkedList<>();

    public WriteOffQueue(WriteOffBillConfig billConfig) {
        this.billConfig = billConfig;
    }

    public WriteOffBillConfig getBillConfig() {
        return billConfig;
    }

    @Override
    public List<WriteOffObjectBase> peekAll() {
        // Returns a copy, so later polls or adds do not change a list already handed out.
        return new ArrayList<>(objects);
    }

    @Override
    public void add(WriteOffObjectBase writeOffObject) {
        objects.add(writeOffObject);
    }

    @Override
    public WriteOffObjectBase poll() {
        // Takes from the head in insertion order and returns null when empty.
        return objects.poll();
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public IWriteOffQueue deepClone() {
        // The deep clone copies each object in order under the same bill config, while simpleClone
        // returns an empty queue with only the config.
        WriteOffQueue queue = new WriteOffQueue(billConfig);
        for (WriteOffObjectBase object : objects) {
            queue.add(object.copy());
        }
        return queue;
    }

    @Override
    public IWriteOffQueue simpleClone() {
        return new WriteOffQueue(billConfig);
    }
}
