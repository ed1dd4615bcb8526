package com.dornemex.bos.workflow.biz;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;
import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.bos.workflow.define.TransitionDef;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.participant.PerformerType;
import com.dornemex.bos.workflow.participant.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's business process finder: among the deployed definitions (last
 * versions), those whose first manpower activity (after the start) runs the function's package,
 * name and operation and lets the person start: its participants name the user or its person;
 * no participants lets any user with a person (an employee) start. The process starts at that
 * activity.
 */
public class DefaultBizProcFinder implements IBizProcFinder {
    private final WfEngine engine;

    public DefaultBizProcFinder(WfEngine engine) {
        this.engine = engine;
    }

    public BizProcInfo[] findProcDef(Person person, PerformerType type, String functionName, String packageName,
            String actionName) throws WfException {
        List<BizProcInfo> found = new ArrayList<BizProcInfo>();
        for (ProcessDef def : engine.getDefinitionMgr().getLastProcessDefs()) {
            for (TransitionDef t : def.getStartActivity().getOutgoingTransitions()) {
                ActivityDef to = t.getTo();
                if (to instanceof ManpowerActivityDef) {
                    ManpowerActivityDef first = (ManpowerActivityDef) to;
                    List<String> ids = first.getParticipants();
                    boolean user = PerformerType.USER.equals(type);
                    if ((packageName + "." + functionName).equals(first.getRelatedApplication().getFunction().getName())
                            && actionName.equals(first.getRelatedApplication().getOperation())
                            && (ids.isEmpty() ? !user : ids.contains(person.getUserId())
                                    || !user && ids.contains(person.getEmployeeId()))) {
                        BizProcInfo info = new BizProcInfo();
                        info.put("procDefId", def.getID());
                        info.put("procStartActDefId", first.getID());
                        found.add(info);
                    }
                    break;
                }
            }
        }
        return found.toArray(new BizProcInfo[0]);
    }
}
