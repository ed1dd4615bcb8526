package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.define.ActivityDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's participant resolver: the persons of an activity definition's
 * participants (user ids), in order, through the engine's participant provider.
 */
public final class ParticipantHelper {
    private ParticipantHelper() {
    }

    public static List getPersonsByParticipants(WfActivity activity, ActivityDef def, String procInstId) throws WfException {
        WfEngine engine = activity.getWfEngine();
        List persons = new ArrayList();
        for (String userId : def.getParticipants()) {
            persons.add(engine.getPariticipantProvider().getPersonByUserId(engine.context(), userId));
        }
        return persons;
    }
}
