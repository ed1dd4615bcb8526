package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.EndActivityDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.enactment.queue.impl.WfTransQueueEntry;
import com.dornemex.bos.workflow.metas.WfAssignmentState;

import java.sql.SQLException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's activity instance: its T_WFR_ACTINST row, its process, its definition
 * (countersign and sign percent are the definition's extended attributes "countersign" and
 * "signPercent") and its tasks. When its tasks are done it completes and the process goes on
 * through the engine's transition.
 */
public class WfActivity {
    private final WfEngine engine;
    private final ActivityInstInfo data;

    public WfActivity(WfEngine engine, ActivityInstInfo data) {
        this.engine = engine;
        this.data = data;
    }

    public String getId() {
        return data.getActInstId();
    }

    public String state() {
        return data.getState();
    }

    public WfProcess container() throws WfException {
        return engine.getProcessInst(data.getProcInstId());
    }

    public WfProcess getProcess() throws WfException {
        return container();
    }

    /** A process or definition that cannot be read fails unchecked, as the host's does. */
    public ActivityDef getDefinition() {
        try {
            return container().getDefinition().getActivityDef(data.getActDefId());
        } catch (WfException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean enableCountersign() throws WfException {
        ExtendedAttributeDef a = getDefinition().getActivityHeader().getExtendedAttributes().get("countersign");
        return a != null && "true".equals(a.getValue());
    }

    public double signByPercent() throws WfException {
        ExtendedAttributeDef a = getDefinition().getActivityHeader().getExtendedAttributes().get("signPercent");
        return a == null ? 0 : Double.parseDouble(a.getValue());
    }

    public List<WfAssignment> assignments() throws WfException {
        List<WfAssignment> list = new ArrayList<WfAssignment>();
        for (AssignmentInfo info : engine.getAllAssignmentByActInstId(getId())) {
            list.add(new WfAssignment(engine, info));
        }
        return list;
    }

    public WfAssignment[] getAssignmentsInState(WfAssignmentState state) throws WfException {
        List<WfAssignment> list = new ArrayList<WfAssignment>();
        for (WfAssignment a : assignments()) {
            if (state.equals(a.state())) {
                list.add(a);
            }
        }
        return list.toArray(new WfAssignment[0]);
    }

    public WfEngine getWfEngine() {
        return engine;
    }

    public com.dornemex.bos.Context getContext() {
        return engine.context();
    }

    public ActivityInstInfo getMeta() {
        return data;
    }

    public String getProcInstId() {
        return data.getProcInstId();
    }

    public boolean isSkiped() {
        return data.isSkiped();
    }

    /**
     * A task of the activity was completed: the activity completes unless it is a countersign
     * with open tasks left; the other open tasks are cancelled.
     */
    void assignmentCompleted() throws WfException {
        List<WfAssignment> open = new ArrayList<WfAssignment>();
        for (WfAssignment a : assignments()) {
            WfAssignmentState s = a.state();
            if (WfAssignmentState.ASSIGNED.equals(s) || WfAssignmentState.ACCEPTED.equals(s)
                    || WfAssignmentState.PROCESSING.equals(s)) {
                open.add(a);
            }
        }
        if (enableCountersign() && !open.isEmpty()) {
            return;
        }
        for (WfAssignment a : open) {
            a.cancel();
        }
        finish();
    }

    /** Completes the activity: an end activity completes the process, others follow their first transition. */
    void finish() throws WfException {
        try {
            engine.getStoreManager().update("update T_WFR_ACTINST set FSTATE = 'closed.completed' where FACTINSTID = ?", getId());
            data.put("state", "closed.completed");
        } catch (SQLException e) {
            throw new WfException(e);
        }
        ActivityDef def = getDefinition();
        if (def instanceof EndActivityDef) {
            container().complete();
        } else if (!def.getOutgoingTransitions().isEmpty()) {
            WfTransQueueEntry entry = new WfTransQueueEntry();
            entry.procInstId = data.getProcInstId();
            entry.fromActInstId = getId();
            entry.toActDefId = def.getOutgoingTransitions().get(0).getTo().getID();
            engine.trans(entry);
        }
    }
}
