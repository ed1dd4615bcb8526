package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.metas.WfAssignmentState;

import java.sql.SQLException;

/**
 * Stand-in for the host's task: its T_WFR_ASSIGN row and its activity; processing and complete
 * write the new state to the row (a completed task leaves the task buffer); completing it tells
 * its activity, so the process goes on. A closed task (completed, cancelled, rejected) refuses any
 * state change.
 */
public class WfAssignment {
    private final WfEngine engine;
    private final AssignmentInfo data;

    public WfAssignment(WfEngine engine, AssignmentInfo data) {
        this.engine = engine;
        this.data = data;
    }

    public String getId() {
        return data.getAssignmentId();
    }

    public AssignmentInfo getMeta() {
        return data;
    }

    public AssignmentInfo getAssignmentInfo() {
        return data;
    }

    public WfAssignmentState state() {
        return data.getState();
    }

    public String getProcInstId() {
        return data.getProcInstId();
    }

    public String getActInstId() {
        return data.getActInstId();
    }

    public WfActivity getActInst() throws WfException {
        return engine.getActivityInst(data.getActInstId());
    }

    public WfActivity getActivity() throws WfException {
        return getActInst();
    }

    public void processing() throws WfException {
        setState(WfAssignmentState.PROCESSING);
    }

    public void complete() throws WfException {
        setState(WfAssignmentState.COMPLETED);
        BufferedAssignmentChecker.forget(this);
        getActInst().assignmentCompleted();
    }

    void cancel() throws WfException {
        setState(WfAssignmentState.CANCELED);
        BufferedAssignmentChecker.forget(this);
    }

    private void setState(WfAssignmentState state) throws WfException {
        if (WfAssignmentState.COMPLETED.equals(state()) || WfAssignmentState.CANCELED.equals(state())
                || WfAssignmentState.REJECTED.equals(state())) {
            throw new WfException("task " + getId() + " is closed (" + state() + ")");
        }
        try {
            engine.getStoreManager().update("update T_WFR_ASSIGN set FSTATE = ? where FASSIGNID = ?",
                    Integer.valueOf(state.getValue()), getId());
            data.setState(state);
        } catch (SQLException e) {
            throw new WfException(e);
        }
    }
}
