package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;

/**
 * Stand-in for the host's process instance entity: a row of T_WFR_PROCINST (key FPROCINSTID).
 */
public class ProcInstInfo extends AbstractObjectValue {
    public static final BOSObjectType TYPE = new BOSObjectType("3A5D6E7B");

    public BOSObjectType getBOSType() {
        return TYPE;
    }

    public void setControlUnitID(BOSUuid id) {
        put("controlUnitId", id);
    }
}
