package com.dornemex.bos.workflow.participant;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's participant provider: the participant of a user id.
 */
public interface IParticipantProvider {
    Person getPersonByUserId(Context ctx, String userId) throws WfException;
}
