package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.permission.UserInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's approval record (T_BAS_MULTIAPPROVE): the task and bill, the opinion
 * in each language (property opinion_l1 ...), the result, the handler opinion and content, the
 * status, the creator and the input type, plus extended properties that are handed on and not
 * stored.
 */
public class MultiApproveInfo extends AbstractObjectValue {
    private final Map<String, Object> extended = new HashMap<String, Object>();

    public BOSObjectType getBOSType() {
        return new BOSObjectType("8E1E7A6C");
    }

    public void setAssignment(String assignment) {
        put("assignment", assignment);
    }

    public String getAssignment() {
        return getString("assignment");
    }

    public void setBillId(BOSUuid billId) {
        put("billId", billId);
    }

    public void setExtendedProperty(String name, Object value) {
        extended.put(name, value);
    }

    public void setIsMailNotifyNext(boolean value) {
        setBoolean("isMailNotifyNext", value);
    }

    public void setIsMobelNotifyNext(boolean value) {
        setBoolean("isMobelNotifyNext", value);
    }

    public void setOpinion(String opinion, Locale locale) {
        put("opinion_" + locale, opinion);
    }

    public String getOpinion(Locale locale) {
        return getString("opinion_" + locale);
    }

    public void setIsPass(ApproveResult result) {
        put("isPass", result);
    }

    public void setHandlerOpinion(int handlerOpinion) {
        setInt("handlerOpinion", handlerOpinion);
    }

    public void setHandlerContent(String handlerContent) {
        put("handlerContent", handlerContent);
    }

    public void setStatus(MultiApproveStatusEnum status) {
        put("status", status);
    }

    public void setCreator(UserInfo user) {
        put("creator", user);
    }

    public void setLastUpdateUser(UserInfo user) {
        put("lastUpdateUser", user);
    }

    public void setInputType(InputType inputType) {
        put("inputType", inputType);
    }
}
