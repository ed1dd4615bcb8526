package com.dornemex.bos.workflow.biz;

import com.dornemex.bos.dao.AbstractObjectValue;

/**
 * Stand-in for the host's business process binding: a business function's operation starts a
 * process definition at a start activity, with its start condition and applier/org role tests.
 */
public class BizProcInfo extends AbstractObjectValue {
    public String getProcDefId() {
        return getString("procDefId");
    }

    public String getProcStartActDefId() {
        return getString("procStartActDefId");
    }

    public String getStartCondition() {
        return getString("startCondition");
    }

    public String getStartRoleId() {
        return getString("startRoleId");
    }

    public String getStartRoleInclude() {
        return getString("startRoleInclude");
    }

    public String getApplierPropName() {
        return getString("applierPropName");
    }

    public int getIsFromRole() {
        return getInt("isFromRole");
    }

    public String getOrgStartRoleId() {
        return getString("orgStartRoleId");
    }

    public String getOrgStartRoleInclude() {
        return getString("orgStartRoleInclude");
    }

    public String getOrgPropName() {
        return getString("orgPropName");
    }

    public int getOrgPropIsFromRole() {
        return getInt("orgPropIsFromRole");
    }
}
