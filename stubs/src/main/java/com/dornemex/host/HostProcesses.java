package com.dornemex.host;

import com.dornemex.bos.Context;
import com.dornemex.bos.metadata.function.FunctionObjectInfo;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActualParameterDef;
import com.dornemex.bos.workflow.define.ApplicationDef;
import com.dornemex.bos.workflow.define.BasicType;
import com.dornemex.bos.workflow.define.DataFieldDef;
import com.dornemex.bos.workflow.define.EndActivityDef;
import com.dornemex.bos.workflow.define.FormalParameterDef;
import com.dornemex.bos.workflow.define.FormalParameterMode;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.StartActivityDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.define.extended.ApproveActivityDef;
import com.dornemex.bos.workflow.enactment.WfEngine;

import java.util.Arrays;

/**
 * Stand-in for the host's process designer: builds process definitions in Java and deploys them
 * to the engine of a data center (one call).
 */
public final class HostProcesses {
    /** The approval's object type (MultiApproveInfo) that approve tasks read their result from. */
    public static final String APPROVAL_TYPE = "8E1E7A6C";
    public static final String APPROVAL_FUNCTION = "com.dornemex.eas.base.multiapprove.client.MultiApproveUIFunction";

    private HostProcesses() {
    }

    public static void deploy(Context ctx, ProcessDef def) throws WfException {
        WfEngine.getEngine(ctx).getDefinitionMgr().deploy(def);
    }

    /**
     * Start, submit (the bill function's operation; the starters may start, none: any person),
     * approve (the approvers, through the approval function's "SubmitAction"), end. The approve
     * task writes the approval's result to "approveResult", its approval to "approval", and the
     * activity name, process name and performers to "activityName", "processName", "performers".
     */
    public static ProcessDef twoStep(String id, String function, String operation, String[] starters,
            String... approvers) {
        ProcessDef def = new ProcessDef(id, id, 1);
        ApplicationDef billApp = new ApplicationDef(id + "-bill", new FunctionObjectInfo(function, null));
        billApp.setOperation(operation);
        ApplicationDef approveApp = new ApplicationDef(id + "-approve", new FunctionObjectInfo(APPROVAL_FUNCTION, null));
        approveApp.setOperation("SubmitAction");
        def.getApplications().addAll(Arrays.asList(billApp, approveApp));
        StartActivityDef start = new StartActivityDef("start", "start");
        ManpowerActivityDef submit = new ManpowerActivityDef("submit", "submit", billApp);
        submit.getParticipants().addAll(Arrays.asList(starters));
        ApproveActivityDef approve = new ApproveActivityDef("approve", "approve", approveApp);
        approve.getParticipants().addAll(Arrays.asList(approvers));
        EndActivityDef end = new EndActivityDef("end", "end");
        def.getActivities().addAll(Arrays.asList(start, submit, approve, end));
        new TransitionDef(start, submit);
        new TransitionDef(submit, approve);
        new TransitionDef(approve, end);
        output(def, approve, "isPass", "approveResult", BasicType.STRING, APPROVAL_TYPE, false);
        output(def, approve, "approval", "approval", BasicType.BIZOBJ, APPROVAL_TYPE, false);
        output(def, approve, "activityName", "activityName", BasicType.STRING, null, false);
        output(def, approve, "processName", "processName", BasicType.STRING, null, false);
        output(def, approve, "Performer", "performers", BasicType.STRING, null, true);
        return def;
    }

    /** An output parameter of the activity's application bound to a new data field. */
    private static void output(ProcessDef def, ManpowerActivityDef act, String name, String field, BasicType type,
            String boId, boolean array) {
        int index = act.getActualParameters().size();
        act.getRelatedApplication().getFormalParameters().add(new FormalParameterDef(name, name, index,
                FormalParameterMode.OUT, type, boId));
        DataFieldDef data = new DataFieldDef(field, field, type, array);
        def.getDataFields().add(data);
        act.getActualParameters().add(new ActualParameterDef(data, null));
    }
}
