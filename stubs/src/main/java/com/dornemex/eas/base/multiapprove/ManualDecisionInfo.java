package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's manual decision of a task: a value map handed to the engine as the
 * business object of the submit.
 */
public class ManualDecisionInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("8E1E7A6D");
    }
}
