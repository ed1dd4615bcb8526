package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;

/**
 * Stand-in for the host's task entity: a row of T_WFR_ASSIGN (key FASSIGNID) with its process
 * and activity instance, definition, bill, performer (user and person), prior performer's name,
 * state and whether the task may be handled on the mobile (FISSUPPORTMOBILE).
 */
public class AssignInfo extends AbstractObjectValue {
    public static final BOSObjectType TYPE = new BOSObjectType("3A5D6E7D");

    public BOSObjectType getBOSType() {
        return TYPE;
    }

    public BOSUuid getProcInstID() {
        return uuid("procInstId");
    }

    public BOSUuid getPersonEmpID() {
        return uuid("personEmpId");
    }

    public BOSUuid getPersonUserID() {
        return uuid("personUserId");
    }

    /** The name of who performed the task before this one (FPRIORPERFORMNAME; one name in every locale). */
    public String getPriorPerformName(java.util.Locale locale) {
        return getString("priorPerformName");
    }

    private BOSUuid uuid(String name) {
        String v = getString(name);
        return v == null ? null : BOSUuid.read(v);
    }

    public boolean isIsSupportMobile() {
        return getBoolean("isSupportMobile");
    }
}
