/*
 * Plain data carrier with only public, mutable fields and no methods, so every value is set and
 * read directly by callers; fields without an initializer start as null, 0 or false.
 */
package com.dornemex.bos.workflow.message;

import com.dornemex.bos.workflow.wfdesigner.WfBizType;

import java.util.Map;

public class AssignmentCreationEvent {
    public String assignmentId;
    public String databaseCenter;
    public String solution;
    public String receiver;
    public String initiatorId;
    public String bizPackage;
    public String functionName;
    public String operationName;
    public String processDefId;
    public String processDefHashValue;
    public String grandProcessDefId;
    public String activityDefId;
    public String processInstId;
    public String actvityInstId;
    public String orgId;
    public com.dornemex.util.enums.Enum orgType;
    public String bizObjId;
    public Map initiatorName;
    /**
     * Of the three sending flags only isSendCommon starts true; mobile and email stay off unless a
     * caller sets them.
     */
    public boolean isSendMobile = false;
    public boolean isSendEmail = false;
    public boolean isSendCommon = true;
    public WfBizType actBizType = null;
    public Map titles;
    public Map  bodies;
    public int priority = 10;
    public String tags;
    public int customClass;
    public boolean isSupportProcessAssist = true;
    public boolean isJumpTo = false;
    public boolean isDelegate=false;
    public boolean isMailApprove = false;
    public String mailApprovePageId = null;

}
