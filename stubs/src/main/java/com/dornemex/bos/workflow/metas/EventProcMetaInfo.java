package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's event-driven process link: a row of T_WFR_EVENTPROCRELATION (event
 * id, process definition id, start activity definition id).
 */
public class EventProcMetaInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("3A5D6E7F");
    }
}
