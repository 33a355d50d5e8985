/*
 * Base for one write-off step: execute runs doAction unless the subclass reports it should be
 * skipped. The type context and the run's execute context are both set through setters and must be
 * in place before execute.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * 核销步骤
 */
public abstract class AbstractWriteOffStepAction {

    /**
     * Holds the type context; the run-wide context is the separate wfExecuteContext field.
     */
    private WriteOffTypeContext executeContext;
    private WriteOffExecuteContext wfExecuteContext;

    public void execute() {
        if (!isSkipAction()) {
            doAction();
        }
    }

    protected abstract boolean isSkipAction();

    protected abstract void doAction();

    public WriteOffTypeContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffTypeContext executeContext) {
        this.executeContext = executeContext;
    }

    public WriteOffExecuteContext getWFExecuteContext() {
        return wfExecuteContext;
    }

    public void setWFExecuteContext(WriteOffExecuteContext wfExecuteContext) {
        this.wfExecuteContext = wfExecuteContext;
    }
}
