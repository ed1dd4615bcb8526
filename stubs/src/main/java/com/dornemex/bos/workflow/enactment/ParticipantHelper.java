package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ManpowerActivityDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's participant resolver: the persons of an activity definition's
 * participants (a manpower activity's), in order, as its process resolves them for tasks.
 */
public final class ParticipantHelper {
    private ParticipantHelper() {
    }

    public static List getPersonsByParticipants(WfActivity activity, ActivityDef def, String procInstId) throws WfException {
        List persons = new ArrayList();
        if (def instanceof ManpowerActivityDef) {
            WfProcess process = activity.getWfEngine().getProcessInst(procInstId);
            for (String id : ((ManpowerActivityDef) def).getParticipants()) {
                persons.addAll(process.personsOf(id));
            }
        }
        return persons;
    }
}
