package com.dornemex.bos.workflow;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's activity instance data: a row of T_WFR_ACTINST (key FACTINSTID) or of
 * its history T_WFR_ACTINSTHST; with the parent instance (an added sign), the subprocess it
 * runs, the instances it came from, its completion time and whether it was skipped.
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

    public ActivityInstInfo getActInstInfo() {
        return this;
    }

    public String getParentActInstId() {
        return getString("parentActInstId");
    }

    public String getSubProcInstId() {
        return getString("subProcInstId");
    }

    /** The instances this one came from (FPREACTINSTS, a comma list); null when none. */
    public String[] getPreActInstList() {
        String ids = getString("preActInsts");
        return ids == null || ids.length() == 0 ? null : ids.split(",");
    }

    public java.sql.Timestamp getCompleteTime() {
        Object t = get("completedTime");
        return t == null || t instanceof java.sql.Timestamp ? (java.sql.Timestamp) t : new java.sql.Timestamp(((java.util.Date) t).getTime());
    }

    public boolean isSkiped() {
        return getBoolean("isSkiped");
    }
}
