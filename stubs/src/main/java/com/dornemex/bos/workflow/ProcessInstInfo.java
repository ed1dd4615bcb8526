package com.dornemex.bos.workflow;

import com.dornemex.bos.workflow.metas.ProcInstInfo;

/**
 * Stand-in for the host's process instance data: a row of T_WFR_PROCINST read through the
 * process storer (instance id, definition id, hash and version, parent activity instance,
 * initiator and name, state).
 */
public class ProcessInstInfo extends ProcInstInfo {
    public String getProcInstId() {
        return getString("procInstId");
    }

    public String getProcDefId() {
        return getString("procDefId");
    }

    public String getProcDefHashValue() {
        return getString("procDefHashValue");
    }

    public int getProcDefInnerVersion() {
        return getInt("procDefInnerVersion");
    }

    public String getInitiatorId() {
        return getString("initiatorId");
    }

    public String getState() {
        return getString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    /** The initiator's name (FINITIATORNAME), the same in every language. */
    public String getInitiatorName(java.util.Locale locale) {
        return getString("initiatorName");
    }

    /** The activity instance of the parent process that started this one (a subprocess). */
    public String getParentActInstId() {
        return getString("parentActInstId");
    }

    public ProcessInstInfo getMeta() {
        return this;
    }
}
