package com.dornemex.bos.workflow;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's activity instance data: a row of T_WFR_ACTINST (key FACTINSTID) or of
 * its history T_WFR_ACTINSTHST.
 */
public class ActivityInstInfo extends AbstractObjectValue {
    public static final BOSObjectType TYPE = new BOSObjectType("3A5D6E7C");

    public BOSObjectType getBOSType() {
        return TYPE;
    }

    public String getActInstId() {
        return getString("actInstId");
    }

    public String getProcInstId() {
        return getString("procInstId");
    }

    public String getActDefId() {
        return getString("actDefId");
    }

    public String getState() {
        return getString("state");
    }
}
