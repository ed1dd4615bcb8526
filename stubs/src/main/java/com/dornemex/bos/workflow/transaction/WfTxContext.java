package com.dornemex.bos.workflow.transaction;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.eas.base.message.app.HandlerContainer;

import java.util.List;

/**
 * Stand-in for the host's workflow transaction of the current thread: begin opens it (a nested
 * begin joins the open one), commit of the outermost hands the task creation events collected
 * by its assignment manager to HandlerContainer, in order; rollback drops them.
 */
public class WfTxContext {
    private static final ThreadLocal<WfTxContext> CURRENT = new ThreadLocal<WfTxContext>();

    private final TxAssignmentMgr txAssignmentMgr = new TxAssignmentMgr();
    private int depth;

    public static WfTxContext begin() {
        WfTxContext tx = CURRENT.get();
        if (tx == null) {
            tx = new WfTxContext();
            CURRENT.set(tx);
        }
        tx.depth++;
        return tx;
    }

    /** The open transaction of this thread. */
    public static WfTxContext current() {
        WfTxContext tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("no workflow transaction on this thread");
        }
        return tx;
    }

    public TxAssignmentMgr getTxAssignmentMgr() {
        return txAssignmentMgr;
    }

    public void commit() {
        if (--depth > 0) {
            return;
        }
        CURRENT.remove();
        List<AssignmentCreationEvent> events = txAssignmentMgr.getAssignmentCreationEvents();
        for (AssignmentCreationEvent event : events) {
            HandlerContainer.getInstance().multiHandlersExecute(event);
        }
        events.clear();
    }

    public void rollback() {
        depth = 0;
        CURRENT.remove();
        txAssignmentMgr.getAssignmentCreationEvents().clear();
    }
}
