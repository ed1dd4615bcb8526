package com.dornemex.bos.workflow.metas;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

import java.sql.Timestamp;

/**
 * The agent of one approval mail (T_WFR_MAILAPPROVEAGENT): the task and its approver, the
 * approver's address the mail went to, the address a reply came from, the raw reply, its
 * state and an error text.
 */
public class MailApproveAgentInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("3D7E6F0A");
    }

    public String getAssignid() {
        return getString("assignid");
    }

    public void setAssignid(String assignid) {
        setString("assignid", assignid);
    }

    public String getUserId() {
        return getString("userId");
    }

    public void setUserId(String userId) {
        setString("userId", userId);
    }

    public String getSendmail() {
        return getString("sendmail");
    }

    public void setSendmail(String sendmail) {
        setString("sendmail", sendmail);
    }

    public void setReceivermail(String receivermail) {
        setString("receivermail", receivermail);
    }

    public void setTime(Timestamp time) {
        put("time", time);
    }

    public void setRawmail(String rawmail) {
        setString("rawmail", rawmail);
    }

    public void setErrorInfo(String errorInfo) {
        setString("errorInfo", errorInfo);
    }

    public MailApproveState getState() {
        Object v = get("state");
        return v == null || v instanceof MailApproveState ? (MailApproveState) v : MailApproveState.getEnum(getInt("state"));
    }

    public void setState(MailApproveState state) {
        put("state", state);
    }
}
